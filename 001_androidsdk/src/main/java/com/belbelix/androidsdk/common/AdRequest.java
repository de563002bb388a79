/*
 * Fills in the user, device, meta and geo sections that BaseAdRequest combines into the request
 * body. Device values come from the shared DeviceInfo, and SDK values come from Belbelix's static
 * settings.
 */
package com.belbelix.androidsdk.common;

import android.location.Location;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads DeviceInfo from Belbelix, so initWithKey must have run before a request is built.
 */
class AdRequest extends BaseAdRequest {

    private DeviceInfo mDeviceInfo;

    public AdRequest(String placementName, boolean preloaded, int slots) {
        super(placementName, preloaded, slots);
        // Captured at construction, so a later initWithKey does not change this request.
        mDeviceInfo = Belbelix.getDeviceInfo();
    }

    @Override
    protected JSONObject generateUserObject() throws JSONException {
        JSONObject holder = new JSONObject();
        holder.put("uuid", mDeviceInfo.getAndroidId());

        // generateGeoObject returns null when there is no location. org.json's put with a null
        // value removes the key, so the request then has no geo field.
        holder.put("geo", generateGeoObject());

        // Putting null removes the key, so gender is never sent.
        holder.put("gender", null);
        return holder;
    }

    @Override
    protected JSONObject generateDeviceObject() throws JSONException {
        // dpidsha1 is dropped for the same null reason. Make is the manufacturer and model the
        // device model, and connection type is 2 on Wi-Fi and 3 otherwise.
        JSONObject holder = new JSONObject();
        holder.put("dnt", mDeviceInfo.getDnt());
        holder.put("ua", mDeviceInfo.getUA());
        // Calls generateGeoObject again, so the location is read again and user.geo and device.geo
        // are built separately.
        holder.put("geo", generateGeoObject());
        holder.put("carrier", mDeviceInfo.getCarrier());
        holder.put("language", mDeviceInfo.getLanguage());
        holder.put("didsha1", mDeviceInfo.getDigestedAndroidId());
        holder.put("dpidsha1", null);
        holder.put("make", mDeviceInfo.getDeviceManufacturer());
        holder.put("model", mDeviceInfo.getDeviceModel());
        holder.put("os", "Android");
        holder.put("osv", mDeviceInfo.getOSVersion());
        holder.put("connectiontype", mDeviceInfo.isUsingWiFi() ? 2 : 3);
        holder.put("devicetype", 1);

        return holder;
    }

    @Override
    protected JSONObject generateMetaObject() throws JSONException {
        JSONObject holder = new JSONObject();
        holder.put("sdkVersion", Belbelix.SDK_VERSION);
        // Reflects the latest setSandbox value at the moment the body is generated.
        holder.put("sandbox", Belbelix.isInSandbox());

        return holder;
    }

    @Override
    protected JSONObject generateGeoObject() throws JSONException {
        JSONObject holder = new JSONObject();
        Location location = mDeviceInfo.getLocation();
        if (location == null) {
            return null;
        }
        holder.put("lng", location.getLongitude());
        holder.put("lat", location.getLatitude());

        return holder;
    }

}

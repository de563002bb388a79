/*
 * Fills the user, device, app and meta sections of an ad request from DeviceInfo and the Belbelix
 * global settings, and BaseAdRequest assembles them into the request body. The geo section is
 * built twice, once inside user and once inside device, and each build reads the location again.
 */
package com.belbelix.androidsdk.common;

import android.location.Location;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.common.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populates parameters for the JSON body of Fetch Ad Request
 *
 */
class AdRequest extends BaseAdRequest {

    /**
     * Taken once when the request is created, so every section reads the same DeviceInfo instance.
     */
    private DeviceInfo mDeviceInfo = Belbelix.getDeviceInfo();

    public AdRequest(String placementName,boolean preloading,int slots,boolean requestDynamicLayout) {
        super(placementName,preloading,slots,requestDynamicLayout);
    }

    @Override
    protected JSONObject generateUserObject() throws JSONException {

        JSONObject holderObject = new JSONObject();

        holderObject.put("uuid", mDeviceInfo.getAndroidId());

        holderObject.put("geo", generateGeoObject());
        // A null value leaves the key out of the serialised object; the same holds for dpidsha1,
        // and for geo when no location is known.
        holderObject.put("gender",null);

        return holderObject;
    }

    @Override
    protected JSONObject generateDeviceObject() throws JSONException {

        JSONObject holderObject = new JSONObject();

        holderObject.put("dnt",mDeviceInfo.getDnt());
        holderObject.put("ua",mDeviceInfo.getUA());
        holderObject.put("geo", generateGeoObject());
        holderObject.put("carrier",mDeviceInfo.getCarrier());
        holderObject.put("language",mDeviceInfo.getLanguage());
        holderObject.put("didsha1",mDeviceInfo.getDigestedAndroidId());
        holderObject.put("dpidsha1",null);
        holderObject.put("make",mDeviceInfo.getDeviceManufacturer());
        holderObject.put("model",mDeviceInfo.getDeviceModel());
        holderObject.put("os","Android");
        holderObject.put("osv",mDeviceInfo.getOSVersion());
        // The numeric codes are written as-is: 2 when DeviceInfo reports Wi-Fi, otherwise 3.
        holderObject.put("connectiontype",mDeviceInfo.isUsingWiFi() ? 2 : 3);
        holderObject.put("devicetype",1);

        return holderObject;
    }

    @Override
    protected JSONObject generateAppObject() throws JSONException {

        JSONObject holderObject = new JSONObject();

        holderObject.put("bundle",Belbelix.getPackageName());
        holderObject.put("version", Belbelix.getVersionName());

        return holderObject;
    }

    @Override
    protected JSONObject generateMetaObject() throws JSONException {

        JSONObject holderObject = new JSONObject();

        holderObject.put("sdkVersion","3.2.0");
        holderObject.put("sandbox",Belbelix.isInSandbox());

        return holderObject;
    }

    @Override
    protected JSONObject generateGeoObject() throws JSONException {
        JSONObject holderObject = new JSONObject();

        Location location = mDeviceInfo.getLocation();

        // Returning null rather than an empty object drops the geo key from both parent objects,
        // since a null put leaves the key out.
        if (location == null) {
            return null;
        }

        holderObject.put("lng", location.getLongitude());
        holderObject.put("lat", location.getLatitude());

        return holderObject;
    }
}

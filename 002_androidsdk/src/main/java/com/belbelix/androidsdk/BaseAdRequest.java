/*
 * Builds the JSON body of an ad request from a placement name, a slot count, a preloading flag and
 * a DeviceInfo snapshot. The constructor stores these inputs and decides once whether to ask the
 * server for a dynamic layout. getJsonObject then assembles the user, device, meta, placement,
 * preloading and app sections, and each section comes from its own builder method. getGeoJson is
 * shared by the user and device sections. A JSONException from any builder propagates out of
 * getJsonObject.
 */
package com.belbelix.androidsdk;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class BaseAdRequest {

    String placementName;

    int slot;

    boolean preloading;

    boolean requestDynamicLayout;

    DeviceInfo deviceInfo;

    /*package*/ BaseAdRequest(String placementName, int slot, boolean preloading, DeviceInfo deviceInfo) {

        this.placementName = placementName;
        this.slot = slot;
        this.preloading = preloading;
        this.deviceInfo = deviceInfo;
        // A dynamic layout is requested only when DynamicLayoutManager has none stored for this
        // placement and orientation. This reads deviceInfo.orientation, so a null deviceInfo
        // throws here.
        this.requestDynamicLayout = !DynamicLayoutManager.contains(placementName, this.deviceInfo.orientation);

    }
    /*package*/ JSONObject getJsonObject() throws JSONException {

        // The keys of the request object are fixed by the builder calls below. Preloading is the
        // only top-level value that is not a nested object.
        JSONObject request = new JSONObject();

        request.put("user",getUserJson());
        request.put("device",getDeviceJson());
        request.put("meta", getMetaJson());
        request.put("placement", getPlacementJson());
        request.put("preloading", preloading);
        request.put("app", getAppJson());

        return request;

    }

    /*package*/ JSONObject getUserJson() throws JSONException{

        JSONObject user = new JSONObject();

        user.put("uuid",deviceInfo.getUUID());
        // When getGeoJson returns null, org.json's put removes the key, so the user object then
        // has no geo field at all.
        user.put("geo", getGeoJson());
        user.put("yob", BelbelixUser.getYearOfBirth());
        user.put("gender", BelbelixUser.getGender());

        return user;
    }

    /*package*/ JSONObject getGeoJson() throws JSONException{

        JSONObject geo = new JSONObject();

        Location location = deviceInfo.getLocation();
        // Null is returned instead of an empty object so that callers drop the geo key entirely.
        if(location == null){
            // no location available
            return null;
        }else {
            geo.put("lng", location.getLongitude());
            geo.put("lat", location.getLatitude());
            return geo;
        }
    }

    /*package*/ JSONObject getDeviceJson() throws JSONException{
        JSONObject device = new JSONObject();

        device.put("dnt", deviceInfo.getDnt());
        device.put("ua", deviceInfo.getUA());
        // The same location is read a second time here, so user.geo and device.geo carry identical
        // coordinates when a location is known.
        device.put("geo", getGeoJson());
        // The carrier details are nested as an object under "carrier" rather than flattened into
        // the device object.
        device.put("carrier", getCarrier());
        device.put("language", deviceInfo.getLanguage());
        device.put("ifa",deviceInfo.getAdvertisingId());
        device.put("didsha1",deviceInfo.getDigestedAdvertisingId());
        device.put("dpidsha1",null);
        device.put("make", deviceInfo.getDeviceManufacturer());
        device.put("model", deviceInfo.getDeviceModel());
        device.put("platform", deviceInfo.getPlatform());
        device.put("os","Android");
        device.put("osv", deviceInfo.getOSVersion());
        device.put("osapilevel", deviceInfo.getOSVersionInt());

        device.put("connectiontype", deviceInfo.getOpenRTBConnectionType());
        device.put("devicetype", 1);

        device.put("width", deviceInfo.getScreenWidth());
        device.put("height", deviceInfo.getScreenHeight());
        device.put("orientation", deviceInfo.getOrientation());

        return device;
    }

    /*package*/ JSONObject getMetaJson() throws JSONException{

        JSONObject metaJson = new JSONObject();

        metaJson.put("sdkVersion", Belbelix.getSDKVersion());
        metaJson.put("apiVersion", Belbelix.getApiVersion());
        metaJson.put("sandbox", Belbelix.getInstance().isInSandbox());
        metaJson.put("mediationAdapter",Belbelix.getInstance().getMediationAdapter());
        // The config version is sent so the server can tell which DynamicConfiguration the client
        // currently holds.
        metaJson.put("configVersion", DynamicConfiguration.getVersion());

        return metaJson;
    }

    /*package*/ JSONObject getPlacementJson() throws JSONException{

        JSONObject placement = new JSONObject();

        placement.put("name",placementName);
        // The requested number of ads is sent under the plural key "slots".
        placement.put("slots", slot);
        // This echoes the decision made in the constructor, not the current state of
        // DynamicLayoutManager.
        placement.put("dynamicLayout", this.requestDynamicLayout);

        return placement;
    }

    /*package*/ JSONObject getAppJson() throws JSONException{

        JSONObject app = new JSONObject();

        app.put("bundle", deviceInfo.getPackageName());
        app.put("version", deviceInfo.getVersionName());

        return app;
    }

    /*package*/ JSONObject getCarrier() throws JSONException{

        JSONObject carrier = new JSONObject();

        carrier.put("carrierName",deviceInfo.getCarrier());
        carrier.put("isoCountryCode",deviceInfo.getSimCountryIso());
        carrier.put("mobileCountryCode",deviceInfo.getMCC());
        carrier.put("mobileNetworkCode",deviceInfo.getMNC());

        return carrier;
    }

}

/*
 * Builds the JSON body of an ad request: subclasses supply the user, device, meta and app
 * sections, and combineObjects adds the placement name, slot count, dynamic layout flag and
 * preloading flag. Each call to getString or getStringEntity rebuilds the whole object, calling
 * every generator again.
 */
package com.belbelix.androidsdk.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseAdRequest {
    private String mPlacementName = null;
    private boolean mPreloaded = false;
    private boolean mRequestDynamicLayout = false;
    /**
     * The default of 1 is always replaced by the constructor argument.
     */
    private int mSlots = 1;

    BaseAdRequest(String placementName,boolean preloaded,int slots,boolean requestDynamicLayout){
        mPlacementName = placementName;
        mPreloaded = preloaded;
        mSlots = slots;
        mRequestDynamicLayout = requestDynamicLayout;
    }

    protected abstract JSONObject generateUserObject() throws JSONException;
    protected abstract JSONObject generateDeviceObject() throws JSONException;
    protected abstract JSONObject generateMetaObject() throws JSONException;
    protected abstract JSONObject generateGeoObject() throws JSONException;
    protected abstract JSONObject generateAppObject() throws JSONException;

    private JSONObject combineObjects() throws JSONException {
        JSONObject placementObject = new JSONObject();
        placementObject.put("name", mPlacementName);
        placementObject.put("slots", mSlots);
        // Sent as the strings "true" or "false" rather than a JSON boolean, unlike preloading
        // below.
        placementObject.put("dynamicLayout",mRequestDynamicLayout ? "true" : "false");

        JSONObject holderObject = new JSONObject();
        holderObject.put("user",generateUserObject());
        holderObject.put("device",generateDeviceObject());
        holderObject.put("meta",generateMetaObject());
        holderObject.put("placement",placementObject);
        holderObject.put("preloading",mPreloaded);
        holderObject.put("app",generateAppObject());

        return holderObject;
    }

    /**
     * Produces the same JSON text that getStringEntity sends.
     */
    protected String getString() throws JSONException {
        return combineObjects().toString();
    }

    //Generate an HTTP String Entity from the JSON AdRequest
    StringEntity getStringEntity() throws JSONException,UnsupportedEncodingException {
        // UTF-8, so characters outside ISO-8859-1 are kept.
        return new StringEntity(combineObjects().toString(), "UTF-8");
    }
}

/*
 * Template for the ad request body: subclasses supply the user, device, meta and geo objects.
 * combineObjects merges those with the placement name, the slot count and the preloading flag.
 * Nothing is cached, so getString and getStringEntity each rebuild the body and call the
 * generators again.
 */
package com.belbelix.androidsdk.common;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseAdRequest {

    private String mPlacementName;
    private int mSlots;
    private boolean mPreloaded;

    BaseAdRequest(String placementName, boolean preloaded, int slots) {
        this.mPlacementName = placementName;
        this.mPreloaded = preloaded;
        this.mSlots = slots;
    }

    protected abstract JSONObject generateUserObject() throws JSONException;

    protected abstract JSONObject generateDeviceObject() throws JSONException;

    protected abstract JSONObject generateMetaObject() throws JSONException;

    protected abstract JSONObject generateGeoObject() throws JSONException;

    /**
     * Example: name home with 2 slots and preloaded false gives {user, device, meta, placement:
     * {name: home, slots: 2}, preloading: false}. A generator that returns null leaves its key
     * out.
     */
    private JSONObject combineObjects() throws JSONException {
        JSONObject holder = new JSONObject();
        holder.put("user", generateUserObject());
        holder.put("device", generateDeviceObject());
        holder.put("meta", generateMetaObject());
        JSONObject placementObject = new JSONObject();
        placementObject.put("name", mPlacementName);
        placementObject.put("slots", mSlots);
        holder.put("placement", placementObject);
        holder.put("preloading", mPreloaded);

        return holder;
    }

    protected String getString() throws JSONException {
        return combineObjects().toString();
    }

    protected StringEntity getStringEntity() throws JSONException, UnsupportedEncodingException {
        // The body text is encoded as UTF-8 bytes.
        return new StringEntity(combineObjects().toString(), "UTF-8");
    }

}

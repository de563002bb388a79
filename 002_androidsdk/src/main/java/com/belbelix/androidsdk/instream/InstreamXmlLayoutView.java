/*
 * Renders in-stream ads from an XML layout, handing each step to a LayoutHolder. initialize gives
 * the holder the activity and an inflater and must come before any rendering. Each render builds
 * or reuses a view, then checks the layout. If the layout is valid, it attaches content, style,
 * images and finally a click listener that receives the controller. setCustomLayout forwards
 * resource ids for the holder to use.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.common.util.LayoutHolder;

import java.util.HashMap;
import java.util.Map;

public class InstreamXmlLayoutView extends InstreamView {


    private LayoutHolder mLayoutHolder = null;


    public InstreamXmlLayoutView(LayoutHolder layoutHolder) {
        mLayoutHolder = layoutHolder;
    }

    public void initialize(Activity ref, InstreamController controller) {
        super.initialize(ref, controller);
        mLayoutHolder.registerActivity(ref);
        // The inflater comes from the activity, so ad views keep its theme.
        mLayoutHolder.registerInflater((LayoutInflater) ref.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public boolean layoutDefinesIcon() {
        return mLayoutHolder.layoutDefinesIcon();
    }

    public boolean layoutDefinesImage() {
        return mLayoutHolder.layoutDefinesImage();
    }


    public View createOrUpdateAdView(View convertView, ViewGroup parent, InstreamModel model) {

        View vi = null;
        try {
            // On failure the error goes to Sentry with the model's request id, the listener gets
            // adDidFailToLoad, and the unchanged convertView is returned, which may be null.
            vi = mLayoutHolder.constructView(convertView);
        } catch (Exception e) {
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("Caller", "InstreamView");
            tags.put("Message", e.toString());
            tags.put("RequestID", model.getRequestID());
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_SHOW_AD.toString(), tags);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not render Native Ad: " + e.toString());
            mController.sendToAdListener(AdListenerEvents.adDidFailToLoad, "Could not render Native Ad: " + e.toString(), null);
            return convertView;
        }

        // A view whose layout fails the check is returned as built, with no content or click
        // listener attached.
        if (!mLayoutHolder.layoutIsValid(vi)) {
            return vi;
        }

        mLayoutHolder.attachContent(vi, model);
        mLayoutHolder.attachStyle(vi, model);
        mLayoutHolder.attachImages(vi, model);

        // The controller is passed so the holder's listener can send ad events.
        mLayoutHolder.attachClickListener(vi, model, mController);
        return vi;
    }


    /**
     * The ids are passed through unchanged in the same order initializeWithLayout takes them.
     */
    public void setCustomLayout(int layoutID, int containerID, int headlineID, int descriptionID, int iconID, int imageID, int actionID) {
        mLayoutHolder.initializeWithLayout(layoutID, containerID, headlineID, descriptionID, iconID, imageID, actionID);
    }


}

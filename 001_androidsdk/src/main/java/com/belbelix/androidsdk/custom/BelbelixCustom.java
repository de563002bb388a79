package com.belbelix.androidsdk.custom;

import android.app.Activity;
import android.os.AsyncTask;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.BelbelixCustomListener;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadListener;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.utils.Logger;
import com.belbelix.androidsdk.utils.Utils;

/**
 * Class that handles the transactions for Custom Native Ads.
 */
public class BelbelixCustom extends BelbelixBase implements CustomAdFormatListener, AdLoadListener {

    // Container for Custom Ad Views: work as an interface to expose Ad Objects.
    private CustomAdItem mCustomView;

    // Listener to receive status updates on the loading of CustomAdItem objects.
    private BelbelixCustomListener mEventListener = null;

    /**
     * Sets Listener to send ad status updates
     *
     * @param listener the user implemented interface object
     */
    public void setAdListener(BelbelixCustomListener listener) {
        // Null is allowed; sendToAdListener then logs a warning and notifies only the base class.
        mEventListener = listener;
    }

    /**
     * Makes a request for a Custom Ad
     */
    public void loadAdForPlacement(Activity ref, String placement) {
        try {
            if (Belbelix.sdkIsOk(this)) {
                // Reached only when sdkIsOk passes; otherwise no request is made and the listener
                // hears nothing.
                Utils.setActivity(ref);

                // Create a task to communicate with the ad server
                AdLoadTask currentLoadTask = new AdLoadTask(true, 1, this);
                // Uses the shared thread pool, so it does not wait behind AsyncTasks on the
                // default serial executor.
                currentLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placement);
            }

        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not load Ad for placement: " + e.toString());
        }
    }

    // Updates the BelbelixCustomListener with the supported events
    @Override
    public void sendToAdListener(AdListenerEvents event, String reason, Exception exception, CustomAdItem item) {
        // The base class is notified first, even when no listener is set.
        super.sendToAdListener(event, reason, exception, item);

        if (mEventListener == null) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Please set an Belbelix Listener to receive event details.");
            return;
        }

        // Exceptions thrown by the app's listener are caught and logged here.
        try {
            switch (event) {
                case adDidLoad:
                    mEventListener.adDidLoad(item);
                    break;
                case adDidFailToLoad:
                    // Failure, not-loaded, click and impression events with a null payload are
                    // dropped without notice.
                    if (exception != null) {
                        mEventListener.adDidFailToLoad(exception);
                    }
                    break;
                case adDidNotLoad:
                    if (reason != null) {
                        mEventListener.adDidNotLoad(reason);
                    }
                    break;
                case onAdClick:
                    if (reason != null) {
                        mEventListener.onAdClick(reason);
                    }
                    break;
                case onAdImpression:
                    if (reason != null) {
                        mEventListener.onAdImpression(reason);
                    }
                    break;
                case userWillLeaveApp:
                    mEventListener.userWillLeaveApp();
                    break;
            }
        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not set event to Belbelix Listener: " + e.toString());
        }
    }

    /**
     * Receives a possible Ad and initializes the AdFormats
     *
     * @param response the full response from our server
     */
    @Override
    public void adHasLoaded(AdResponse response) {
        // Invalid response sends adDidFailToLoad with the message wrapped in an exception. Valid
        // but unfilled sends adDidNotLoad with the message. adDidLoad is not sent here;
        // customAdIsReady sends it once the images settle.
        if (response.isValid()) {
            if (response.isFilled()) {
                // Only the first slot's "json" object is used. Any parse or construction error is
                // reported as adDidFailToLoad.
                try {
                    // Try to populate supported types array
                    CustomAdFormat baseAd = new CustomAdFormat(response.getJSONSlots().getJSONObject(0).getJSONObject("json"), this);
                    baseAd.setRequestID(response.getRequestID());
                    mCustomView = new CustomAdItem(baseAd, this);

                    Logger.BelbelixLog(Logger.Levels.INFO, "Fetched Native Ad");
                } catch (Exception e) {
                    sendToAdListener(AdListenerEvents.adDidFailToLoad, null, e, null);
                    Logger.BelbelixLog(Logger.Levels.ERROR, "Could not load Native Ad: " + e.toString());
                }
            } else {
                sendToAdListener(AdListenerEvents.adDidNotLoad, response.getMessage(), null, null);
                Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
            }
        } else {
            sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(response.getMessage()), null);
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
        }
    }

    /**
     * Interface function implemented for custom ad images to be loaded
     */
    @Override
    public void customAdIsReady() {
        // Repeat calls do nothing while the manager runs, so every ready ad may call this.
        ImpressionManager.start();
        // Fire event "Ad has loaded"
        sendToAdListener(AdListenerEvents.adDidLoad, null, null, mCustomView);
    }
}

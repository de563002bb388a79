/*
 * Runs interstitial ads through one shared controller. A load goes out through AdLoadTask and its
 * result arrives in adHasLoaded, which either buffers the response or shows it at once, depending
 * on whether showAd was called first. The static status keeps a second fetch or a second view from
 * starting while one is in flight or on screen. The close and redirect callbacks remove and
 * destroy the web view, then resetControllerState returns everything to READY.
 */
package com.belbelix.androidsdk.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ControllerStatus;
import com.belbelix.androidsdk.common.RequestTypes;
import com.belbelix.androidsdk.common.TransactionListener;

import java.lang.ref.WeakReference;

public class InterstitialController implements TransactionListener {

    private static InterstitialController mInstance = new InterstitialController();

    /**
     * Closing goes through this listener, so adWillClose's detach always comes before
     * adHasClosed's destroy and reset.
     */
    TransactionListener mListener=this;
    /**
     * Static, unlike the other fields. It is LOADING both while a fetch runs and while an ad is
     * displayed, and READY otherwise.
     */
    private static ControllerStatus status = ControllerStatus.READY;
    private AdResponse mPreLoadedResponse = null;
    private InterstitialWebView mAdView = null;
    private WeakReference<Activity> mRef = null;
    /**
     * Set by showAd when no response is buffered yet, so the next adHasLoaded displays the ad
     * instead of only storing it.
     */
    private boolean showImmediately = false;

    public static InterstitialController getControllerInstance() {
        return mInstance;
    }

    public TransactionListener getListener() {
        return mListener;
    }

    /**
     * Only READY starts a task. Calls made while LOADING are dropped, so repeated loads during a
     * fetch do not overlap.
     */
    public void loadAdFromServer(final String placement, boolean preloaded) {
        switch (status) {
            case READY:
                status = ControllerStatus.LOADING;
                AdLoadTask currentLoadTask=new AdLoadTask(preloaded,1,RequestTypes.INTERSTITIAL);
                currentLoadTask.execute(placement);
                break;
            case LOADING:
                break;
            default:
                break;
        }
    }

    public void showAd(Activity ref, String placement) {
        switch (status) {
            case READY:
                mRef = new WeakReference<Activity>(ref);
                if(mPreLoadedResponse==null){
                    showImmediately = true;
                    loadAdFromServer(placement, false);
                }else{
                    // LOADING while the ad is on screen, as with a show on arrival, so another
                    // show or load cannot stack a second view.
                    status = ControllerStatus.LOADING;
                    internalShowAd();
                }
                break;
            // A show during a fetch only records the activity; the latest caller's activity is the
            // one used when the response arrives.
            case LOADING:
                showImmediately = true;
                mRef = new WeakReference<Activity>(ref);
                break;
            default:
                break;
        }

    }

    /**
     * Needs mRef and mPreLoadedResponse set. If the activity was collected the ad stays buffered
     * and the controller READY, so a later showAd shows it. The web view is added on top of the
     * content frame.
     */
    private void internalShowAd() {
        Activity ref = mRef.get();
        if (ref == null) {
            showImmediately = false;
            status = ControllerStatus.READY;
            return;
        }
        mAdView = new InterstitialWebView(ref);
        mAdView.loadHtmlAd(mPreLoadedResponse.getHtmlAd());
        ViewGroup topView = (ViewGroup) ref.findViewById(android.R.id.content);
        topView.addView(mAdView);
    }

    @Override
    public void adHasLoaded(AdResponse response) {
        if (response.isValid()) {
            if (response.isFilled()) {
                // On this path status stays LOADING while the ad is shown; it returns to READY
                // only through a close, a redirect or a collected activity.
                if (showImmediately) {
                    mPreLoadedResponse = response;
                    internalShowAd();
                    Belbelix.sendToAdListener(AdListenerEvents.adDidLoad, null, null);
                }else{
                    mPreLoadedResponse = response;
                    Belbelix.sendToAdListener(AdListenerEvents.adDidLoad, null, null);
                    status=ControllerStatus.READY;
                }
            } else {
                Belbelix.sendToAdListener(AdListenerEvents.adDidNotLoad, response.getMessage(), null);
                resetControllerState();
            }
        } else {
            Belbelix.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(response.getMessage()));
            resetControllerState();
        }
    }

    public void resetControllerState() {
        mPreLoadedResponse = null;
        mAdView = null;
        mRef = null;
        showImmediately = false;
        status = ControllerStatus.READY;
    }

    @Override
    public void adWillClose() {
        ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        mListener.adHasClosed();
    }

    @Override
    public void adHasClosed() {
        mAdView.destroy();
        resetControllerState();
    }

    @Override
    public void willRedirectOutsideApp(String url) {
        Log.d("Belbelix",url);
        Belbelix.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null);
        ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        mAdView.destroy();
        Activity ref = mRef.get();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (ref != null) {
            ref.startActivity(intent);
        }
        resetControllerState();
    }
}

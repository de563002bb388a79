package com.belbelix.androidsdk.interstitial;

import android.app.Activity;
import android.view.ViewGroup;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.BelbelixInterstitialListener;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ControllerStatus;
import com.belbelix.androidsdk.common.TransactionListener;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.utils.Logger;
import com.belbelix.androidsdk.utils.Utils;

/**
 * Controller for Belbelix's Interstitial Format
 */

public class BelbelixInterstitial extends BelbelixBase implements TransactionListener {

    /**
     * Internal State of Controller. Available states are in ControllerStatus.java
     */
    private ControllerStatus status = ControllerStatus.READY;

    /**
     * Object to interact with Controller
     */
    private TransactionListener mTransactionListener = this;

    /**
     * View for WebView Component
     */
    private InterstitialWebView mAdView = null;

    /**
     * The Listener that receives the event callbacks
     */
    private BelbelixInterstitialListener mEventListener;

    /**
     * Object to save preLoaded Ad
     */
    private AdResponse mPreLoadedResponse = null;

    /**
     * Set when showAd finds no buffered ad. It makes adHasLoaded display the response on arrival
     * instead of buffering it. Only resetControllerState clears it.
     */
    private boolean showImmediately = false;

    /**
     *
     * @return TransactionListener created
     */
    public TransactionListener getTransactionListener() {
        // Defaults to this controller, so TransactionListener callbacks routed through it land in
        // the methods below.
        return mTransactionListener;
    }

    /**
     * Request an Ad from the server, without showing it immediately.
     * Ad is shown later, when user calls showAd()
     * @param placement the placement string to load ad from
     */
    public void loadAdForPlacement(String placement) {
        // Passing true marks a preload. The response is buffered unless showAd has set
        // showImmediately by the time it arrives.
        internalLoadAdForPlacement(placement, true);
    }

    /**
     * Set the BelbelixListener to get notified on every state change of the INTERSTITIAL Format
     * @param listener the BelbelixListener that should be notified of this events
     */
    public void setAdListener(BelbelixInterstitialListener listener){
        mEventListener = listener;
    }

    /**
     * Request an Ad from the server. Only starts a request when the controller is READY.
     * @param placement the placement string to load ad from
     * @param preloaded true or false if this action call was made by loadAdForPlacement
     *                  or showAd with no available Ad.
     *                  True if is called by loadAdForPlacement
     */
    private void internalLoadAdForPlacement(String placement, boolean preloaded) {
        // Returns without loading when Belbelix.sdkIsOk rejects this controller.
        if(Belbelix.sdkIsOk(this) == false){
            return;
        }
        try{
            AdLoadTask currentLoadTask;
            // Only READY starts a request. Calls in any other state are ignored, so at most one
            // request is in flight.
            switch (status) {
                case READY:
                    // Set before the task starts so a second call during the request is dropped.
                    // It goes back to READY in adHasLoaded's buffering branch or in
                    // resetControllerState.
                    status = ControllerStatus.LOADING;
                    // 1 is the interstitial ad format
                    currentLoadTask = new AdLoadTask(preloaded, 1, this);
                    currentLoadTask.execute(placement);
                    break;
            }
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not process internal loading for ad: " + e.toString());
        }
    }

    /**
     * Display the Ad. If Ad is preloaded, show it immediately,
     * else wait for ad to be downloaded and then show it.
     * @param ref Activity that is displaying the Ad.
     * @param placement the placement string to load ad from
     */
    public void showAd(Activity ref, String placement) {
        if(Belbelix.sdkIsOk(this) == false){
            return;
        }
        try{
            // READY with a buffered ad shows it at once. READY without one starts a load. LOADING
            // keeps the Activity and flags the pending response to be shown when it arrives.
            switch (status) {
                case READY:
                    // Stored before loading or showing, because internalShowAd and
                    // Utils.redirectToBrowser read the Activity from Utils.
                    Utils.setActivity(ref);
                    if(mPreLoadedResponse == null){
                        showImmediately = true;
                        internalLoadAdForPlacement(placement, false);
                    }else{
                        // As with an ad shown on arrival, LOADING while the ad is on screen keeps
                        // further load and show calls from stacking a second view.
                        status = ControllerStatus.LOADING;
                        internalShowAd();
                    }
                    break;
                case LOADING:
                    Utils.setActivity(ref);
                    showImmediately = true;
                    break;
            }
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not process internal displaying of ad: " + e.toString());
        }
    }

    /**
     * Display Ad immediately
     */
    private void internalShowAd(){
        // A null reference means setActivity was never called.
        if(Utils.getActivity() == null){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not show Ad because no Activity was set");
            return;
        }
        try{
            Activity ref = Utils.getActivity().get();
            // adWillAppear fires before the view is built. adDidAppear fires only after it is
            // attached.
            sendToAdListener(AdListenerEvents.adWillAppear, null, null, null);
            mAdView = new InterstitialWebView(ref, this);
            mAdView.loadHtmlAd(mPreLoadedResponse.getHtmlAd());
            // The ad view is added as the last child of the Activity's content root, so it draws
            // above the app's layout.
            ViewGroup topView = (ViewGroup) ref.findViewById(android.R.id.content);
            topView.addView(mAdView);
            sendToAdListener(AdListenerEvents.adDidAppear, null, null, null);
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not show Ad in WebView:" + e.toString());
            // Nothing is on screen, for example because the Activity was collected: the ad stays
            // buffered and the controller READY, so a later showAd shows it.
            showImmediately = false;
            status = ControllerStatus.READY;
        }
    }

    /**
     * Communicate with the setAdListener to notify it of every state change of the Interstitial Ad
     * @param event a possible event of the Interstitial Ad
     * @param reason a specific reason for the event
     * @param exception the Exception we want to attach to the specific event
     * @param customAdItem object of custom options of Ad
     */
    @Override
    public void sendToAdListener(AdListenerEvents event, String reason, Exception exception, CustomAdItem customAdItem) {
        // The base class is notified even when no listener is set.
        super.sendToAdListener(event, reason, exception, customAdItem);
        if(mEventListener == null){
            Logger.BelbelixLog(Logger.Levels.WARN, "Please set an Belbelix Listener to receive event details.");
            return;
        }
        try{
            switch (event) {
                case adDidLoad:
                    mEventListener.adDidLoad();
                    break;
                case adDidNotLoad:
                    // adDidNotLoad and adDidFailToLoad reach the listener only when a reason or an
                    // exception is supplied.
                    if(reason != null){ mEventListener.adDidNotLoad(reason);}
                    break;
                case adDidFailToLoad:
                    if(exception != null){ mEventListener.adDidFailToLoad(exception);}
                    break;
                case adDidAppear:
                    mEventListener.adDidAppear();
                    break;
                case adDidDisappear:
                    mEventListener.adDidDisappear();
                    break;
                case adWillAppear:
                    mEventListener.adWillAppear();
                    break;
                case adWillDisappear:
                    mEventListener.adWillDisappear();
                    break;
                case userWillLeaveApp:
                    mEventListener.userWillLeaveApp();
                    break;
            }
        }catch (Exception e){
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not set event to Belbelix Listener: "+ e.toString());
        }
    }

    /**
     * Called when the Ad request has returned.
     * If it is ready to be show immediately do it, else save it in buffer.
     * @param response the AdResponse that the Ad request returned
     */
    @Override
    public void adHasLoaded(AdResponse response){
        if(response.isValid()){
            if(response.isFilled()){
                // In this branch status stays LOADING while the ad is on screen, so further load
                // and show calls are ignored until close or redirect resets it. adDidLoad fires
                // after the ad is shown, or buffered when internalShowAd could not show it.
                if(showImmediately){
                    mPreLoadedResponse = response;
                    internalShowAd();
                    sendToAdListener(AdListenerEvents.adDidLoad, null, null, null);
                }else{
                    mPreLoadedResponse = response;
                    sendToAdListener(AdListenerEvents.adDidLoad, null, null, null);
                    // Back to READY so a later showAd takes the buffered response.
                    status = ControllerStatus.READY;
                }
            }else{
                // An unfilled but valid response reports adDidNotLoad with the server message. An
                // invalid one reports adDidFailToLoad below. Both reset the controller.
                sendToAdListener(AdListenerEvents.adDidNotLoad, response.getMessage(), null, null);
                Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
                resetControllerState();
            }
        }else{
            sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(response.getMessage()), null);
            Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
            resetControllerState();
        }
    }

    /**
     * adWillClose is called just before the WebView will be destroyed,
     * before adHasClose. Typically you could check the conditions here
     * before the webview is closed
     */
    @Override
    public void adWillClose(){
        try{
            sendToAdListener(AdListenerEvents.adWillDisappear, null, null, null);
            // The view is detached only if it is still attached to a ViewGroup.
            if(mAdView.getParent() instanceof ViewGroup){
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            // Goes through mTransactionListener, which is this controller by default, so
            // adHasClosed runs next.
            mTransactionListener.adHasClosed();
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not close Ad: "+ e.toString());
        }
    }

    /**
     * Called when Ad has closed.
     */
    @Override
    public void adHasClosed() {
        try{
            sendToAdListener(AdListenerEvents.adDidDisappear, null, null, null);
            // The view is destroyed after it has been detached. The reset lets the next showAd
            // start a fresh request.
            mAdView.destroy();
            resetControllerState();
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not destroy Ad View: "+ e.toString());
        }
    }

    /**
     * If user clicks on Ad, open in browser the required URL
     * @param url ad's target URL
     */
    @Override
    public void willRedirectOutsideApp(String url) {
        try{
            sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null, null);
            if(mAdView.getParent() instanceof ViewGroup){
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            // The view is detached and destroyed before the browser opens. The state reset runs
            // last.
            mAdView.destroy();
            Utils.redirectToBrowser(url);
            resetControllerState();
        }catch(Exception e){
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not redirect outside app: "+ e.toString());
        }
    }

    /**
     * Reset the object State
     */
    @Override
    public void resetControllerState(){
        // Drops the buffered ad and view. After this, showAd always starts a new request.
        mPreLoadedResponse = null;
        mAdView = null;
        showImmediately = false;
        status = ControllerStatus.READY;
    }
}

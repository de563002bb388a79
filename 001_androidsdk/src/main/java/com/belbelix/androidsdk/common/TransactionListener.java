package com.belbelix.androidsdk.common;

/**
 * Called by the AdLoadTasks triggered from the BelbelixBase objects
 * Implemented by the base objects
 */
public interface TransactionListener {
    /**
     * Called if the ad after the call has finished
     * @param response The response of the call
     */
    void adHasLoaded(AdResponse response);

    /**
     * Called when the ad is about to close
     */
    void adWillClose();

    /**
     * Called when the ad has closed
     */
    void adHasClosed();

    /**
     * Called if the ad wants to redirect to url outside the app, when user clicks an Ad or is redirected in one of its views
     */
    void willRedirectOutsideApp(String url);
}

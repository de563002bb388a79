package com.belbelix.androidsdk.interstitial;

import com.belbelix.androidsdk.BelbelixListener;

/**
 * You can use the BelbelixInterstitialListener interface to notify your application when events
 * from {@link BelbelixInterstitial} occur.
 */
public interface BelbelixInterstitialListener extends BelbelixListener {

    /**
     * Delegate Method which is called when the Ad is loaded
     */
    void adDidLoad();

    /**
     * Delegate Method which is called when the Ad is about to be shown
     */
    void adWillAppear();

    /**
     * Delegate Method which is called when the Ad appeared
     */
    void adDidAppear();

    /**
     * Delegate Method which  is called when the Ad about to disappear
     */
    void adWillDisappear();

    /**
     * Delegate Method which is called when the Ad disappeared
     */
    void adDidDisappear();
}

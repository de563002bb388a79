package com.belbelix.androidsdk;

/**
* This interface must be implemented by any class that wants to be notified about the status
* of an interstitial ad.
*/
public interface BelbelixInterstitialListener extends BelbelixBaseListener {

    /**
     * Load success carries no payload. The remaining callbacks track showing and hiding.
     */
    public void adDidLoad();

    public void adWillAppear();

    public void adDidAppear();

    public void adWillDisappear();

    public void adDidDisappear();
}

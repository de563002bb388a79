/*
 * Callbacks the SDK uses to report ad load outcomes and app exits.
 */
package com.belbelix.androidsdk;

public interface BelbelixAdListener {
    public void adDidLoad();
    public void adDidNotLoad(String message);
    public void adDidFailToLoad(Exception exception);
    public void userWillLeaveApp();
}

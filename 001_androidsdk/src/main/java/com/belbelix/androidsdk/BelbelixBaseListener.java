/*
 * Failure and leave-app callbacks shared by the custom, instream and interstitial listeners.
 */
package com.belbelix.androidsdk;

public interface BelbelixBaseListener {

    public void adDidNotLoad(String AppMessage);

    public void adDidFailToLoad(Exception AppException);

    public void userWillLeaveApp();

}

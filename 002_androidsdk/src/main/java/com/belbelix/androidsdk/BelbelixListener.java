/*
 * Callbacks for ads not loading, failing to load, or the user leaving the app.
 */
package com.belbelix.androidsdk;

public interface BelbelixListener{

    void adDidNotLoad(String reason);

    void adDidFailToLoad(Exception ex);

    void userWillLeaveApp();

}

/*
 * Callbacks a host receives when a custom ad loads, records an impression or is clicked.
 */
package com.belbelix.androidsdk.custom;

import com.belbelix.androidsdk.BelbelixListener;

public interface BelbelixCustomListener extends BelbelixListener {

    void adDidLoad(CustomAdItem adItem);

    void onAdImpression(String message);

    void onAdClick(String message);
}

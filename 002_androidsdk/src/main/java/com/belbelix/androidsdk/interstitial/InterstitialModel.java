/*
 * Interstitial ad model built from the response's first slot "json" object and its request id. It
 * keeps the response so the dynamic layout can be read later, and the interstitial controller so
 * it can be told when image assets finish loading.
 */
package com.belbelix.androidsdk.interstitial;

import com.belbelix.androidsdk.common.AdModel;
import com.belbelix.androidsdk.common.AdResponse;

import org.json.JSONObject;

public class InterstitialModel extends AdModel {
    AdResponse mResponse;
    BelbelixInterstitial mController;

    public InterstitialModel(AdResponse response, BelbelixInterstitial controller) throws IllegalArgumentException, Exception {
        super(response.getJSONSlots().getJSONObject(0).getJSONObject("json"), response.getRequestID());
        mResponse = response;
        mController = controller;
    }


    @Override
    public void imageAssetFailedToLoad() {

    }

    @Override
    public void imageAssetHasLoaded() {
        // Only a successful load reaches the controller; a failed image load does nothing here.
        mController.assetsLoaded();
    }


    public JSONObject getDynamicLayout() {
        return mResponse.getDynamicLayout();
    }
}

/*
 * Turns a placement name, preload flag and slot count into an AdRequest through its constructor,
 * adding nothing.
 */
package com.belbelix.androidsdk.common;

/**
 * Builds the AdRequest that AdLoadTask sends for a placement.
 */
class AdRequestFactory {

    static AdRequest createWithPlacementName(String placementName, boolean preloaded, int slots) {
        return new AdRequest(placementName, preloaded, slots);
    }
}

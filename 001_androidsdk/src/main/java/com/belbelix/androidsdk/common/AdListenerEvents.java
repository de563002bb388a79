/*
 * Names the callbacks a listener can receive, from load outcome through click and impression to
 * appearing and disappearing.
 */
package com.belbelix.androidsdk.common;

/**
 * The events a controller hands to its sendToAdListener; each format's listener receives the ones
 * it declares.
 */
public enum AdListenerEvents {
    adDidLoad,
    adDidNotLoad,
    adDidFailToLoad,
    userWillLeaveApp,
    onAdClick,
    onAdImpression,
    adWillAppear,
    adDidAppear,
    adWillDisappear,
    adDidDisappear
}

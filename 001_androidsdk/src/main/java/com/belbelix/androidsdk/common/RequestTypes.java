/*
 * Two request kinds the SDK distinguishes: interstitial and in-stream.
 */
package com.belbelix.androidsdk.common;

public enum RequestTypes {
    INTERSTITIAL,
    INSTREAM;
}

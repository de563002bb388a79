package com.belbelix.androidsdk.common;

// Type of NativeAd: Custom view ads, InStream video ads
public enum NativeAdTypes {
    /**
     * Separate from AdTypes; ImpressionManager thresholds are keyed on AdTypes values.
     */
    CUSTOM, INSTREAM;
}

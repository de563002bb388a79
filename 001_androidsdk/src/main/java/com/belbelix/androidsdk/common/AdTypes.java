/*
 * The ad kinds an AdFormat can be tagged with: CUSTOM or INSTREAM.
 */
package com.belbelix.androidsdk.common;

public enum AdTypes {
    CUSTOM,
    INSTREAM
    }

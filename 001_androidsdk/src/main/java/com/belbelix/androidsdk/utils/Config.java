package com.belbelix.androidsdk.utils;

/**
 * SDK Configuration params.
 * Contains Static code used to retrieve Configuration Parameters
 *
 */
public class Config {
    /**
     * Base Server URL (PROD)
     */
    final private static String AD_SERVER_URL = "https://adserver.example";
    /**
     * Ad request endpoint
     */
    final private static String AD_REQUEST_ENDPOINT = "/requests";
    /**
     * Minimum Android Version supported
     */
    final private static int MIN_SUPPORTED_SDK_VERSION = 10;

    /**
     *
     * @return the complete URL for ad requests
     */
    static public String getAdRequestEndpoint() {
        // The base has no trailing slash and the path starts with one, so concatenation yields
        // exactly one separator.
        return AD_SERVER_URL + AD_REQUEST_ENDPOINT;
    }

    /**
     *
     * @return the minimum supported SDK version
     */
    public static int getMinSupportedSdk() {
        return MIN_SUPPORTED_SDK_VERSION;
    }
}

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
     * System property that points the SDK at another ad server, such as a stand-in on this machine
     */
    final private static String AD_SERVER_URL_PROPERTY = "belbelix.adserver.url";
    /**
     * System property holding the Sentry DSN; unset leaves Sentry off
     */
    final private static String SENTRY_DSN_PROPERTY = "belbelix.sentry.dsn";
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
        return System.getProperty(AD_SERVER_URL_PROPERTY, AD_SERVER_URL) + AD_REQUEST_ENDPOINT;
    }

    /**
     *
     * @return the Sentry DSN, or null when none is set
     */
    static public String getSentryDsn() {
        return System.getProperty(SENTRY_DSN_PROPERTY);
    }

    /**
     *
     * @return the minimum supported SDK version
     */
    public static int getMinSupportedSdk() {
        return MIN_SUPPORTED_SDK_VERSION;
    }
}

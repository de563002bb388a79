package com.belbelix.androidsdk;

/**
 * Defines the type of an error that occurred.
 * */
public enum AdError {
    /**
     * Every non-null error that AdLoadTask reports is this value.
     */
    GENERIC, //only generic error used now
}

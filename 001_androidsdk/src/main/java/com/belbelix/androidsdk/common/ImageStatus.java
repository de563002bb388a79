/*
 * Three states an image can be in: loading, failed or fetched.
 */
package com.belbelix.androidsdk.common;

public enum ImageStatus {
    LOADING, FAILED, FETCHED;
}

/*
 * Two-value status enum, READY or LOADING, with no data or behavior.
 */
package com.belbelix.androidsdk.common;

public enum ControllerStatus {
    READY,
    LOADING
    }

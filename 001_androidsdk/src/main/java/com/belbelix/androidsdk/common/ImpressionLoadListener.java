/*
 * Callback that gets whether an impression request succeeded, with its URL.
 */
package com.belbelix.androidsdk.common;

public interface ImpressionLoadListener {
     void impressionResult(Boolean res, String url);
}

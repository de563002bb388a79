/*
 * Callback reporting whether an impression request to a URL succeeded.
 */
package com.belbelix.androidsdk.instream;

interface ImpressionLoadListener {
    void impressionResult(Boolean result, String url);
}

/*
 * Callback that AdLoadTask uses to hand a parsed AdResponse to its caller.
 */
package com.belbelix.androidsdk.common;

public interface AdLoadListener {

    public void adHasLoaded(AdResponse response);
}

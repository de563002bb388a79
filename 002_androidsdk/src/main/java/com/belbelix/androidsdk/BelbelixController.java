/*
 * Abstract hooks for receiving a parsed ad response, signalling that an ad has loaded, and
 * forwarding events to an ad listener.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdResponse;

public abstract class BelbelixController {

    protected abstract void adResponseHasLoaded(AdResponse response);

    public abstract void adHasLoaded();

    public abstract void sendToAdListener(AdListenerEvents event, String message, Exception exception);
}

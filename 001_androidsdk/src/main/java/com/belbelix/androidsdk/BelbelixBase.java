/*
 * Default ad-unit base whose hooks do nothing, so subclasses override only the hooks they need;
 * AdLoadTask calls adHasLoaded and resetControllerState on it.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadListener;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.utils.Logger;

public class BelbelixBase implements AdLoadListener {

    public void sendToAdListener(AdListenerEvents EventType, String AppMessage, Exception AppException, CustomAdItem AppCustomAd) {
        // The base delivers no events; it logs a warning only when the event is null, the message
        // is empty and the exception is null.
        if (EventType == null && AppMessage.isEmpty() && AppException == null)
        {
            Logger.BelbelixLog(Logger.Levels.WARN, "Failed to propagate event to Belbelix Listener");
        }
    }

    public void resetControllerState() {

    }

    @Override
    public void adHasLoaded(AdResponse response) {

    }
}

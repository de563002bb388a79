/*
 * A static logging facade whose state is the global isEnabled flag and the mLevel filter, both set
 * by enableWithLevel and disable. BelbelixLog writes to the Android log only while enabled, and
 * only when the message level equals the filter or the filter is ALL. BelbelixLogSentry works
 * without checking isEnabled. It builds a tag map from SDK and device info, the calling method's
 * name and the caller's tags, then reports the message to BelbelixSentry at ERROR level.
 */
package com.belbelix.androidsdk.common.logging;

import android.util.Log;

import com.belbelix.androidsdk.Belbelix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AvocarotLogger {

    /**
     * Starts false, so nothing is logged until enableWithLevel runs.
     */
    protected static boolean isEnabled = false;
    protected static Levels mLevel = null;

    public static void disable() {
        isEnabled = false;
    }

    public static void enableWithLevel(String level) {
        // Only these exact uppercase names are kept, so "warn" or "DEBUG" both fall back to ALL; a
        // null level throws here.
        if (level.equals("ERROR") || level.equals("WARN") || level.equals("INFO")) {
            mLevel = Levels.fromString(level);
        } else {
            mLevel = Levels.fromString("ALL");
        }
        isEnabled = true;
    }

    public static void BelbelixLog(Levels level, String message) {
        // Filtering is an exact match, not a threshold: with mLevel set to WARN, an ERROR message
        // is dropped.
        if (!isEnabled
                || message == null
                || (mLevel != Levels.ALL && level != mLevel)) {
            return;
        }

        switch (level) {
            case ERROR: {
                Log.e("Belbelix", "[ERROR]: " + message);
                break;
            }
            case WARN: {
                Log.w("Belbelix", "[WARN]:  " + message);
                break;
            }
            case INFO: {
                Log.i("Belbelix", "[INFO]:  " + message);
                break;
            }
            // Reached only for ALL, which is written at debug priority.
            default: {
                Log.d("Belbelix", "[ALL]:   " + message);
                break;
            }
        }
    }

    public static void BelbelixLogSentry(Levels level, String message, Map tags) {
        try {
            BelbelixSentry.SentryEventBuilder.SentryEventLevel messageLevel = BelbelixSentry.SentryEventBuilder.SentryEventLevel.ERROR;

            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            StackTraceElement e = stacktrace[3]; //caller of this method
            String methodName = e.getMethodName();

            Map<String, String> extraTags = new HashMap();

            if (Belbelix.getApiKey() != null) {
                extraTags.put("API Key", Belbelix.getApiKey());
            }
            if (Belbelix.getDeviceInfo().getDeviceManufacturer() != null) {
                extraTags.put("Build version", Belbelix.getDeviceInfo().getDeviceManufacturer());
            }
            if (Belbelix.getSDKVersion() != null) {
                extraTags.put("SDK Version", Belbelix.getSDKVersion());
            }
            if (Belbelix.getDeviceInfo().getDeviceModel() != null) {
                extraTags.put("Device model", Belbelix.getDeviceInfo().getDeviceModel());
            }
            if (Belbelix.getDeviceInfo().getOSVersion() != null) {
                extraTags.put("OS version", Belbelix.getDeviceInfo().getOSVersion());
            }
            if (methodName != null) {
                extraTags.put("Function Name", methodName);
            }

            // A null tags map throws here and ends in the catch below. Caller tags are written
            // last, so a key such as "SDK Version" overrides the built-in value.
            Iterator entries = tags.entrySet().iterator();
            Map.Entry thisEntry;
            if (entries != null) {
                while (entries.hasNext()) {
                    thisEntry = (Map.Entry) entries.next();
                    extraTags.put(thisEntry.getKey().toString(), thisEntry.getValue().toString());
                }
            }

            BelbelixSentry.captureMessage(message, messageLevel, extraTags);
        } catch (Exception e) {
            Log.e("Belbelix", "Could not propagate event to remote Sentry endpoint: " + e.toString());
        }
    }

    public static enum Levels {
        ALL("ALL"),
        INFO("INFO"),
        ERROR("ERROR"),
        WARN("WARN");

        private String text;

        Levels(String text) {
            this.text = text;
        }

        /**
         * Find a Levels item associated with a String text.
         *
         * @param text the required text parameter
         * @return a Levels item
         */
        public static Levels fromString(String text) {
            // Matching ignores case, so "info" gives INFO; unknown or null text gives null.
            if (text != null) {
                for (Levels b : Levels.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }

        /**
         * Fetch the underlying text.
         *
         * @return underlying text
         */
        public String getText() {
            return this.text;
        }
   }

}

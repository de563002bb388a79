/*
 * Stand-in for the Sentry client that debug.AvocarotLogger was written against, which no registry
 * serves. It keeps only the members the logger calls and hands the work on to the served
 * io.sentry:sentry client.
 */
package com.belbelix.androidsdk.debug;

import android.content.Context;

import io.sentry.SentryLevel;

import java.util.Map;

public class Sentry {

    /**
     * Levels a captured message can carry.
     */
    public static class SentryEventBuilder {
        public enum SentryEventLevel {
            ERROR
        }
    }

    /**
     * Starts the client for the given DSN. A null or empty DSN leaves Sentry off, and captured
     * messages are then dropped.
     */
    public static void init(Context context, String dsn) {
        if (dsn == null || dsn.isEmpty()) {
            return;
        }
        io.sentry.Sentry.init(options -> options.setDsn(dsn));
    }

    /**
     * Sends the message at the given level, with each tag that has a value.
     */
    public static void captureMessage(String message, SentryEventBuilder.SentryEventLevel level, Map<String, String> tags) {
        io.sentry.Sentry.captureMessage(message, SentryLevel.valueOf(level.name()), scope -> {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                if (tag.getValue() != null) {
                    scope.setTag(tag.getKey(), tag.getValue());
                }
            }
        });
    }
}

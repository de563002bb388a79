package com.belbelix.androidsdk.common.util;

/**
 * Holds details for viewability conditions that have to be met
 */
public class VisibilityConditions {

    private final long MIN_TIME_ON_SCREEN = 1000;
    // Timestamp a view first became visible on screen
    private long timeStamp = -1;

    // How much % of the view needs to be displayed
    private long minVisibilityPercentage = 100;

    public VisibilityConditions(long percentage) {
        this.minVisibilityPercentage = percentage;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Only the first call takes effect; -1 means not yet visible. Nothing resets it, so later
     * calls keep the first timestamp.
     */
    public void setTimeStampAtomic(long time) {
        if (timeStamp == -1)
            timeStamp = time;
    }

    public long getMinTimeOnScreen() {
        return MIN_TIME_ON_SCREEN;
    }

    public long getMinVisibilityPercentage() {
        return minVisibilityPercentage;
    }

}

package com.belbelix.androidsdk.common.util;

/**
 * Holds details for viewability conditions that have to be met
 */
public class VisibilityConditions {

    private final long MIN_TIME_ON_SCREEN = 1000;
    // Timestamp a view first became visible on screen
    private long TIME_STAMP = -1;

    // How much % of the view needs to be displayed
    private long MIN_VISIBILITY_PERCENTAGE = 100;

    public VisibilityConditions(long percentage) {
        this.MIN_VISIBILITY_PERCENTAGE = percentage;
    }

    public long getTimeStamp() {
        return TIME_STAMP;
    }

    /**
     * Only the first call takes effect; -1 means not yet visible. Nothing resets it, so later
     * calls keep the first timestamp.
     */
    public void setTimeStampAtomic(long time) {
        if (TIME_STAMP == -1)
            TIME_STAMP = time;
    }

    public long getMinTimeOnScreen() {
        return MIN_TIME_ON_SCREEN;
    }

    public long getMinVisibilityPercentage() {
        return MIN_VISIBILITY_PERCENTAGE;
    }

}

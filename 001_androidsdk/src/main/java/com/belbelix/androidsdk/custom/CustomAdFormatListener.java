package com.belbelix.androidsdk.custom;

/**
 * Listen to child's image calls for icon/image to check if both are loaded and render the content
 */
public interface CustomAdFormatListener {
    /**
     * Called when the ad's icon and image loads have settled enough to render.
     */
    public void customAdIsReady();
}

/*
 * Hooks that start image and icon fetches and report when one has loaded or failed.
 */
package com.belbelix.androidsdk.common;

public interface ImageListener {

    public void imageAssetHasLoaded();

    public void imageAssetFailedToLoad();

    public void loadImageAsset();

    public void loadIconAsset();

}

/*
 * Ad model for custom native ads that records which assets the host app has read, so an impression
 * counts only after the headline and an image or icon were fetched. When assets finish loading, it
 * tells the controller the ad has loaded once the required image and/or icon are available.
 */
package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.AdModel;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;

import org.json.JSONObject;

/**
 * Builds a model based on the provided JSON
 * Encapsulates all objects required for Custom
 * Provides a method to fetch Ad's Properties
 */
public class CustomModel extends AdModel {

    /**
     * Set by the overridden getters below. isValid reads these flags, so they must be set before
     * bindView runs.
     */
    private boolean usedHeadline = false;
    private boolean usedIcon = false;
    private boolean usedImage = false;
    private boolean modelRequiresIcon = false;
    private boolean modelRequiresImage = false;

    // Controller in use
    private BelbelixCustom mController = null;

    /**
     * The two flags say which assets must be present before the controller hears that the ad has
     * loaded.
     */
    public CustomModel(JSONObject jsonValues, BelbelixCustom controller, String requestID, boolean requiresIcon, boolean requiresImage) throws IllegalArgumentException, Exception {
        super(jsonValues, requestID);
        this.modelRequiresIcon = requiresIcon;
        this.modelRequiresImage = requiresImage;

        mController = controller;
    }

    @Override
    public String getHeadline() {
        usedHeadline = true;
        return super.getHeadline();
    }

    @Override
    public Bitmap getImage() {
        usedImage = true;
        return super.getImage();
    }

    @Override
    public Bitmap getIcon() {
        usedIcon = true;
        return super.getIcon();
    }

    @Override
    public void imageAssetHasLoaded() {
        if (mController == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Image assets were loaded for Custom Native Ad, but Controller could not be reached");
            return;
        }

        // With neither image nor icon required, no branch matches and adHasLoaded is never called
        // from here.
        if (modelRequiresImage && modelRequiresIcon) {
            if (isIconAvailable() && isImageAvailable()) {
                // We are displaying Ad here
                mController.adHasLoaded();
            }
        } else if (!modelRequiresImage && modelRequiresIcon) {
            if (isIconAvailable()) {
                // We are displaying Ad here
                mController.adHasLoaded();
            }
        } else if (modelRequiresImage && !modelRequiresIcon) {
            if (isImageAvailable()) {
                // We are displaying Ad here
                mController.adHasLoaded();
            }
        }
    }

    @Override
    public void imageAssetFailedToLoad() {
        return;
    }

    @Override
    public boolean isValid() {
        // Example: a model read through getHeadline and getIcon passes, but one read only through
        // getHeadline fails.
        return super.isValid() && usedHeadline && (usedIcon || usedImage);
    }
}

package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.AdFormat;
import com.belbelix.androidsdk.common.AdTypes;
import com.belbelix.androidsdk.utils.Logger;

import org.json.JSONObject;

/**
 * Custom ad format for our native customs, extends AdFormat
 */
public class CustomAdFormat extends AdFormat {

    // As it is the main controller of Native Ad, it's needed by the mainAd
    private BelbelixCustom mParentController = null;

    // Flags to determine if same fields have already been fetched
    private boolean usedHeadline = false;
    /**
     * Set by any getter call, including CustomAdItem's pass-through getters.
     */
    private boolean usedIcon = false;
    private boolean usedImage = false;

    // Constructs Custom Ad Object and pass the parent ad to it
    public CustomAdFormat(JSONObject jsonValues, BelbelixCustom parent) throws IllegalArgumentException, Exception {
        super(jsonValues, AdTypes.CUSTOM, parent);
        this.mParentController = parent;
    }

    /**
     * Overrides headline getter to flag that this field has been used
     */
    @Override
    public String getHeadline() {
        // Headline has been used
        usedHeadline = true;
        return super.getHeadline();
    }

    /**
     * Overrides main image getter to flag that this field has been used
     */
    @Override
    public Bitmap getImage() {
        // Image has been used
        usedImage = true;
        return super.getImage();
    }

    /**
     * Overrides icon image getter to flag that this field has been used
     */
    @Override
    public Bitmap getIcon() {
        // Icon has been used
        usedIcon = true;
        return super.getIcon();
    }

    /**
     * Used in custom ads by sdk - flags to check if headline and image or icon were used
     * @return validity of the custom ad
     */
    @Override
    public boolean isValid() {
        // Valid only if the headline and either the image or the icon were read. Headline plus
        // icon passes; image alone fails, and ImpressionManager then reports why and drops the ad.
        return super.isValid() && usedHeadline && (usedIcon || usedImage);
    }

    @Override
    public void imageHasLoaded(Bitmap bmp, String type) {

        super.imageHasLoaded(bmp, type);
        // Ready when both images loaded, or one loaded and the other failed. If both fail,
        // customAdIsReady is never called.
        try {
            // Render ad when image is loaded
            if ((isIconReady() && isImageFailed()) || (isIconFailed() && isImageReady()) || (isIconReady() && isImageReady())) {
                mParentController.customAdIsReady();
            }
        } catch (Exception e) {
            Logger.BelbelixLog(Logger.Levels.WARN, "Image was loaded for Custom Native Ad, but adapter could not be reaced");
        }
    }
}

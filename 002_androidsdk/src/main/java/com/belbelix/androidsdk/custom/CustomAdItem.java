package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;
import android.view.View;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.managers.ImpressionManager;
import com.belbelix.androidsdk.common.util.Utils;
import com.belbelix.androidsdk.common.util.VisibilityConditions;

/**
 * Holds all details of a particular Custom Native Ad
 */
public class CustomAdItem {

    protected BelbelixCustom mController = null;
    protected CustomModel mModel = null;

    /**
     * Creates a Custom Ad Item based on a Model and a Controller
     */
    public CustomAdItem(CustomModel model, BelbelixCustom parentController) {
        this.mModel = model;
        this.mController = parentController;
    }

    /**
     * Must call this method to register view and track impression
     *
     * @param vi The Android Parent View holding your Custom Ad View
     */
    public void bindView(View vi) {
        // A null view is reported through the onAdImpression event with a message, not thrown. The
        // view is not registered.
        if (vi == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR,
                    "Could not track impression because you haven't called bindView(View vi) with a valid View" + vi);

            mController.sendToAdListener(
                    AdListenerEvents.onAdImpression,
                    "Could not track impression because you haven't called bindView(View vi) with a valid View",
                    null);

            return;
        }

        // isValid relies on flags set by the model getters. getHeadline plus getImage or getIcon
        // must be called before bindView, or no impression is tracked.
        mModel.registerView(vi);

        // Verify if AD has minimum assets
        if (!mModel.isValid()) {
            mController.sendToAdListener(
                    AdListenerEvents.onAdImpression,
                    "Could not track impression because you haven't used required fields: Image/Icon, Headline",
                    null);
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN,
                    "Could not track impression because you haven't used required fields: Image/Icon, Headline");
            return;
        }

        // Add to Impression Manager
        try {
            // 90 is the percentage of the view that must be on screen. The in-stream controller
            // uses 50.
            ImpressionManager.observeView(mModel, mController, new VisibilityConditions(90));
        } catch (Exception e) {
            mController.sendToAdListener(
                    AdListenerEvents.onAdImpression,
                    "Could not add View in Impression Manager: " + e.toString(),
                    null);
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN,
                    "Could not add View in Impression Manager: " + e.toString());
        }
    }

    /**
     * Actions for Ad Clicks
     */
    public void handleClick() {
        // Clicks only redirect once the view has been shown. Earlier clicks are reported through
        // onAdClick and otherwise ignored.
        if (mModel.isViewShown()) {
            mController.sendToAdListener(
                    AdListenerEvents.onAdClick,
                    "Native Custom Ad was clicked",
                    null);

            // Tell user he is leaving the application
            mController.sendToAdListener(
                    AdListenerEvents.userWillLeaveApp,
                    null,
                    null);

            // Start device's default browser
            Utils.redirectToBrowser(mController.getActivity(), mModel.getDestinationUrl() );
        } else {
            mController.sendToAdListener(
                    AdListenerEvents.onAdClick,
                    "Could not redirect to Ad because View was not shown",
                    null);
        }
    }

    /**
     * @return The Ad Headline
     */
    public String getHeadline() {
        return mModel.getHeadline();
    }

    /**
     * @return The Ad Subheadline
     */
    public String getSubHeadline() {
        return mModel.getSubHeadline();
    }

    /**
     * @return The Ad Call To Action Text
     */
    public String getCTAText() {
        return mModel.getCTAText();
    }

    /**
     * @return The Ad Image Bitmap
     */
    public Bitmap getImage() {
        return mModel.getImage();
    }

    /**
     * @return The Ad Icon Bitmap
     */
    public Bitmap getIcon() {
        return mModel.getIcon();
    }

    public int getImageWidth() {
        // Returns 0 when the image is not available instead of asking the model. Unlike getImage,
        // this does not count as using the image for isValid.
        return mModel.isImageAvailable() ? mModel.getImageWidth() : 0;
    }

    public int getImageHeight() {
        return mModel.isImageAvailable() ? mModel.getImageHeight() : 0;
    }

    public int getIconWidth() {
        // Returns 0 when the icon is not available. Unlike getIcon, this does not count as using
        // the icon for isValid.
        return mModel.isIconAvailable() ? mModel.getIconWidth() : 0;
    }

    public int getIconHeight() {
        return mModel.isIconAvailable() ? mModel.getIconHeight() : 0;
    }
}

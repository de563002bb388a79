package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;
import android.view.View;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.utils.Utils;

/**
 * Container for the Views of an Ad unit.
 */
public class CustomAdItem {

    // Base ad object storing the fields
    private CustomAdFormat mCustomAd;

    // Parent controller for the views: handles the events and supports interface object to proxy View handling methods.
    private BelbelixCustom mParent;

    // Flag to avoid duplicate click registration
    private boolean clickFlag = true;

    // The bound View
    private View mView;

    /**
     * Stores the ad object and its parent controller
     *
     * @param customAd the ad field object
     * @param parent the parent controller
     */
    public CustomAdItem(CustomAdFormat customAd, BelbelixCustom parent) {
        mCustomAd = customAd;
        mParent = parent;
    }

    /**
     * Communicates with parent for click handling (e.g. time tracker)
     */
    public void handleClick() {
        // Clicks count only after impressions are tracked, and only the first counted click
        // redirects. Clicks before tracking do not use up the flag.
        boolean redirect = false;
        if (mCustomAd.impressionsTracked()) {
            // Update click listener
            if (clickFlag) {
                mParent.sendToAdListener(AdListenerEvents.onAdClick, "Registered Ad click", null, null);
                // Only the first click redirects
                redirect = true;
                clickFlag = false;
            } else {
                mParent.sendToAdListener(AdListenerEvents.onAdClick, "Can not register more than one click", null, null);
            }
        } else {
            mParent.sendToAdListener(AdListenerEvents.onAdClick, "Cannot register Ad click because impression has not been tracked", null, null);
        }

        // userWillLeaveApp is sent before the browser is opened.
        if (redirect) {
            // Inform listener that redirection is triggered
            mParent.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null, null);
            Utils.redirectToBrowser(mCustomAd.getDestinationUrl());
        }
    }

    /**
     * Binds a view to the ad; enables the tracking of the impressions
     */
    public void bindView(View vi) {
        mView = vi;
        // trackView ignores an ad whose getView() is null, so the view is registered on the ad
        // first.
        mCustomAd.registerView(vi);
        // Add the View to the ImpressionManager tracking queue
        ImpressionManager.trackView(mCustomAd, mParent);
    }

    /**
     * Gets the headline
     */
    public String getHeadline() {
        // Reading the headline, image or icon through these getters is what makes the ad valid for
        // impression tracking.
        return mCustomAd.getHeadline();
    }

    /**
     * Gets the sub headline
     */
    public String getSubHeadline() {
        return mCustomAd.getSubHeadline();
    }

    /**
     * Gets the call to action text
     */
    public String getCTAText() {
        return mCustomAd.getCTAText();
    }

    /**
     * Gets image's rendered width
     */
    public int getImageWidth() {
        return mCustomAd.getImageWidth();
    }

    /**
     * Gets image's rendered height
     */
    public int getImageHeight() {
        return mCustomAd.getImageHeight();
    }

    /**
     * Gets icon's rendered width
     */
    public int getIconWidth() {
        return mCustomAd.getIconWidth();
    }

    /**
     * Gets icon's rendered height
     */
    public int getIconHeight() {
        return mCustomAd.getIconHeight();
    }

    /**
     * Gets image bitmap
     */
    public Bitmap getImage() {
        return mCustomAd.getImage();
    }

    /**
     * Gets icon bitmap
     */
    public Bitmap getIcon() {
        return mCustomAd.getIcon();
    }

}

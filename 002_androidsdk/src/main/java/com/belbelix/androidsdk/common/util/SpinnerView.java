/*
 * Overlays an indeterminate progress bar on an ImageView while its bitmap is missing, by adding
 * itself as a sibling of that ImageView with the same size and position. The constructor prepares
 * the overlay and waits for the ImageView's first draw to copy its measured bounds. enable
 * attaches and shows the overlay, and disable hides and detaches it. LayoutHolder.attachImages
 * calls enable when an ad image is missing and disable when one arrives.
 */
package com.belbelix.androidsdk.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;

public class SpinnerView extends RelativeLayout {

    private ProgressBar mProgressBar = null;
    private ImageView mImagePlaceholder = null;

    /**
     * Starts hidden. If the placeholder is null, registering the listener throws, the error is
     * logged, and enable later does nothing.
     */
    public SpinnerView(Context context, final ImageView imagePlaceholder, ProgressBar progressBar) {
        super(context);
        try {
            mProgressBar = progressBar;
            mProgressBar.setIndeterminate(true);
            this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            this.setVisibility(View.GONE);
            mImagePlaceholder = imagePlaceholder;
            mImagePlaceholder.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removing the listener first makes this run only on the first draw pass.
                    mImagePlaceholder.getViewTreeObserver().removeOnPreDrawListener(this);
                    RelativeLayout.LayoutParams params
                        = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT
                    );
                    params.width = mImagePlaceholder.getMeasuredWidth();
                    params.height = mImagePlaceholder.getMeasuredHeight();
                    // The placeholder's top and left offsets are copied as margins, so the overlay
                    // covers the same area as the image.
                    params.topMargin = mImagePlaceholder.getTop();
                    params.leftMargin = mImagePlaceholder.getLeft();
                    // A view can have only one parent, so the progress bar is detached from any
                    // earlier one; otherwise addView would throw.
                    if (mProgressBar.getParent() != null) {
                        ((ViewGroup)(mProgressBar.getParent())).removeView(mProgressBar);
                    }
                    RelativeLayout.LayoutParams progressParams
                            = new RelativeLayout.LayoutParams(
                            Utils.convertToPixels(35, getContext()),
                            Utils.convertToPixels(35, getContext())
                    );
                    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    setLayoutParams(params);
                    addView(mProgressBar, progressParams);
                    forceLayout();
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Failed to create SpinnerView for In-Stream Native Ad Image");
        }
    }

    public void enable() {
        try {
            // Already attached means already enabled, so repeated calls add nothing.
            if (this.getParent() != null) {
                return;
            }
            if (mImagePlaceholder != null) {
                ViewGroup parentViewGroup = (ViewGroup)mImagePlaceholder.getParent();
                // The overlay is added only while the placeholder is still a child of that parent.
                // As the last child, it is drawn above the placeholder.
                if (parentViewGroup != null && parentViewGroup.indexOfChild(mImagePlaceholder) >= 0) {
                    parentViewGroup.addView(this);
                }
                this.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Could not attach SpinnerView to In-Stream Native Ad Image: " + e.toString());
        }
    }

    public void disable() {
        // Calling this when already hidden and detached has no further effect.
        this.setVisibility(View.GONE);
        try {
            if (this.getParent() != null
                && this.getParent() instanceof ViewGroup
            ) {
                ((ViewGroup)(this.getParent())).removeView(this);
            }
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN,
                    "Could not remove SpinnerView from In-Stream Native Ad Image");
        }
    }

}

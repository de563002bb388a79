/*
 * Builds or refreshes one in-stream ad row from the dynamic JSON layout stored for the
 * controller's placement, following the adapter convert-view pattern. A new view is built only
 * when none is passed in or the passed one has no holder tag. DynamicView.createView fills an
 * InstreamViewHolder from the layout and stores it as that view's tag, and later calls read it
 * back. Each call then binds the model's text, click behaviour and bitmaps to whichever holder
 * views exist. initialize must run first, because it sets the controller and the activity that
 * clicks use.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.common.managers.DynamicLayoutManager;
import com.belbelix.androidsdk.common.util.SpinnerView;
import com.belbelix.androidsdk.common.util.Utils;
import com.belbelix.json2view.DynamicView;
import com.belbelix.json2view.DynamicViewId;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InstreamDynamicView extends InstreamView {

    /**
     * Both flags start true and nothing in this class changes them, so callers are told an icon
     * and an image may be shown whatever layout is loaded.
     */
    private boolean mDefinesImage = true, mDefinesIcon = true;
    /**
     * Held weakly so this object does not keep the activity reachable; get() returns null once the
     * activity has been collected.
     */
    private WeakReference<Activity> mActivityRef;


    public InstreamDynamicView() {

    }

    public void initialize(Activity ref, InstreamController controller) {
        super.initialize(ref, controller);
        mActivityRef = new WeakReference<>(ref);
    }


    public boolean layoutDefinesIcon() {
        return mDefinesIcon;
    }

    public boolean layoutDefinesImage() {
        return mDefinesImage;
    }

    public View createOrUpdateAdView(View convertView, ViewGroup parent, final InstreamModel model) {

        // A passed-in view is reused only if it carries a holder tag; an untagged view is treated
        // as absent.
        if (convertView == null || convertView.getTag() == null) {
            // The blank fallback view has no tag, so if it comes back later as convertView the
            // layout lookup is tried again.
            if (!DynamicLayoutManager.contains(mController.getmPlacementName())) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "You request Dynamic Layout but cannot load any dynamic Layout");
                return new View(parent.getContext());
            }

            convertView = DynamicView.createView(parent.getContext(), DynamicLayoutManager.getLayoutForPlacement(mController.getmPlacementName()), parent, InstreamViewHolder.class);

            // Any holder field may be null when the layout lacks it, so every use below is
            // guarded.
            InstreamViewHolder holder = (InstreamViewHolder) convertView.getTag();

            // Spinners are made once, only for image views that exist, and stay in the holder for
            // reuse when the row is recycled.
            if (holder.icon != null) {
                holder.iconSpinner = new SpinnerView(parent.getContext(), holder.icon, new ProgressBar(parent.getContext()));
            }

            if (holder.image != null) {
                holder.imageSpinner = new SpinnerView(parent.getContext(), holder.image, new ProgressBar(parent.getContext()));
            }
        }

        InstreamViewHolder holder = (InstreamViewHolder) convertView.getTag();


        if (holder.title != null) {
            holder.title.setText(model.getHeadline());
        }

        if (holder.description != null) {
            holder.description.setText(model.getSubHeadline());
        }

        if (holder.ctaBtn != null) {
            holder.ctaBtn.setText(model.getCTAText());
        }


        if (convertView != null && model.getDestinationUrl() != null) {
            try {
                View.OnClickListener redirectListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks before the model reports itself shown do nothing; otherwise the
                        // listener hears userWillLeaveApp before the browser opens.
                        if (model.isViewShown()) {
                            mController.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null);
                            Utils.redirectToBrowser(mActivityRef.get(), model.getDestinationUrl());
                        }
                    }
                };

                // Setting the listener on each bind replaces any listener a recycled row kept from
                // its previous model.
                convertView.setOnClickListener(redirectListener);
            } catch (Exception e) {
                Map<String, String> tags = new HashMap<String, String>();
                tags.put("Caller", "Layout Holder");
                tags.put("Message", e.toString());
                AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_SHOW_AD.toString(), tags);
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Failed to bind a click listener to View: " + e.toString());
            }
        } else {
            // Also reached when the model has no destination URL. A listener left from a recycled
            // row is removed, leaving the row without a click listener.
            if (convertView != null) {
                convertView.setOnClickListener(null);
            }
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not bind a click listener to View");
        }

        if (holder.icon != null) {

            // The icon is reassigned only when the model's bitmap is a different object from the
            // one shown. For example, a row showing bitmap A rebound to a model holding A is left
            // alone, while a model holding B sets B and hides the spinner.
            Bitmap image = model.getIcon(), imageViewBitmap = null;

            if (holder.icon.getDrawable() != null) {
                imageViewBitmap = ((BitmapDrawable) holder.icon.getDrawable()).getBitmap();
            }

            if (image != null) {
                if (imageViewBitmap == null || imageViewBitmap != image) {
                    holder.icon.setImageBitmap(image);
                    holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.iconSpinner.disable();
                }
            } else {
                // No bitmap yet: the old one is cleared so a recycled row shows the spinner, not
                // another ad's icon.
                holder.icon.setImageBitmap(null);
                holder.iconSpinner.enable();
            }
        }


        // Same reference check and spinner handling as the icon, applied to the main image.
        if (holder.image != null) {

            Bitmap image = model.getImage(), imageViewBitmap = null;

            if (holder.image.getDrawable() != null) {
                imageViewBitmap = ((BitmapDrawable) holder.image.getDrawable()).getBitmap();
            }

            if (image != null) {
                if (imageViewBitmap == null || imageViewBitmap != image) {
                    holder.image.setImageBitmap(image);
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.imageSpinner.disable();
                }
            } else {
                holder.image.setImageBitmap(null);
                holder.imageSpinner.enable();
            }
        }


        return convertView;
    }

    /**
     * Each field is matched to the layout element with the annotated id; the spinners below have
     * no annotation and are filled in createOrUpdateAdView.
     */
    public static class InstreamViewHolder {
        @DynamicViewId(id = "avo_title")
        public TextView title;

        @DynamicViewId(id = "avo_description")
        public TextView description;

        @DynamicViewId(id = "avo_cta_button")
        public TextView ctaBtn;

        @DynamicViewId(id = "avo_icon")
        public ImageView icon;

        @DynamicViewId(id = "avo_image")
        public ImageView image;


        public SpinnerView iconSpinner;
        public SpinnerView imageSpinner;

    }

}

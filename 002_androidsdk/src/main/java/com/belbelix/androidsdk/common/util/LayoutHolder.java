/*
 * Binds ad data from an AdModel, and styling from an InstreamModel, to a caller-supplied layout
 * whose view ids are registered through initializeWithLayout. An id of 0 marks a part the layout
 * lacks, and each layoutDefines method tests for that. constructView inflates the layout and
 * caches the found child views in a ViewHolder stored as the view's tag; layoutIsValid,
 * attachContent, attachImages, attachStyle and attachClickListener read that tag back.
 * registerInflater must be called before constructView. registerActivity must come before a view
 * with an image or icon is built or a click is handled, because both paths use the stored
 * activity.
 */
package com.belbelix.androidsdk.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.androidsdk.BelbelixController;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdModel;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.instream.InstreamModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LayoutHolder {

    /**
     * Resource ids of the layout and its parts; 0 means the part is not defined and its lookup is
     * skipped.
     */
    private int layoutId = 0;
    private int headlineId = 0;
    private int descriptionId = 0;
    private int iconId = 0;
    private int imageId = 0;
    private int containerId = 0;
    private int actionId = 0;

    protected LayoutInflater mLayoutInflater = null;
    /**
     * Held weakly so this holder does not keep the activity alive; get() returns null once the
     * activity has been collected.
     */
    protected WeakReference<Activity> mRef = null;

    public void registerInflater(LayoutInflater layoutInflater) {
        this.mLayoutInflater = layoutInflater;
    }

    public void registerActivity(Activity activity) {
        this.mRef = new WeakReference<>(activity);
    }

    /**
     * Only stores the ids; nothing is inflated or checked until constructView.
     */
    public void initializeWithLayout(int layoutID, int containerID, int headlineID, int descriptionID,
                                     int iconID, int imageID, int actionID) {
        this.layoutId = layoutID;
        this.iconId = iconID;
        this.imageId = imageID;
        this.containerId = containerID;
        this.actionId = actionID;
        this.headlineId = headlineID;
        this.descriptionId = descriptionID;
    }

    public View constructView(View convertView) throws Exception {
        // A recycled view is reused unchanged when it has a tag; otherwise the layout is inflated
        // again and a new ViewHolder is filled.
        if (convertView == null || convertView.getTag() == null) {
            // With a null root there is no parent to build them from, so the layout root's XML
            // layout parameters are not applied.
            convertView = mLayoutInflater.inflate(this.layoutId, null);
            ViewHolder viewHolder = new ViewHolder();
            try {
                if (layoutDefinesContainer()) {
                    viewHolder.container = convertView.findViewById(this.containerId);
                }
                if (layoutDefinesHeadline()) {
                    if (viewHolder.headlinePlaceholder == null) {
                        viewHolder.headlinePlaceholder = convertView.findViewById(this.headlineId);
                    }
                }
                if (layoutDefinesDescription()) {
                    if (viewHolder.descriptionPlaceholder == null) {
                        viewHolder.descriptionPlaceholder = convertView.findViewById(this.descriptionId);
                    }
                }
                if (layoutDefinesImage()) {
                    if (viewHolder.imagePlaceholder == null) {
                        viewHolder.imagePlaceholder = convertView.findViewById(this.imageId);
                        if (viewHolder.imageSpinner == null) {
                            // The spinner overlays the image placeholder while its bitmap is
                            // missing. It is built with the activity's application context, so
                            // registerActivity must have been called.
                            viewHolder.imageSpinner = new SpinnerView(mRef.get().getApplicationContext(), viewHolder.imagePlaceholder, new ProgressBar(mRef.get().getApplicationContext(), null, android.R.attr.progressBarStyleSmall));
                        }
                    }
                }
                if (layoutDefinesIcon()) {
                    if (viewHolder.iconPlaceholder == null) {
                        viewHolder.iconPlaceholder = convertView.findViewById(this.iconId);
                        if (viewHolder.iconSpinner == null) {
                            viewHolder.iconSpinner = new SpinnerView(mRef.get().getApplicationContext(), viewHolder.iconPlaceholder, new ProgressBar(mRef.get().getApplicationContext(), null, android.R.attr.progressBarStyleSmall));
                        }
                    }
                }
                if (layoutDefinesButton()) {
                    if (viewHolder.buttonPlaceholder == null) {
                        viewHolder.buttonPlaceholder = convertView.findViewById(this.actionId);
                    }
                }
                // The tag is set only after every lookup succeeds; if one throws, the error is
                // logged and the view is returned without a tag.
                convertView.setTag(viewHolder);
            } catch (Exception e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not load components from View: " + e.toString());
            }
        }
        return convertView;
    }

    /**
     * A view is valid when the container, headline and button were found, plus at least one of
     * image or icon; description is never required. For example, a view with container, headline,
     * button and only an icon passes, while one without the button fails.
     */
    public boolean layoutIsValid(View vi) {
        ViewHolder viewHolder = (ViewHolder) vi.getTag();
        return viewHolder.container != null
                && viewHolder.headlinePlaceholder != null
                && viewHolder.buttonPlaceholder != null
                && (viewHolder.imagePlaceholder != null
                    || viewHolder.iconPlaceholder != null);
    }

    public void attachContent(View vi, AdModel model) {
        ViewHolder viewHolder = (ViewHolder) vi.getTag();
        try {
            // Each text part is filled only when the layout has it.
            if (viewHolder.headlinePlaceholder != null) {
                viewHolder.headlinePlaceholder.setText(model.getHeadline());
            }
            if (viewHolder.descriptionPlaceholder != null) {
                viewHolder.descriptionPlaceholder.setText(model.getSubHeadline());
            }
            if (viewHolder.buttonPlaceholder != null) {
                String ctaText = model.getCTAText();
                // A null or empty CTA text leaves the text the button already has.
                if (ctaText != null && ctaText.length() >= 1) {
                    viewHolder.buttonPlaceholder.setText(ctaText);
                }
            }
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not load attach content to View" + e.toString());
        }
    }

    public void attachClickListener(View vi, final AdModel model, final BelbelixController controller) {
        // Binding needs a destination URL, so an ad without one gets no click handling.
        if (vi == null || model.getDestinationUrl() == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not bind a click listener to View");
            return;
        }
        try {
            View.OnClickListener redirectListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until the model reports its view as shown; after that,
                    // the controller is told the user will leave the app before the browser
                    // redirect starts.
                    if (model.isViewShown()) {
                        controller.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null);
                        Utils.redirectToBrowser(mRef.get(), model.getDestinationUrl());
                    }
                }
            };
            vi.setClickable(true);
            vi.setOnClickListener(redirectListener);
            ViewHolder viewHolder = (ViewHolder) vi.getTag();
            // The same listener goes on the root view and on the CTA button, so both lead to the
            // same redirect.
            if (viewHolder != null && viewHolder.buttonPlaceholder != null) {
                viewHolder.buttonPlaceholder.setClickable(true);
                viewHolder.buttonPlaceholder.setOnClickListener(redirectListener);
            }
        } catch (Exception e) {
            Map<String, String> tags = new HashMap<String, String>();
            tags.put("Caller", "Layout Holder");
            tags.put("Message", e.toString());
            // A failure is reported both to the error-tracking log, as a FAILED_TO_SHOW_AD event,
            // and to the local log.
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_SHOW_AD.toString(), tags);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Failed to bind a click listener to View: " + e.toString());
        }
    }

    /**
     * Needs a tagged view from constructView. Image and icon are handled the same way, each only
     * when its id was registered.
     */
    public void attachImages(View vi, AdModel model) {
        Bitmap image, imageViewBitmap;
        ViewHolder viewHolder = (ViewHolder) vi.getTag();
        if (layoutDefinesImage()) {
            image = model.getImage();
            imageViewBitmap = null;
            // When the placeholder already shows a drawable, its bitmap is taken so it can be
            // compared with the model's.
            if (viewHolder.imagePlaceholder.getDrawable() != null) {
                imageViewBitmap = ((BitmapDrawable) viewHolder.imagePlaceholder.getDrawable()).getBitmap();
            }
            if (image != null) {
                // The comparison is by reference, so the view is reset only when the model holds a
                // different Bitmap object; a loaded bitmap hides and detaches the spinner.
                if (imageViewBitmap == null || (imageViewBitmap != image)) {
                    viewHolder.imagePlaceholder.setImageBitmap(image);
                    viewHolder.imagePlaceholder.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.imageSpinner.disable();
                }
            } else {
                // With no bitmap yet, the placeholder is cleared and the spinner is shown over it.
                viewHolder.imagePlaceholder.setImageBitmap(null);
                viewHolder.imageSpinner.enable();
            }
        }

        if (layoutDefinesIcon()) {
            image = model != null ? model.getIcon() : null;
            imageViewBitmap = null;
            if (viewHolder.iconPlaceholder.getDrawable() != null) {
                imageViewBitmap = ((BitmapDrawable) viewHolder.iconPlaceholder.getDrawable()).getBitmap();
            }
            if (image != null) {
                if (imageViewBitmap == null || (imageViewBitmap != image)) {
                    viewHolder.iconPlaceholder.setImageBitmap(image);
                    viewHolder.iconPlaceholder.setScaleType(ImageView.ScaleType.FIT_XY);
                    viewHolder.iconSpinner.disable();
                }
            } else {
                viewHolder.iconPlaceholder.setImageBitmap(null);
                viewHolder.iconSpinner.enable();
            }
        }
    }

    /**
     * Each color is applied only when Utils.validateColor accepts it, so an invalid or absent
     * value keeps the layout's own color. Any exception stops the remaining steps and is logged.
     */
    public void attachStyle(View vi, InstreamModel model) {
        ViewHolder viewHolder = (ViewHolder) vi.getTag();
        try {
            if (Utils.validateColor(model.getHeadlineColor())) {
                viewHolder.headlinePlaceholder.setTextColor(Color.parseColor(model.getHeadlineColor()));
            }
            if (Utils.validateColor(model.getCTAColor())) {
                viewHolder.buttonPlaceholder.setBackgroundColor(Color.parseColor(model.getCTAColor()));
            }
            if (Utils.validateColor(model.getCTATextColor())) {
                viewHolder.buttonPlaceholder.setTextColor(Color.parseColor(model.getCTATextColor()));
            }

            // Container background: both colors give a filled box with a 2-pixel border, a border
            // color alone gives only the border, a background color alone gives a fill without
            // border, and neither leaves the container untouched.
            GradientDrawable gd = new GradientDrawable();
            if (Utils.validateColor(model.getBackgroundColor()) &&  Utils.validateColor(model.getBorderColor())) {
                gd.setColor(Color.parseColor(model.getBackgroundColor())); 
                gd.setStroke(2, Color.parseColor(model.getBorderColor())); 
                viewHolder.container.setBackgroundDrawable(gd);
            } else if (Utils.validateColor(model.getBorderColor())) {
                gd.setStroke(2, Color.parseColor(model.getBorderColor())); 
                viewHolder.container.setBackgroundDrawable(gd);
            } else if (Utils.validateColor(model.getBackgroundColor())) {
                gd.setColor(Color.parseColor(model.getBackgroundColor())); 
                viewHolder.container.setBackgroundDrawable(gd);
            }

        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not load attach style to Native In-Stream Ad Layout: " + e.toString());
        }
    }

    public boolean layoutDefinesImage() {
        return this.imageId != 0;
    }

    public boolean layoutDefinesIcon() {
        return this.iconId != 0;
    }

    public boolean layoutDefinesHeadline() {
        return this.headlineId != 0;
    }

    public boolean layoutDefinesDescription() {
        return this.descriptionId != 0;
    }

    public boolean layoutDefinesButton() {
        return this.actionId != 0;
    }

    public boolean layoutDefinesContainer() {
        return this.containerId != 0;
    }

    /**
     * Cached child views of one inflated layout, stored as its tag; fields stay null for parts
     * whose id is 0 or that the layout does not contain.
     */
    protected static class ViewHolder {
        ViewGroup container = null;
        SpinnerView imageSpinner = null;
        SpinnerView iconSpinner = null;
        ImageView imagePlaceholder = null;
        ImageView iconPlaceholder = null;
        TextView headlinePlaceholder = null;
        TextView descriptionPlaceholder = null;
        Button buttonPlaceholder = null;
    }
}

/*
 * Renders an in-stream ad from a JSON layout description through DynamicView. onCreateView builds
 * the view tree from jsonView, naming InstreamViewHolder as its holder class. onBindView reads
 * that holder back from the view's tag, fills the text and images from the model, wires clicks to
 * the controller and passes extra fields on. clear releases the JSON.
 */
package com.belbelix.androidsdk;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.json2view.DynamicView;
import com.belbelix.json2view.DynamicViewId;

import java.util.HashMap;

import org.json.JSONObject;

class InstreamDynamicView extends InstreamView {

    JSONObject jsonView;

    InstreamDynamicView(BelbelixInstreamController controller, JSONObject jsonView) {
        super(controller);
        this.jsonView = jsonView;
    }

    @Override
    View onCreateView(ViewGroup parent) {
        View view = DynamicView.createView(parent.getContext(),
                jsonView,
                parent,
                InstreamViewHolder.class);
        // A placeholder View keeps the caller from getting null. Binding a placeholder then fails
        // on its missing holder, and that failure is caught and logged.
        if(view == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not create DynamicView", "InstreamDynamicView", null);
            return new View(parent.getContext());
        }
        return view;
    }

    @Override
    View onBindView(final View view, final BaseModel model) {

        try {
            // A tag that is not an InstreamViewHolder throws ClassCastException here. That is
            // caught below, like every other binding failure, and the view is returned unbound.
            final InstreamViewHolder holder = (InstreamViewHolder) view.getTag();

            if (holder.title != null)
                holder.title.setText(model.getTitle());
            if (holder.description != null)
                holder.description.setText(model.getDescription());
            if (holder.ctaBtn != null)
                holder.ctaBtn.setText(model.getCTAText());

            // The listener is replaced on every bind, so a reused view reports clicks for the
            // model it was last bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    belbelixInstreamController.handleClickOnAdView(model, view);
                }
            });

            // getImage and getIcon are used without a null check. If either is null, the exception
            // is caught below, and the rating and extra-field steps that follow are skipped.
            if (holder.image != null)
                belbelixInstreamController.imageManager.loadImageInto(model.getImage().getUrl(), holder.image);
            if (holder.icon != null)
                belbelixInstreamController.imageManager.loadImageInto(model.getIcon().getUrl(), holder.icon);

            // The rating image loads only when the layout has a rating view and the model has a
            // rating URL. If loading fails, the view is hidden with INVISIBLE, so it keeps its
            // space in the layout.
            if (holder.rating != null && !TextUtils.isEmpty(model.getRatingImageUrl())) {
                belbelixInstreamController.imageManager.loadImageInto(model.getRatingImageUrl(), new ImageLoadListener() {
                    @Override
                    public void imageHasLoaded(String url, Bitmap bitmap) {
                        holder.rating.setImageBitmap(bitmap);
                    }

                    @Override
                    public void imageFailedToLoad(String url) {
                        holder.rating.setVisibility(View.INVISIBLE);
                    }
                });
            }

            // Hands the holder's ids map and the model's extra data to the controller to place on
            // the view.
            belbelixInstreamController.connectExtraFieldsToView(view, holder.ids, model.getExtra());
        }
        catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Could not bind DynamicView" ,"InstreamDynamicView", e);
        }
        return view;
    }

    @Override
    void clear() {
        jsonView = null;
    }

    /**
     * Each annotated field is matched to the JSON view with the id given in its DynamicViewId.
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

        @DynamicViewId(id = "avo_rating")
        public ImageView rating;
        public HashMap<String, Integer> ids;
    }
}

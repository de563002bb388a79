/*
 * Renders an in-stream ad from an Android layout resource. The constructor stores the layout and
 * the ids of its child views. onCreateView inflates the layout and looks the children up once into
 * an InstreamViewHolder kept in the view's tag. onBindView fills those children from the model and
 * wires clicks to the controller.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.WeakHashMap;

class InstreamXMLView extends InstreamView {

    /**
     * Here and in the id fields below, -1 means "not provided", and the matching holder field is
     * then left null.
     */
    int resourceLayout = -1;

    int iconId = -1;
    int imageId = -1;
    int containerId = -1;
    int ctaId = -1;
    int titleId = -1;
    int descriptionId = -1;

    WeakHashMap<BaseModel, View> cachedView;

    /**
     * Mind the parameter order when calling: container, headline, description, icon, image,
     * action. Headline maps to titleId and action to ctaId.
     */
    InstreamXMLView(BelbelixInstreamController controller,
                    int resourceLayout,int containerID, int headlineID, int descriptionID,
                    int iconID, int imageID, int actionID) {
        super(controller);
        cachedView = new WeakHashMap<>();
        this.resourceLayout = resourceLayout;
        this.iconId = iconID;
        this.imageId = imageID;
        this.containerId = containerID;
        this.ctaId = actionID;
        this.titleId = headlineID;
        this.descriptionId = descriptionID;
    }

    @Override
    View onCreateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the parent supplies layout params but the view is not added to
        // it; the caller adds the view.
        View view = inflater.inflate(resourceLayout, parent, false);

        if(view == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not inflate View", "InstreamXMLView", null);
            return new View(parent.getContext());
        }

        InstreamViewHolder viewHolder = new InstreamViewHolder();

        // findViewById returns null when the id is not in the layout, and binding skips null
        // holder fields. An id naming a view of another type throws ClassCastException from this
        // method.
        if (titleId != -1)
            viewHolder.title = (TextView) view.findViewById(titleId);
        if (descriptionId != -1)
            viewHolder.description = (TextView) view.findViewById(descriptionId);
        if (imageId != -1)
            viewHolder.image = (ImageView) view.findViewById(imageId);
        if (iconId != -1)
            viewHolder.icon = (ImageView) view.findViewById(iconId);
        if (ctaId != -1)
            viewHolder.ctaBtn = (TextView) view.findViewById(ctaId);

        // onBindView finds its child views through this tag, so binding a view whose tag is not
        // this holder yields a fresh empty View instead.
        view.setTag(viewHolder);

        return view;
    }

    @Override
    View onBindView(final View view, final BaseModel model) {

        final Object holder = view.getTag();

        // A view not made by onCreateView is left alone, and an empty view is returned in its
        // place.
        if (!(holder instanceof InstreamViewHolder))
            return new View(view.getContext());

        InstreamViewHolder viewHolder = (InstreamViewHolder) holder;

        // A failure stops binding at that step. A model without an image or icon leaves that view
        // unloaded. The view is still returned.
        try {
            if (viewHolder.title != null)
                viewHolder.title.setText(model.getTitle());
            if (viewHolder.description != null)
                viewHolder.description.setText(model.getDescription());
            if (viewHolder.image != null && model.getImage() != null)
                belbelixInstreamController.imageManager.loadImageInto(model.getImage().getUrl(), viewHolder.image);
            if (viewHolder.icon != null && model.getIcon() != null)
                belbelixInstreamController.imageManager.loadImageInto(model.getIcon().getUrl(), viewHolder.icon);
            if (viewHolder.ctaBtn != null)
                viewHolder.ctaBtn.setText(model.getCTAText());

            // Set on every bind, so a reused view sends the current model to handleClickOnAdView.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    belbelixInstreamController.handleClickOnAdView(model, view);
                }
            });
        }
        catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not bind InstreamXMLView", "InstreamXMLView", e);
        }
        return view;
    }

    @Override
    void clear() {

    }

    /**
     * Filled once per inflated view, so binding a reused view needs no further findViewById calls.
     */
    public static class InstreamViewHolder {
        public TextView title;
        public TextView description;
        public TextView ctaBtn;
        public ImageView icon;
        public ImageView image;
        public ImageView rating;
    }
}

/*
 * Loads custom ads through BaseController and turns each slot of a successful response into a
 * CustomModel. Only valid models are kept, and the resulting list goes to the listener. bindView
 * records which container view belongs to a model, and handleClick needs that record to route a
 * click, so bindView must come first. Images and icons are loaded into the given ImageViews
 * through the inherited imageManager. clear resets both the controller and these bindings.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * The Class holds the core actions for the custom type of ads
 */
public class BelbelixCustom extends BaseController<BelbelixCustomListener> {

    /**
     * Filled by bindView and read by handleClick; keys are held weakly.
     */
    WeakHashMap<CustomModel, View> model2view = new WeakHashMap<CustomModel, View>();


    @Deprecated
    /**
     * Deprecated constructor
     */
    public BelbelixCustom(Activity parent, String apiKey, String placementName, String mediationAdapter) {
        super(parent, apiKey, placementName, mediationAdapter);
    }

    public BelbelixCustom(Activity parent, String apiKey, String placementName) {
        super(parent, apiKey, placementName);
    }

    public void loadAds(int count) {
        loadAd(count, true);
    }

    public void loadAd() {
        loadAd(1, true);
    }

    @Override
    void onLoadAdDone(BaseAdRequest request, BaseAdResponse response) {
        super.onLoadAdDone(request, response);
        List<CustomModel> models = new ArrayList<CustomModel>();
        // Invalid slots are dropped, so the list can be shorter than requested. It can even be
        // empty, and the listener still receives it.
        for (int i = 0, l = response.getJSONSlots().length(); i < l; i++) {
            CustomModel current = new CustomModel(response.getJSONSlots().optJSONObject(i));
            if (current.isValid())
                models.add(current);
        }
        if (listener != null)
            listener.onAdLoaded(models);
    }

    public void loadImage(CustomModel model, ImageView imageView) {
        imageManager.loadImageInto(model.getImage().getUrl(), imageView);
    }

    public void loadIcon(CustomModel model, ImageView imageView) {
        imageManager.loadImageInto(model.getIcon().getUrl(), imageView);
    }

    public void bindView(CustomModel model, View adView) {
        model2view.put(model, adView);
        bindAdModel2AdView(adView, model);
    }

    /**
     * Works only for a model that was passed to bindView since the last clear; otherwise an error
     * is logged and nothing happens.
     */
    public void handleClick(CustomModel ad) {
        View rootView = model2view.get(ad);
        if (rootView != null) {
            handleClickOnAdView(ad, rootView);
        } else {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Ad could not be clicked. Have you invoked bindView with the container view?");
        }
    }

    public void clear() {
        super.clear();
        // After clear, each model must be bound again before its clicks are handled.
        model2view.clear();
    }
}

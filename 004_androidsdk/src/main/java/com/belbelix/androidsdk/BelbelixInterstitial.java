package com.belbelix.androidsdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.belbelix.json2view.DynamicViewId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A class to integrate Interstitial ads into your applications.
 */
@SuppressWarnings("unused")
public class BelbelixInterstitial extends BaseController<BelbelixInterstitialListener> implements CarouselListener {

    /**
     * Fragment tag of the {@link InterstitialFragment}
     */
    final String INTERSTITIAL_FRAGMENT_TAG = "BELBELIX_INTERSTITIAL_FRAGMENT";

    /**
     * reference to Carousel's View
     */
    Carousel carousel;

    /**
     * true if Carousel mode should be enabled
     */
    boolean enableCarousel = true;

    /**
     * The last loaded ads
     */
    List<BaseModel> latestLoadAds = null;

    /**
     * @param activity  > valid Activity
     * @param apiKey    > appKey from Dashboard
     * @param placement > page_uid from Dashboard
     */
    public BelbelixInterstitial(Activity activity, String apiKey, String placement) {
        super(activity, apiKey, placement);
    }

    /**
     * @param activity      > valid Activity
     * @param apiKey        > appKey from Dashboard
     * @param placement     > page_uid from Dashboard
     * @param mediationType > mediationType from Dashboard
     */
    @Deprecated
    public BelbelixInterstitial(Activity activity, String apiKey, String placement, String mediationType) {
        super(activity, apiKey, placement, mediationType);
    }

    @Override
    void onLoadAdDone(boolean cacheOnly, List<BaseModel> createAds) {
        // Stored before the base call and before onAdLoaded fires, so isReady() or showAd() called
        // from that callback see this list.
        latestLoadAds = createAds;

        super.onLoadAdDone(cacheOnly, createAds);

        // In cache-only loads, only the first ad's icon and image are requested ahead of display.
        // Empty URLs are skipped.
        if (cacheOnly) {
            BaseModel adModel = latestLoadAds.size() > 0 ? createAds.get(0) : null;
            if (adModel != null) {
                if (!TextUtils.isEmpty(adModel.getIcon().getUrl())) {
                    imageManager.loadImageInto(adModel.getIcon().getUrl());
                }
                if (!TextUtils.isEmpty(adModel.getImage().getUrl())) {
                    imageManager.loadImageInto(adModel.getImage().getUrl());
                }
            }
        }

        // Fires even when the list is empty. displayAd() then refuses to show and returns false.
        BelbelixInterstitialListener currListener = getListener();
        if (currListener != null) {
            currListener.onAdLoaded();
        }

    }

    @Override
    boolean displayAd() {
        super.displayAd();

        final Activity activity = getActivity();

        // precondition #1
        if (activity == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Could not displayAd() without a valid Activity");
            return false;
        }

        // precondition #2
        if (latestLoadAds == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Failed to call displayAd() without first load the ads");
            return false;
        } else if (latestLoadAds.size() == 0) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Failed to call displayAd() without an ad");
            return false;
        }
        final int carouselLength =
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength);
        // A short fill only warns and display still goes ahead. For example, with carouselLength 5
        // and 3 ads, the carousel gets 3 slots. Without carousel mode no warning is logged.
        if (enableCarousel && latestLoadAds.size() < carouselLength) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN,
                    "Failed to fill all ad slots for Carousel");
        }

        // precondition #3
        final JSONObject jsonObject =
                DynamicLayoutManager.instance().getLayoutForPlacement(activity, placementName);
        if (jsonObject == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Cannot Create Interstitial without Dynamic Layout");
            return false;
        }

        // generate a new ad array
        List<BaseModel> adArray = new ArrayList<BaseModel>();
        // Takes at most carouselLength ads, in load order. For example, 7 loaded with length 5
        // uses ads 0 to 4.
        int max = Math.min(carouselLength, latestLoadAds.size());
        for (int i = 0; i < max; i++) {
            adArray.add(latestLoadAds.get(i));
        }

        // create Carousel
        carousel = new Carousel(activity, InterstitialViewHolder.class, jsonObject, adArray, this, enableCarousel);
        carousel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The carousel must hold focus for pressBack to receive key events, so it is made
        // focusable in touch mode and focused before the listener is set.
        carousel.setFocusableInTouchMode(true);
        carousel.requestFocus();
        carousel.setOnKeyListener(pressBack);

        // Platform fragments exist only from Honeycomb on. Older devices get the carousel added
        // straight into the content root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            @SuppressWarnings("all")
            ViewGroup topView = (ViewGroup) activity.findViewById(android.R.id.content);
            topView.addView(carousel);
        } else {
            final InterstitialFragment interstitialFragment = InterstitialFragment.newInstance(carousel);
            // The tag is what closeAd() uses to find and remove this fragment.
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, interstitialFragment, INTERSTITIAL_FRAGMENT_TAG).commit();
        }

        // Interstitial's listener
        BelbelixInterstitialListener currListener = getListener();
        if (currListener != null) {
            currListener.onAdDisplayed();
        }

        return true;
    }

    /**
     * Listener responsible to capture user's {@link KeyEvent#KEYCODE_BACK} action.
     */
    View.OnKeyListener pressBack = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // BACK is consumed so the activity does not also handle it. Other keys pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeAd();
                return true;
            }
            return false;
        }
    };

    /**
     * Listener responsible to capture user's tap on the close button of the ad view.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAd();
        }
    };

    /**
     * Called from {@link #pressBack} and {@link #closeListener} closes the current visible {@link Carousel}
     */
    void closeAd() {
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG,
                "Funnel|Interstitial_closeAd", null, "placement", placementName);
        if (carousel != null) {

            // remove from the ROOT
            try {
                ((ViewGroup) carousel.getParent()).removeView(carousel);
            } catch (Exception ignore) {
            }

            // remove Interstitial Fragment if exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    final FragmentManager fm = getActivity().getFragmentManager();
                    Fragment interstitialFragment = fm.findFragmentByTag(INTERSTITIAL_FRAGMENT_TAG);
                    if (interstitialFragment != null) {
                        fm.beginTransaction().remove(interstitialFragment).commit();
                    }
                } catch (Exception ignore) {
                }
            }
            // Clearing the reference makes a second close skip the removal steps.
            carousel = null;
        }

        // Interstitial's listener
        BelbelixInterstitialListener currListener = getListener();
        // Fires on every call, including when no carousel is showing.
        if (currListener != null) {
            currListener.onAdDismissed();
        }
    }

    @Override
    public VisibilityConditions createVisibilityConditions(){
        // Visibility percentage falls back to 100 when the placement has no setting.
        return new VisibilityConditions(DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.visibilityPercentage, 100),
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityMinTime));
    }

    /**
     * Callback when Carousel binds an BaseModel to a view
     *
     * @param carouselView  -> The view inside the Carousel
     * @param adModel       -> The AdModel bind for this view
     * @param pos           -> the position of this view
     * @param dataSetLength -> the total amount of views in the Carousel
     */
    @Override
    public void onCarouselBindView(final View carouselView, BaseModel adModel, int pos, int dataSetLength) {
        // get holder
        final Object tag = carouselView.getTag();

        // if the Ad Layout is AdJson based
        if (tag instanceof InterstitialViewHolder) {
            // Views absent from the template leave their holder fields null, so each binding is
            // optional.
            InterstitialViewHolder viewHolder = (InterstitialViewHolder) tag;

            if (viewHolder.title != null) {
                viewHolder.title.setText(adModel.getTitle());
            }
            if (viewHolder.description != null) {
                viewHolder.description.setText(adModel.getDescription());
            }
            if (viewHolder.ctaBtn != null) {
                viewHolder.ctaBtn.setText(adModel.getCTAText());
            }
            if (viewHolder.closeBtn != null) {
                viewHolder.closeBtn.setOnClickListener(closeListener);
            }
            if (viewHolder.redirectBtn != null) {
                // Each item gets its own listener holding the whole item view and its model, not
                // the tapped button.
                viewHolder.redirectBtn.setOnClickListener(new InterstitialClickListener(carouselView, adModel));
            }

            // Bind dedicated media fields
            bindModelToMediaViews(adModel,
                    viewHolder.imageView,
                    viewHolder.videoView,
                    viewHolder.videoOnly);

            if (viewHolder.icon != null) {
                imageManager.loadImageInto(adModel.getIcon().getUrl(), viewHolder.icon);
            }
            // A rating whose image fails to load is made INVISIBLE, which keeps its layout space.
            // No request is made for an empty rating URL.
            if (viewHolder.rating != null && !TextUtils.isEmpty(adModel.getRatingImageUrl())) {
                imageManager.loadImageInto(adModel.getRatingImageUrl(), new ImageLoadListener() {
                    @Override
                    public void imageHasLoaded(String url, Bitmap bitmapToDraw) {
                        viewHolder.rating.setImageBitmap(bitmapToDraw);
                    }

                    @Override
                    public void imageFailedToLoad(String url) {
                        viewHolder.rating.setVisibility(View.INVISIBLE);
                    }
                });
            }

            if (viewHolder.adChoicesView != null) {
                bindAdChoice(viewHolder.adChoicesView, adModel.getAdChoices());
            }

            // bind extra fields if exists on the template
            connectExtraFieldsToView(carouselView, viewHolder.ids, adModel.getExtra());
        }

        // bind common fields
        bindAdModel2AdView(carouselView, adModel);
    }

    /**
     * The ClickListener that will be notified when
     * the Ad View is clicked.
     */
    class InterstitialClickListener implements View.OnClickListener {
        View view;
        BaseModel model;

        InterstitialClickListener(View view, BaseModel model) {
            this.view = view;
            this.model = model;
        }

        @Override
        public void onClick(View pView) {
            // The interstitial closes only when the click was handled.
            final boolean handled = handleClickOnAdView(model, view);
            if (handled) {
                closeAd();
            }
        }
    }

    /**
     * An ViewHolder for the Interstitial item view
     */
    public static class InterstitialViewHolder {

        /**
         * Each field is bound by DynamicViewId to the template view with that id. Renaming an id
         * in the template leaves the field null.
         */
        @DynamicViewId(id = "avo_title")
        public TextView title;

        @DynamicViewId(id = "avo_description")
        public TextView description;

        @DynamicViewId(id = "avo_cta_button")
        public TextView ctaBtn;

        @DynamicViewId(id = "avo_icon")
        public ImageView icon;

        @DynamicViewId(id = "avo_video_only")
        public View videoOnly;

        @DynamicViewId(id = "avo_video")
        public VideoView videoView;

        @DynamicViewId(id = "avo_image")
        public ImageView imageView;

        @DynamicViewId(id = "avo_close")
        public View closeBtn;

        @DynamicViewId(id = "avo_redirect")
        public View redirectBtn;

        @DynamicViewId(id = "avo_rating")
        public ImageView rating;

        @DynamicViewId(id = "avo_adChoices")
        public AdChoicesView adChoicesView;

        /**
         * Passed to connectExtraFieldsToView for the model's extra fields.
         */
        public HashMap<String, Integer> ids;
    }

    /**
     * tries to load an ad and to show it on success
     */
    public void loadAndShowAd() {
        // Requests as many ads as displayAd() can place in the carousel. The flag is false here
        // and true in loadAd().
        super.loadAd(
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength),
                false);
    }

    /**
     * tries to load an ad and caches it
     */
    @Override
    public void loadAd() {
        // The true flag is what triggers the image prefetch in onLoadAdDone.
        super.loadAd(
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength),
                true);
    }

    /**
     * shows an interstitial on view only if an ad has loaded
     *
     * @return true if operation starts successfully
     */
    public boolean showAd() {
        return displayAd();
    }

    /**
     * Has an Ad ready to be shown
     *
     * @return true if ready to be shown
     */
    @SuppressWarnings("unused")
    public boolean isReady() {
        // Mirrors displayAd() preconditions 2 and 3: at least one ad and a layout for the
        // placement.
        if (latestLoadAds == null || latestLoadAds.size() <= 0
                || DynamicLayoutManager.instance().getLayoutForPlacement(getActivity(), placementName) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Enables Carousel mode
     *
     * @param enableCarouselMode if carousel is Enabled
     */
    public void setCarouselMode(boolean enableCarouselMode) {
        enableCarousel = enableCarouselMode;
    }

    private Activity getActivity() {
        // A cleared reference or a non-Activity context yields null, and displayAd() then refuses
        // to show.
        if (weakContext != null && weakContext.get() instanceof Activity) {
            return (Activity) weakContext.get();
        }
        return null;
    }
}

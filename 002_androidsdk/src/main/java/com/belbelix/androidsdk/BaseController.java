/*
 * Drives ad loading and display for one placement. It sets the key and mediation adapter on the
 * shared Belbelix instance, and it keeps a static pool of ad models per placement name that all
 * controllers with that name share. loadAd serves from the pool when the pool holds more ads than
 * the bufferMin setting. Otherwise it starts an AdLoadTask whose callbacks return here: valid
 * models are appended to the pool, and onLoadAdDone shows an ad unless the load was a preload.
 * Binding picks video or image media, ImpressionManager watches bound views, and a registered
 * impression removes the model from the pool. The status field keeps a controller from starting a
 * second request while one is in flight.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class BaseController<T extends BaseListener> implements AdLoadTask.AdLoadTaskListener {

    /**
     * This may be null. Every notification below checks it before calling.
     */
    private T _listener;

    /**
     * The map is keyed by placement name and is static, so the pooled lists outlive any single
     * controller and are shared across controllers.
     */
    static HashMap<String, List<BaseModel>> placementPool = new HashMap<>();

    //shortcut for current placement pool
    private List<BaseModel> currentPlacementPool;

    /**
     * LOADING blocks new network requests, while IDLE and FAIL both allow them.
     */
    enum Status {
        LOADING,
        IDLE,
        FAIL
    }

    /*package*/ VideoManager videoManager;
    public ImageManager imageManager;
    /*package*/ ImpressionManager impressionManager;
    /*package*/ Status status;
    /*package*/ SoftReference<Activity> weakActivity = null;

    /*package*/ String placementName = null;

    /*package*/ Belbelix belbelix = null;

    /*package*/ BaseController(Activity activity, String apiKey, String placementName) {
        // This delegates with an empty mediation type.
        this(activity, apiKey, placementName, "");
    }

    /*package*/ BaseController(Activity activity, String apiKey, String placementName, String mediationType) {

        // Key and mediation adapter are set on the instance returned by Belbelix.getInstance, not
        // on this controller.
        belbelix = Belbelix.getInstance(activity);
        belbelix.setKey(apiKey);
        belbelix.setMediationAdapter(mediationType);

        this.impressionManager = new ImpressionManager();
        this.imageManager = new ImageManager(activity);
        this.videoManager = new VideoManager(activity);
        // A SoftReference is used, so get() can return null once the activity is reclaimed. The
        // click and fullscreen paths check for this case.
        this.weakActivity = new SoftReference<>(activity);
        this.placementName = placementName;
        this.status = Status.IDLE;

        //reuse the shared pool of this placement, or create it
        if (placementPool.containsKey(placementName)) {
            currentPlacementPool = placementPool.get(placementName);
        } else {
            currentPlacementPool = new ArrayList<>();
            // Because the new list is registered in the map, later controllers for the same
            // placement see the ads this one loads.
            placementPool.put(placementName, currentPlacementPool);
        }

        BelbelixLogger.addPlacementInfo(placementName);
    }

    public void setLogger(Boolean isLogEnabled, String logLevel) {
        belbelix.setLogger(isLogEnabled, logLevel);
    }

    public void setSandbox(boolean isSandboxMode) {
        belbelix.setSandbox(isSandboxMode);
    }

    protected String getPlacementName() {
        return placementName;
    }

    /**
     * Clear the image, impression and video managers and drop the listener.
     */
    public void clear() {

        // The placement pool is left untouched, so pooled ads remain available to other
        // controllers.
        imageManager.clear();
        impressionManager.clear();
        videoManager.clear();
        _listener = null;
    }

    /**
     * Load a single preloaded ad.
     */
    /*package*/ void loadAd(){loadAd(1, true);}

    /**
     * Load ads for this placement, serving them from the pool when it holds enough ads.
     */
    /*package*/ void loadAd(int slot, boolean preloading) {

        // getPoolAds prunes expired ads first, so only unexpired ads are counted.
        final List<BaseModel> containedAds = getPoolAds();
        // The comparison is strict. For example, with bufferMin 2, three pooled ads are served
        // from the pool, but exactly two start a network request. The slot count is ignored on
        // this path, and the whole pool is handed to onLoadAdDone.
        if (containedAds.size() > DynamicConfiguration.getIntFallbackToDefault(this.placementName, DynamicConfiguration.Settings.bufferMin)) {
            // Return from pool
            onLoadAdDone(preloading, containedAds);
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|LoadAds but pool isn't empty", null, "placement", placementName);
            return;
        }

        try {

            // A new request starts from IDLE or after a FAIL, so calls made while a load is in
            // flight start no second request and a failed load does not block later ones.
            if (this.status != Status.LOADING) {

                // A slot count below 1 returns silently, without changing status or notifying the
                // listener.
                if (slot < 1) {
                    return;
                }

                // The request is built before status changes. If building it throws, the catch
                // below sets FAIL, and status never becomes LOADING.
                AdLoadTask currentLoadTask = new AdLoadTask(
                        belbelix.getApiKey(),
                        new BaseAdRequest(placementName, slot, preloading, belbelix.getDeviceInfo()),
                        this,
                        weakActivity.get()
                );
                // Status is set before the task starts, so a second call that arrives before the
                // callback sees LOADING and does nothing.
                this.status = Status.LOADING;

                // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a shared
                // serial executor. Belbelix.Executor lets loads run in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //parallel processing from version 3.0 or greater
                    currentLoadTask.executeOnExecutor(Belbelix.Executor);
                } else {//serial
                    currentLoadTask.execute();
                }
            }
        } catch (Exception e) {
            // This covers failures in building or starting the task. The listener is not notified
            // on this path.
            this.status = Status.FAIL;
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not load Ad for placement", e, "placement", placementName);
        }
    }

    @Override
    final public void onLoadAdSuccess(BaseAdRequest request, BaseAdResponse response) {

        // Status is reset first, so an empty response routed to onLoadAdFail below leaves status
        // IDLE rather than FAIL.
        this.status = Status.IDLE;

        if ((response == null) || (response.getJSONSlots() == null) || (response.getJSONSlots().length() == 0)) {
            // This calls onLoadAdFail directly rather than onLoadAdFailure, so the listener hears
            // an error while status stays IDLE.
            onLoadAdFail(request, AdError.GENERIC, new Exception("Null Response OR Response without a slot"));
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Load ads list is empty", null, "placement", placementName);
            return;
        }

        final List<BaseModel> containedAds = new ArrayList<>();

        int jsonSlotsLength = response.getJSONSlots().length();
        for(int i=0; i<jsonSlotsLength; i++){

            // Every model from this response is tagged with the same request id.
            BaseModel currentModel = new BaseModel(response.getJSONSlots().optJSONObject(i), response.getRequestId());
            if (currentModel.isValid()) {
                containedAds.add(currentModel);
                // When preloadVast is enabled, each valid model's video is fetched ahead of time
                // with no view callback.
                if (DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.preloadVast)) {
                    videoManager.requestVideo(currentModel, null, getListener());
                }
            } else {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "AdModel is not valid", null, "id", currentModel.getId(), "placement", placementName);
            }
        }

        //add the new ads to the placement pool
        currentPlacementPool.addAll(containedAds);
        // Only the newly parsed models are passed here, unlike the pool path, which passes the
        // whole pool. If every slot was invalid, the list is empty, yet a non-preloading request
        // still reaches displayAd.
        onLoadAdDone(request.preloading, containedAds);

        return;
    }

    @Override
    final public void onLoadAdFailure(BaseAdRequest request, AdError adError, Exception e) {
        // FAIL lets the next loadAd call start a fresh request.
        this.status = Status.FAIL;
        this.onLoadAdFail(request, adError, e);
    }

    /*package*/ void onLoadAdDone(boolean requestPreloaded, List<BaseModel> models) {
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|onLoadAdDone", null, "placement", placementName);
        // Preloading requests only fill the pool. Other requests go on to display.
        if (!requestPreloaded) {
            displayAd();
        }
    }

    /*package*/ void onLoadAdFail(BaseAdRequest baseRequest, AdError adError, Exception e) {

        // A null adError skips logging, but the listener still receives the null.
        if (adError != null) {
            String baseRequestString;
            try {
                // The request is serialized only for the log. Any failure, including a null
                // request, falls back to an empty string.
                baseRequestString = baseRequest.getJsonObject().toString();
            } catch (Exception e1) {
                baseRequestString = "";
            }
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "onLoadAdFail " + (e != null ? e.getMessage() : ""), e, "request", baseRequestString, "adError", adError.toString(), "placement", placementName);
        }
        final T listener = getListener();
        if (listener != null) {
            listener.onAdError(adError);
        }
    }

    /*package*/ boolean displayAd() {

        // This logs the funnel step and always reports success.
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|displayAd", null, "placement", placementName);

        return true;
    }

    public void loadMedia(BaseModel model, ImageView imageView, VideoView videoView) {
        // A null model is logged and nothing is bound.
        if (model == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Invalid BaseModel", null, "placement", placementName);
            return;
        }
        bindModelToMediaViews(model, imageView, videoView, null);
    }

    /*package*/ void bindModelToMediaViews(@NonNull final BaseModel baseModelOfAd, ImageView imageView, final VideoView videoView, View videoOnly) {
        // For VAST ads without a VideoView, the image is shown if an ImageView exists. Otherwise
        // nothing is shown. The early return also skips the videoOnly update at the end.
        if (baseModelOfAd.hasVastTag()) {
            if (videoView == null) {
                if (imageView != null) {
                    //bind image
                    fallbackToImage(imageView, baseModelOfAd.getImage().getUrl());
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "VideoModel without VideoView", null, "id", baseModelOfAd.getId(), "placement", placementName);
                }
                return;
            }
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            // The video is fetched asynchronously. On success it plays in the given VideoView. On
            // failure the VideoView is hidden and the ad's image is loaded instead.
            videoManager.requestVideo(baseModelOfAd, new VastParseAndVideoDownloadTask.Listener() {
                @Override
                public void onSuccess(BaseModel adModel) {
                    VideoModel vm = adModel.getVideo();
                    // A new listener is attached for each successful load, tying video events back
                    // to this controller.
                    videoView.setListener(new BelbelixVideoListener(weakActivity.get(), BaseController.this));
                    videoView.playVideo(vm);
                }

                @Override
                public void onFailure(VastParseAndVideoDownloadTask.Exception exception) {
                    if (videoView != null) {
                        videoView.setVisibility(View.GONE);
                    }
                    //Fallback to Image when the video could not be loaded
                    fallbackToImage(imageView, baseModelOfAd.getImage().getUrl());
                    // This uses the model carried by the exception, which may differ from the
                    // model that was bound.
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to load Video, fallback to Image ", exception, "ad", exception.getModel().getId(), "placement", placementName);
                }
            }, getListener());
        } else {
            //no VAST tag: use the image
            if (!baseModelOfAd.getImage().isValid()) {
                // This returns before the videoOnly update, so that view keeps its previous
                // visibility.
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "No valid media Asset", null, "id", baseModelOfAd.getId(), "placement", placementName);
                return;
            }
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
            fallbackToImage(imageView, baseModelOfAd.getImage().getUrl());
        }
        // This point is reached only when media was bound. The videoOnly view is shown for VAST
        // ads and hidden otherwise.
        if (videoOnly != null) {
            videoOnly.setVisibility(baseModelOfAd.hasVastTag() ? View.VISIBLE : View.GONE);
        }
    }

    /*package*/ void fallbackToImage(ImageView imageView, String url) {
        // Without an ImageView there is nothing to show, so the URL is not loaded.
        if (imageView == null) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageManager.loadImageInto(url, imageView);
    }

    /*package*/ void bindAdModel2AdView (View containerView, BaseModel model) {

        // For non-mediated ads, the layout tree must contain an AdChoicesView. Otherwise this
        // throws to the caller, outside the try below.
        if (!belbelix.isMediated() && !adChoicesExistsInLayout(containerView)) {
            throw new RuntimeException("Ad layout must contains an AdChoicesView. Please check Belbelix Docs : https://www.belbelix.com/docs");
        }
        try {
            // Visibility thresholds are read fresh from DynamicConfiguration at bind time.
            // Failures to observe are logged, not thrown.
            impressionManager.observeView(this, model, containerView, this.createVisibilityConditions());
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|bindAdModel2AdView", null, "id", model.getId(), "placement", placementName);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.ERROR, "Fail to observe View", e, "id", model.getId(), "placement", placementName);
        }
    }

    void impressionRegistered(View view, BaseModel model) {

        BelbelixLogger.addAdInfo(model != null ? model.getId() : null);

        // This removes every pooled entry whose id matches, so duplicates are removed too.
        // TextUtils.equals also treats two null ids as equal.
        ListIterator<BaseModel> iterator = currentPlacementPool.listIterator();
        while (iterator.hasNext()) {
            BaseModel baseModel = iterator.next();
            // Safely delete this BaseModel from the placement pool
            if (TextUtils.equals(baseModel.getId(), model.getId())) {
                iterator.remove();
            }
        }

        final T listener = getListener();
        if (listener != null) {
            listener.onAdImpression();
        }
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|onImpressionRegistered", null, "id", model.getId(), "placement", placementName);

        return;
    }

    /**
     * Register a click on a specified view. Pass the same ad model and ad view that were provided in the {@code bindAdView()} call.
     * Important: The {@code adModel} must contain a {@code destination_url}  and the {@code adView} may not be null.
     *
     * @param adModel  the ad model provided in {@code bindAdView()}
     * @param adView   the view provided in {@code bindAdView()}. It may not be null and it must fulfill visibility constraints
     */
    boolean handleClickOnAdView(BaseModel adModel, View adView) {

        BelbelixLogger.addAdInfo(adModel != null ? adModel.getId() : null);
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|handleClickOnAdView", null, "placement", placementName);

        // The checks run in order: null model, then missing or not-visible view, then empty
        // destination, then a reclaimed activity. Each one returns false without redirecting.
        if (adModel == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not click empty model", null, "placement", placementName);
            return false;
        }

        // Visibility comes from ImpressionManager's tracking of this model, not from measuring the
        // view now.
        if ((adView == null) || !impressionManager.isModelConsideredVisible(adModel)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Could not perform click on view that doesn't fulfil the visibility conditions", null,
                    "visibilityCondition", adView == null ? "null" : createVisibilityConditions().toString(),
                    "model", adModel.getId(), "placement", placementName);
            return false;
        }

        String redirectUrl = adModel.getDestinationUrl();
        if (TextUtils.isEmpty(redirectUrl)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not redirect to URL because: URL is empty", null, "placement", placementName);
            return false;
        }

        if ((null == weakActivity) || (null == weakActivity.get())) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not redirect to URL because Activity is not available", null, "placement", placementName);
            return false;
        }

        // The result is whatever Utils.redirectUser reports. The click URLs and trackers are
        // passed along with the destination.
        return Utils.redirectUser(weakActivity.get(),
                redirectUrl, adModel.getClickUrls(), adModel.getTrackers(), getListener());
    }

    /*package*/ void loadFullscreenVideo(VideoModel videoModel) {

        if (videoModel == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Open fullscreen without model", null, "placement", placementName);
            return;
        }

        final Activity activity = weakActivity.get();
        if (activity != null) {
            // If the activity has been reclaimed, nothing happens and nothing is logged.
            activity.startActivity(new Intent(activity, VideoActivity.class).putExtra("VideoModel", videoModel));
        }
    }

    /**
     * Bind the Ad choices view to the specified {@code AdChoices} model.
     *
     * @param adChoicesView the selected view that will represent the Ad Choices
     * @param adChoices     the selected Ad choices model
     */
    public void bindAdChoice(com.belbelix.androidsdk.ui.AdChoicesView adChoicesView, AdChoices adChoices) {
        // The controller is passed so the view can call back into loadAdChoiceUrl.
        adChoicesView.setAdChoices(adChoices, this);
    }

    public void loadAdChoiceUrl(String url) {

        try {
            // Any exception is caught and logged, including one from a null url or a reclaimed
            // activity.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            weakActivity.get().startActivity(i);
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Redirect to AdChoice Url", null, url);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Fail to open AdChoice redirection url");
        }
    }

    /*package*/
    VisibilityConditions createVisibilityConditions() {
        // The percentage and minimum time are looked up per placement on every call, so
        // configuration updates apply to later binds.
        return new VisibilityConditions(
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityPercentage),
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityMinTime)
        );
    }

    /**
     * Set {@code BaseListener} in order to be notified for any public action of the SDK.
     */
    public void setListener(T listener) {
        _listener = listener;
    }

    protected T getListener() {
        return _listener;
    }

    void connectExtraFieldsToView(View adView, HashMap<String, Integer> extraFieldMap, List<ExtraFieldModel> extraFieldModelList) {

        // Without a view, a field map or a field list, nothing is bound.
        if ((adView == null) || (extraFieldModelList == null) || (extraFieldMap == null)) {
            return;
        }

        for (ExtraFieldModel extraFieldModel : extraFieldModelList) {
            try {
                // A field id missing from the map yields a null Integer. Unboxing it throws, the
                // catch below absorbs it, and that field is skipped.
                View fieldView = adView.findViewById(extraFieldMap.get(extraFieldModel.getId()));

                if (fieldView == null) {
                    continue;
                }

                // Fields of other types, and views of the wrong class, are left untouched.
                switch (extraFieldModel.getType()) {
                    case TEXT:
                        if (fieldView instanceof TextView) {
                            ((TextView) fieldView).setText(extraFieldModel.getValue());
                        }
                        break;
                    case IMAGE:
                        if (fieldView instanceof ImageView) {
                            imageManager.loadImageInto(extraFieldModel.getValue(), (ImageView) fieldView);
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Expired ads are pruned in place from the shared list. The live list is then returned, not a
     * copy.
     */
    protected List<BaseModel> getPoolAds() {

        //remove expired ads while iterating
        ListIterator<BaseModel> iterator = currentPlacementPool.listIterator();
        while (iterator.hasNext()) {
            BaseModel model = iterator.next();
            // Expiry is judged per placement, using the placement name.
            if (model.hasExpired(placementName)) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Ad has expired", null, "id", model.getId(), "placement", placementName);
                iterator.remove();
            }
        }
        return currentPlacementPool;
    }

    /**
     * Depth-first search through the view tree. It stops at the first AdChoicesView found.
     */
    boolean adChoicesExistsInLayout(View view) {

        // Check if passed view is the actual AdChoicesView
        if (view instanceof com.belbelix.androidsdk.ui.AdChoicesView) {
            return true;
        }
        // Check if this view has children and call recursively
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childrenCount = vg.getChildCount();
            for (int index = 0; index < childrenCount; index++) {
                if (adChoicesExistsInLayout(vg.getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.belbelix.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;

/**
 * The native ads implementation for instream type of ads
 */
public class BelbelixInstreamController extends BaseController<BelbelixInstreamListener> {

    /**
     * When the nativeAdPool holds this many ads or fewer, new ads are requested from the server
     *
     * @see com.belbelix.androidsdk.DynamicConfiguration.Settings
     */
    int minBufferSize;

    /**
     * Define the size of the nativeAdPool property
     *
     * @see com.belbelix.androidsdk.DynamicConfiguration.Settings
     */
    int maxBufferSize;

    /**
     * Position of the first ad and repeat cycle of the ads in the list
     */
    int nativeAdStart;
    /**
     * This holds one more than the cycle given to setRepeatFrequency, or -1 for a single ad. For
     * example, cycle 4 is stored as 5: one ad, then 4 items.
     */
    int nativeAdRepeat;

    /**
     * Value to decrease the numbers of slot per every load
     */
    int decreaseSlots;

    /**
     * Use to modify number of ads that could be load
     */
    int slotsToRequest;

    /**
     * Flag to just once fetch the dynamic configuration of the placement
     */
    boolean isFirstAdsRequested = false;

    /**
     * map to hold native ads as models, keyed by their position in the list
     */
    TreeMap<Integer, BaseModel> nativeAdMap = new TreeMap<Integer, BaseModel>();

    /**
     * queue to fetch ad models
     */
    Queue<BaseModel> nativeAdPool = new LinkedList<BaseModel>();
    CommonAdapter commonAdapter;

    InstreamView instreamView = null;

    /**
     * Created during class initialisation, so it binds to the Looper of the thread that first
     * loads this class. That thread must have a Looper.
     */
    static Handler handler = new Handler();

    /**
     * Constructor
     */
    public BelbelixInstreamController(Activity context, String key, String placementName, CommonAdapter adapter) {

        super(context, key, placementName);
        commonAdapter = adapter;
        // These defaults hold until lockDefaultValues overrides them with placement values on the
        // first request.
        maxBufferSize = slotsToRequest = DynamicConfiguration.getDefaultInt(DynamicConfiguration.Settings.MAX_BUFFER);
        minBufferSize = DynamicConfiguration.getDefaultInt(DynamicConfiguration.Settings.MIN_BUFFER);
        decreaseSlots = DynamicConfiguration.getDefaultInt(DynamicConfiguration.Settings.DECREASE);
        nativeAdStart = DynamicConfiguration.getDefaultInt(DynamicConfiguration.Settings.FIRST);
        nativeAdRepeat = DynamicConfiguration.getDefaultInt(DynamicConfiguration.Settings.FREQUENCY);
        isFirstAdsRequested = false;
    }

    public void setStartPosition(int adStartPos) {
        // Once ads have been requested, the layout is fixed, so a late change throws instead of
        // moving existing ads.
        if (isFirstAdsRequested) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Failed to set starting position: set value before load ads");
            throw new IllegalStateException("Failed to set starting position: set value before load ads");
        } else if (adStartPos >= 0) {
            nativeAdStart = adStartPos;
        } else {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Failed to set starting position: value was negative. The default value " + nativeAdStart + " was used instead");
        }
    }

    public void setRepeatFrequency(int adRepeatFrequency) {
        if (isFirstAdsRequested) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Failed to set frequency: set value before load ads");
            throw new IllegalStateException("Failed to set frequency: set value before load ads");
        } else if (adRepeatFrequency < 0) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Failed to set frequency: value was negative. The default value " + nativeAdRepeat + " was used instead");
        } else {
            // 0 becomes -1 (one ad only). n becomes n+1, so the modulo step in
            // isValidAdSlotAndAdded counts the ad row itself. For example, start 2 and cycle 3
            // give ads at 2, 6, 10.
            if (adRepeatFrequency == 0)
                this.nativeAdRepeat = -1;
            else
                this.nativeAdRepeat = adRepeatFrequency + 1;
        }
    }

    /**
     * This method could be invoke only one time at the start of nativeAdController actions and requestAds has been called
     * Fetches the dynamic configuration for the placement name. Overwrite the properties objects with the fetched values if they are not negative.
     */
    void lockDefaultValues() {
        //get the max buffer size of preloaded ads of the placement and overwrite the default
        int isVal = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.MAX_BUFFER);
        // A negative placement value means unset and keeps the default. The decrease needs a value
        // above 0 and the frequency a value above 1.
        if (isVal >= 0) {
            maxBufferSize = isVal;
            //also set request and response load size for the first call
            slotsToRequest = isVal;
        }
        //get the minimum buffer size of preloaded ads of the placement and overwrite the default
        isVal = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.MIN_BUFFER);
        if (isVal >= 0)
            minBufferSize = isVal;

        //get the decrease factor
        isVal = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.DECREASE);
        if (isVal > 0) {
            decreaseSlots = isVal;
        }
        //get the first native ad's position of the placement and overwrite the default
        isVal = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.FIRST);
        // This runs before isFirstAdsRequested is set to true; otherwise setStartPosition would
        // throw.
        if (isVal >= 0)
            setStartPosition(isVal);

        //get the native ads frequency of the placement and overwrite the default
        isVal = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.FREQUENCY);
        // The placement frequency goes through setRepeatFrequency, so it receives the same +1 as a
        // user value.
        if (isVal > 1)
            setRepeatFrequency(isVal);

        // From here on, setStartPosition and setRepeatFrequency throw.
        isFirstAdsRequested = true;
    }

    void requestAds() {
        // Without a placement name nothing is requested and the defaults are not locked.
        if (TextUtils.isEmpty(placementName)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "The placement key is missing.");
            return;
        }
        if (!isFirstAdsRequested) { //the first time use properties from dynamic configuration
            lockDefaultValues();
        }

        // After a failed load, slotsToRequest is -1 and is passed on as it is.
        loadAd(slotsToRequest, true);
    }

    /**
     * The implementation of this callback in InstreamController allocates an appropriate layout at the first time,
     * fills the ad pool with the loaded ads and notifies the adapter.
     * Reduces the amount of slots to be requested on the next load and calls the onAdLoaded callback.
     *
     * @param request
     * @param response
     * @see com.belbelix.androidsdk.BaseController#onLoadAdDone(BaseAdRequest, BaseAdResponse)
     * @see InstreamDynamicView
     */
    @Override
    void onLoadAdDone(BaseAdRequest request, BaseAdResponse response) {
        super.onLoadAdDone(request, response);
        if (instreamView == null) {
            // The view is built on the first successful load from the layout cached for this
            // placement and orientation, unless setLayout already supplied one.
            instreamView = new InstreamDynamicView(this, DynamicLayoutManager.getLayoutForPlacement(placementName, request.deviceInfo.orientation));
        }
        //fill the ad pool with the ads models of the response
        for (int i = 0, l = response.getJSONSlots().length(); i < l; i++) {
            BaseModel current = new BaseModel(response.getJSONSlots().optJSONObject(i));
            if (current.isValid()) {
                nativeAdPool.add(current);
            }
        }
        //populates existing native ads slot with ads if was it possible
        updateVisibleAds();

        // Each load asks for fewer slots, never fewer than 1. For example, max 10 with decrease 3
        // gives 10, 7, 4, 1, 1.
        slotsToRequest = Math.max(slotsToRequest - decreaseSlots, 1);
        if (listener != null)
            listener.onAdLoaded();
    }

    /**
     * Override method of super class.
     * Sets slotsToRequest = -1 after a failed load
     */
    @Override
    void onLoadAdFail(BaseAdRequest request, AdError error, Exception ex) {
        super.onLoadAdFail(request, error, ex);
        // The next request passes -1 slots. After a success, the decrease brings the value back to
        // the floor of 1.
        slotsToRequest = -1;
    }

    @Override
    public VisibilityConditions createVisibilityConditions() {
        // The defaults are 50 percent and -1 minimum time when the placement has no value.
        return new VisibilityConditions(
                DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.VISIBILITY_PERCENTAGE, 50),
                DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.VISIBILITY_MIN_TIME, -1)
        );
    }

    /**
     * If nativeAdPool has ads then polls an ad model from queue and puts it into the map, keyed by position.
     * Calls updateVisibleAds() method to notify the observers that the list of ads has been changed
     * When nativeAdPool's size is at most minBufferSize, new ads are requested
     *
     * @param position
     */
    void moveAdFromPoolToList(int position) {
        // More ads are requested whenever the pool is at or below minBufferSize, even when no ad
        // was moved. So every ad-slot lookup on a low pool calls requestAds.
        if (!nativeAdPool.isEmpty()) {
            BaseModel model = nativeAdPool.poll();
            nativeAdMap.put(position, model);
            updateVisibleAds();
        }
        if (nativeAdPool.size() <= minBufferSize) {
            requestAds();
        }
    }

    /**
     * Keeps only the ads placed at positions up to the common adapter's count; clears them all on failure
     */
    public void notifyUserDataSetChanged() {
        try {
            // Keys are positions in the combined list, so each ad kept before the bound moves it
            // one further. For example, a count of 5 with ads at 0, 2, 4, ... keeps the ads at 0
            // to 10, the last one after item 4, and drops later ones.
            int count = commonAdapter.getCommonCount();
            int end = count + 1;
            while (nativeAdMap.subMap(0, end).size() > end - count - 1) {
                end++;
            }
            nativeAdMap = new TreeMap<Integer, BaseModel>(nativeAdMap.subMap(0, end));
        } catch (Exception ignored) {
            nativeAdMap.clear();
        }
    }

    void updateVisibleAds() {
        //call the override function of the CommonAdapter interface to notify for the data changes
        commonAdapter.onCommonAdapterCountNotifyDataSetChanged();
    }

    /**
     * Computes the position in the common adapter for a list position. The normalPosition is equal to the
     * position of the parameter less the number of ads placed before the specific position.
     *
     * @param position in list
     * @return normalPosition
     */
    int normalizePos(int position) {
        // subMap(0, position) excludes the position itself. For example, with ads at 2 and 6,
        // position 7 maps to 7 - 2 = 5.
        if (nativeAdMap.size() == 0)
            return position;
        else if (position < nativeAdStart)
            return position;
        else
            return position - nativeAdMap.subMap(0, position).size();
    }

    /**
     * Determine if the position holds a native ad view and adds an ad from the pool at the position if it is an ad position without one.
     * A position is an ad position when it equals nativeAdStart (repeat -1) or is a multiple of the repeat cycle after nativeAdStart,
     * unless it is the position right after the last item of the list.
     *
     * @param position
     * @return
     * @see BelbelixInstreamController#isAdSlot(int)
     */
    boolean isValidAdSlotAndAdded(int position) {
        boolean validSlot = false;

        if (nativeAdRepeat == -1)
            validSlot = position - nativeAdStart == 0;
        else
            validSlot = position >= nativeAdStart && ((position - nativeAdStart) % nativeAdRepeat) == 0;

        // Example: count 10, start 2, stored repeat 5 gives 8 / 4 + 1 = 3. Position 13, the slot
        // just after the last row, is then rejected.
        int expectedNumberOfItems = (commonAdapter.getCommonCount() - nativeAdStart) / (nativeAdRepeat - 1) + 1;
        if (position == commonAdapter.getCommonCount() + expectedNumberOfItems) validSlot = false;

        if (validSlot) {
            // A type query can fill an empty ad slot from the pool, so asking for a view type
            // changes the ad map.
            if (!nativeAdMap.containsKey(position)) {
                moveAdFromPoolToList(position);
            }
        }

        // A valid slot with no pooled ad is shown as a normal item.
        return validSlot && nativeAdMap.containsKey(position);
    }

    /**
     * Check to nativeAdMap if there is an ad view to added in the list
     *
     * @param position
     * @return
     */
    boolean isAdSlot(int position) {
        return nativeAdMap.containsKey(position);
    }

    /**
     * Calls the clear method of the super class BaseController,
     * clears the TreeMap and the Queue objects, call the instream view's clear method
     *
     * @see BaseController#clear()
     */
    @Override
    public void clear() {
        super.clear();
        if (nativeAdMap != null) nativeAdMap.clear();
        if (nativeAdPool != null) nativeAdPool.clear();
        if (instreamView != null) instreamView.clear();

    }

    /**
     * Binds the ad view at the position with its ad model.
     *
     * @param view
     * @param position
     */
    public void onBindViewWithModel(View view, int position) {
        if (isAdSlot(position)) {
            BaseModel model = nativeAdMap.get(position);
            instreamView.onBindView(view, model);
            bindAdModel2AdView(view, model);
        }

    }

    /**
     * return the total number of the aggregated native ad slot and the commonAdapter count.
     *
     * @return
     */
    public int getCount() {
        // Only ads already placed are counted, not slots that are still empty.
        return commonAdapter.getCommonCount() + nativeAdMap.size();
    }

    /**
     * return stable id for the position, and -1 for the native ad view
     *
     * @param position
     * @return
     */
    public long getItemId(int position) {
        // Ad rows report id -1 rather than a user adapter id.
        if (isAdSlot(position))
            return -1;
        return commonAdapter.getCommonItemId(normalizePos(position));
    }

    /**
     * return the view type used for native ad slots.
     *
     * @return
     */
    public int adItemViewType() {
        return commonAdapter.getAdItemViewType();
    }

    /**
     * return the view type for a position. if it is a native ad slot it will return native ad view type
     *
     * @param position
     * @return
     */
    public int getItemViewType(int position) {
        if (isValidAdSlotAndAdded(position))
            return adItemViewType();
        return commonAdapter.getCommonItemViewType(normalizePos(position));
    }

    /**
     * XML layout with static resource IDs defined by the developer for the user to customize the appearance of the native video ad.
     * Method setStartPosition and setFrequency are using to declare the frequency and starting position of the native video ads.
     * When one of the description ID properties is omitted or passed by the developer as Null, a negative number should be configured in its place
     * The XML layout to be inflated must have rectangular - shaped for best results
     *
     * @param layoutId       The ID of the resource defining the layout (xml) to be used as native video ad's template. The structure of the layout provide the whereabouts of the native video ad on the list.
     * @param parentId       The id of the layout xml, which defines the container view for the native video ad container.
     * @param titleId        The id of the title textView of the ad container layout.
     * @param descriptionId  The id of the textView for long description of the ad.
     * @param iconId         The id of the icon imageView of the ad container layout
     * @param imageId        The id of the imageView of the ad container layout
     * @param actionId       The id of the clickable action button of ad container layout
     * @see BelbelixInstream#setFrequency(int, int)
     */
    @Deprecated
    public void setLayout(int layoutId, int parentId, int titleId, int descriptionId, int iconId, int imageId, int actionId) {
        // This replaces any current view. onLoadAdDone keeps it, because it only builds a view
        // when none exists.
        instreamView = new InstreamXMLView(this, layoutId, parentId, titleId, descriptionId, iconId, imageId, actionId);
    }
}

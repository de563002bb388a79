/*
 * Interleaves ads into a host BaseAdapter's list and serves as the adapter the list sees: counts,
 * items, ids, view types and views combine the host adapter with the ads placed so far. Ads
 * fetched from the server wait in a pool. The first time the list asks for the view type of a slot
 * position, one pooled ad moves into a position-keyed map, and a pool holding one ad or fewer
 * starts another fetch. Positions without an ad are shifted back by the number of ads placed
 * before them, then passed to the host adapter. Loaded assets cause visible ad rows to be rebound
 * and a debounced notifyDataSetChanged.
 */
package com.belbelix.androidsdk.instream;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.BelbelixController;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ControllerStatus;
import com.belbelix.androidsdk.common.HttpClientFactory;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.common.managers.ImpressionManager;
import com.belbelix.androidsdk.common.util.VisibilityConditions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class InstreamController extends BelbelixController {

    /**
     * A pool at or below MIN_BUFFER_SIZE triggers a refill. MAX_BUFFER_SIZE is passed to each load
     * task.
     */
    private final int MAX_BUFFER_SIZE = 4, MIN_BUFFER_SIZE = 1;
    protected BelbelixInstreamListener mEventListener = null;
    protected ControllerStatus status = ControllerStatus.IDLE;
    /**
     * Maps list position to placed ad. Because a TreeMap keeps its keys sorted, subMap can count
     * the ads placed before a position.
     */
    protected TreeMap<Integer, InstreamModel> nativeAdMap;
    /**
     * Ads fetched but not yet placed, consumed in arrival order.
     */
    protected Queue<InstreamModel> nativeAdPool;
    protected int nativeAdStart = 1;
    /**
     * Holds the stride including the ad itself, i.e. frequency + 1; -1 means a single ad at
     * nativeAdStart.
     */
    protected int nativeAdRepeat = 5;
    /**
     * Static, so one Handler is shared by all controllers.
     */
    static Handler handler = new Handler();
    /**
     * Captured from the first getView call and used to find the visible rows.
     */
    private ViewGroup mParentAbsListView;
    private BaseAdapter mUserAdapter = null;
    private String mPlacementName = null;
    private InstreamView mInstreamViewLinker = null;

    /**
     * The collections are created before validation, and any null argument aborts construction
     * with an Exception.
     */
    public InstreamController(BaseAdapter baseAdapter, BelbelixInstream avoAdapter, InstreamView viewLinker) throws Exception {
        nativeAdMap = new TreeMap<>();
        nativeAdPool = new LinkedList<>();

        if (baseAdapter == null) {
            throw new Exception("Please set a valid BaseAdapter");
        }

        if (avoAdapter == null) {
            throw new Exception("Please set a valid In-Stream Adapter");
        }

        if (viewLinker == null) {
            throw new Exception("Belbelix In-Stream View could not be created");
        }

        mUserAdapter = baseAdapter;
        setInstreamView(viewLinker);
    }

    public void setAdListener(BelbelixInstreamListener eventListener) {
        this.mEventListener = eventListener;
    }

    @Override
    public void sendToAdListener(AdListenerEvents ev, String errorMessage, Exception e) {
        if (ev == null
                && errorMessage.isEmpty()
                && e == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Failed to propagate event to BelbelixInstreamListener");
            return;
        }

        if (this.mEventListener == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Please set an BelbelixInstreamListener to receive event details.");
            return;
        }

        // Events without a case here, such as onAdImpression and onAdClick, reach the default
        // branch and are dropped.
        try {
            switch (ev) {
                case userWillLeaveApp:
                    mEventListener.userWillLeaveApp();
                    break;
                case adDidLoad:
                    mEventListener.adDidLoad();
                    break;
                case adDidNotLoad:
                    if (errorMessage != null) {
                        mEventListener.adDidNotLoad(errorMessage);
                    }
                    break;
                case adDidFailToLoad:
                    if (e != null) {
                        mEventListener.adDidFailToLoad(e);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN,
                    "Could not send event [" + ev.toString() + "] to BelbelixInstreamListener" + ": " + ex.toString());
        }
    }

    @Override
    public void adHasLoaded() {
        updateVisibleAds();

        // Removing the pending runnable first collapses several asset loads within 250 ms into one
        // notifyDataSetChanged.
        handler.removeCallbacks(notify);
        handler.postDelayed(notify, 250);
    }

    Runnable notify = new Runnable() {
        @Override
        public void run() {
            mUserAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A valid response with fills adds ads to the pool. A valid response without fills reports
     * adDidNotLoad, and an invalid response reports adDidFailToLoad.
     */
    @Override
    protected void adResponseHasLoaded(AdResponse response) {
        String requestID = response.getRequestID();

        if (response.isValid()) {
            if (response.isFilled()) {
                // Create Back-Up In-Stream Ads and Load Assets
                try {
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Fetched Native In-Stream Ads");

                    // Each slot's "json" object becomes one model. If any slot throws, the
                    // remaining slots are skipped, adDidFailToLoad is sent, and models already
                    // added stay in the pool.
                    for (int i = 0; i < response.getJSONSlots().length(); i++) {
                        InstreamModel newAd = new InstreamModel(
                                response.getJSONSlots().getJSONObject(i).getJSONObject("json"),
                                response.getPlacementDetails(),
                                this,
                                requestID
                        );
                        nativeAdPool.add(newAd);
                    }

                    // Starts loading assets for the ad at the head of the pool, which is the next
                    // one to be placed.
                    loadAssets();
                    mUserAdapter.notifyDataSetChanged();

                    // Proceed to trigger listener event
                    this.sendToAdListener(
                            AdListenerEvents.adDidLoad,
                            null,
                            null
                    );
                } catch (Exception e) {
                    AvocarotLogger.BelbelixLog(
                            AvocarotLogger.Levels.WARN,
                            "Could not fetch Native In-Stream Ads: " + e.toString()
                    );
                    this.sendToAdListener(
                            AdListenerEvents.adDidFailToLoad,
                            null,
                            e
                    );
                }
            } else {
                AvocarotLogger.BelbelixLog(
                        AvocarotLogger.Levels.WARN,
                        "Could not fetch a Native Ad: " + response.getMessage()
                );

                this.sendToAdListener(
                        AdListenerEvents.adDidNotLoad,
                        response.getMessage(),
                        null
                );
            }
        } else {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN,
                    "Could not validate a Native Ad: " + response.getMessage()
            );

            this.sendToAdListener(
                    AdListenerEvents.adDidFailToLoad,
                    null,
                    new Exception(response.getMessage())
            );
        }
    }


    /**
     * The LOADING guard keeps requests from overlapping. The task callbacks set the status to
     * FETCHED on success or IDLE on failure, and only after that is another fetch possible.
     */
    protected void fetchAdsFromServer() {
        if (this.status == ControllerStatus.LOADING) {
            return;
        }

        try {
            this.status = ControllerStatus.LOADING;

            final AdLoadTask currentLoadTask = new AdLoadTask(
                    true,
                    MAX_BUFFER_SIZE,
                    HttpClientFactory.create(),
                    new AdLoadTask.AdLoadTaskListener() {
                        @Override
                        public void onSuccess(AdResponse response) {
                            InstreamController.this.status = ControllerStatus.FETCHED;
                            InstreamController.this.adResponseHasLoaded(response);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            InstreamController.this.status = ControllerStatus.IDLE;
                            InstreamController.this.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, e);
                        }
                    }
            );

            currentLoadTask.execute(mPlacementName);

        } catch (Exception e) {
            // If building or starting the task throws, the error is reported with these tags and
            // logged, and the listener is not notified.
            Map<String, String> tags = new HashMap<>();
            tags.put("Caller", "In-Stream Helper");
            tags.put("Placement", mPlacementName);
            tags.put("Message", e.toString());
            AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_LOAD_AD.toString(), tags);
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not load Ad for placement: " + e.toString());
        }
    }

    /**
     * Clears placed and pooled ads, so every position maps straight to the host adapter until new
     * ads arrive.
     */
    public void requestAdsFromServer(String placementName) {
        mPlacementName = placementName;

        // Reset Local Pool and List
        nativeAdMap.clear();
        nativeAdPool.clear();
        // The count shrank, so the list is told before it asks again.
        mUserAdapter.notifyDataSetChanged();

        // Fetch them on server
        fetchAdsFromServer();

    }

    /**
     * Zero is allowed, so an ad can appear as the first row.
     */
    public void setStartPosition(int startPosition) {
        if (startPosition >= 0) {
            nativeAdStart = startPosition;
        } else {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR,
                    "Failed to set starting position: value was negative. The default value " + nativeAdStart + " was used instead");
        }
    }

    /**
     * Example: frequency 4 gives a stride of 5, so with start 1 ads appear at 1, 6, 11 and so on.
     * Frequency 0 means only one ad, at the start position.
     */
    public void setRepeatFrequency(int frequency) {
        if (frequency < 0) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR,
                    "Failed to set frequency: value was negative. The default value " + nativeAdRepeat + " was used instead");
        } else if (frequency == 0) {
            nativeAdRepeat = -1;
        } else {
            nativeAdRepeat = frequency + 1;
        }
    }

    /**
     * Example: ads at 1 and 6 and position 7. subMap(0, 7) holds both, because its upper bound is
     * exclusive, so host position 5 is returned.
     */
    private int normalizePos(int position) {
        if (nativeAdMap.size() == 0)
            return position;

        if (position < nativeAdStart)
            return position;

        return position - nativeAdMap.subMap(0, position).size();
    }

    /**
     * With an empty pool nothing is placed, but a refill is still requested. The fetch guard keeps
     * repeated calls from stacking requests.
     */
    private void moveAdFromPoolToList(int position) {
        if (!nativeAdPool.isEmpty()) {
            InstreamModel model = nativeAdPool.poll();
            nativeAdMap.put(position, model);

            // Runs after poll, so it preloads assets for the new head of the pool rather than for
            // the ad just placed.
            loadAssets();

            mUserAdapter.notifyDataSetChanged();
        }
        if (nativeAdPool.size() <= MIN_BUFFER_SIZE) {
            fetchAdsFromServer();
        }
    }

    /**
     * This check has a side effect: for a slot position with no ad yet, it places one from the
     * pool. It returns true only if an ad now occupies the slot.
     */
    public boolean isValidAdSlotAndAdded(int position) {
        boolean possiblePosition = false;

        if (nativeAdRepeat == -1) {
            possiblePosition = (position - nativeAdStart) == 0;
        } else {
            possiblePosition = position >= nativeAdStart && ((position - nativeAdStart) % nativeAdRepeat == 0);
        }

        // Prevent insertion of ad to last position
        int maxAdsToLoad = ((mUserAdapter.getCount() - nativeAdStart) / (nativeAdRepeat - 1)) + 1;
        // Example: 20 host rows, start 1, stride 5 gives (19 / 4) + 1 = 5, so position 25 gets no
        // ad. Stride -1 gives a divisor of -2, and the setter never produces a stride that would
        // make the divisor zero.
        if (position == mUserAdapter.getCount() + maxAdsToLoad)
            possiblePosition = false;

        if (possiblePosition && !nativeAdMap.containsKey(position)) {
            moveAdFromPoolToList(position);
        }
        return (possiblePosition && nativeAdMap.containsKey(position));
    }

    private boolean isAdSlot(int position) {
        return nativeAdMap.containsKey(position);
    }

    /**
     * Positions without a placed ad get an empty placeholder View.
     */
    public View getViewNativeAd(int position, View convertView, ViewGroup parent) {
        InstreamModel adv = nativeAdMap.get(position);

        if (adv == null) {
            return new View(parent.getContext());
        }

        View v = getInstreamView().createOrUpdateAdView(convertView, parent, adv);

        try {
            // Each rebind re-registers the view and asks for impression tracking at 50%
            // visibility.
            adv.registerView(v);
            ImpressionManager.observeView(adv, this, new VisibilityConditions(50));
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR,
                    "Could not add View in Impression Manager: " + e.toString());
        }

        return v;
    }

    /**
     * Needs getView to have run once so the parent list is known; before that no ad row is on
     * screen and nothing is rebound. The result of getView is not used, so the rebind relies on
     * the adapter updating the existing child view in place.
     */
    private void updateVisibleAds() {
        // Also false while getView has not yet run and the parent is still null.
        if (!(mParentAbsListView instanceof AbsListView)) {
            return;
        }
        // Update only visible views for Ads
        AbsListView list = getAbsListView();
        int start = list.getFirstVisiblePosition();

        for (int i = start, j = list.getLastVisiblePosition(); i <= j; i++)
            if (isAdSlot(i)) {
                // Child views are indexed from the first visible row, so position i maps to child
                // i - start.
                View view = list.getChildAt(i - start);
                list.getAdapter().getView(i, view, list);
            }
    }

    protected void loadAssets() {
        InstreamModel model = nativeAdPool.peek();
        if (model == null)
            return;

        // Only assets the ad layout shows are requested. Completion arrives through the model,
        // which eventually calls adHasLoaded.
        if (getInstreamView().layoutDefinesImage()) {
            model.loadImageAsset();
        }

        if (getInstreamView().layoutDefinesIcon()) {
            model.loadIconAsset();
        }
    }

    /**
     * Example: 20 host rows with 3 placed ads gives 23. Ads still in the pool do not count.
     */
    public int getCount() {
        return mUserAdapter.getCount() + nativeAdMap.size();
    }

    public Object getItem(int position) {
        // Ad rows have no host item: they return null here and -1 as their id.
        if (isAdSlot(position))
            return null;

        return mUserAdapter.getItem(normalizePos(position));
    }

    public long getItemId(int position) {
        if (isAdSlot(position))
            return -1;

        return mUserAdapter.getItemId(normalizePos(position));
    }

    /**
     * The extra, last view type is reserved for ad rows, so its index equals the host adapter's
     * own type count.
     */
    public int getViewTypeCount() {
        return mUserAdapter.getViewTypeCount() + 1;
    }

    public int getItemViewType(int position) {
        // Because this calls isValidAdSlotAndAdded, asking for a row's view type is what places
        // ads into the list.
        if (isValidAdSlotAndAdded(position)) {
            return getViewTypeCount() - 1;
        }

        return mUserAdapter.getItemViewType(normalizePos(position));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.mParentAbsListView == null)
            this.mParentAbsListView = parent;

        if (getItemViewType(position) == getViewTypeCount() - 1) {
            return getViewNativeAd(position, convertView, parent);
        }

        return mUserAdapter.getView(normalizePos(position), convertView, parent);
    }

    public AbsListView getAbsListView() {
        if (mParentAbsListView instanceof AbsListView) {
            return (AbsListView) mParentAbsListView;
        }

        throw new RuntimeException("Parent View must be AbsListView");
    }

    public void setInstreamView(InstreamView inst) {
        mInstreamViewLinker = inst;
        // Links back so the view helper can reach this controller.
        mInstreamViewLinker.setmController(this);
    }

    private InstreamView getInstreamView() {
        if (mInstreamViewLinker == null) {
            throw new RuntimeException("InstreamView not initialized...");
        }

        return mInstreamViewLinker;
    }

    public String getmPlacementName() {
        return this.mPlacementName;
    }
}

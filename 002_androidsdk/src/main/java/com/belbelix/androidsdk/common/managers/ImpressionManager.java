package com.belbelix.androidsdk.common.managers;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.belbelix.androidsdk.BelbelixController;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdModel;
import com.belbelix.androidsdk.common.HttpClientFactory;
import com.belbelix.androidsdk.common.ImpressionLoadTask;
import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.logging.BelbelixSentryEvent;
import com.belbelix.androidsdk.common.util.VisibilityConditions;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles ad impressions done by Belbelix ads.
 * Works automatically by registering ad impressions whenever a specific controller requires it.
 * The use of this class does not suppose any kind of action; start and stop will be handled automatically.
 */
public class ImpressionManager {

    /**
     * One thread runs the tracker immediately and then 500 ms after each run finishes.
     */
    protected static ScheduledExecutorService scheduledService = Executors.newScheduledThreadPool(1);
    /**
     * compareAndSet makes concurrent start/stop calls schedule or cancel the task only once.
     */
    protected static AtomicBoolean serviceStarted = new AtomicBoolean(false);
    /**
     * Added to from the calling thread and iterated and removed from on the tracker thread, so
     * both hold its lock.
     */
    protected static ArrayList<ImpressionModel> viewBuffer = new ArrayList<ImpressionModel>();
    protected static ScheduledFuture<?> scheduledServiceFuture = null;

    /**
     * Starts tracking of visibility impression conditions if not started
     */
    public static void start() {
        if (serviceStarted.compareAndSet(false, true)) {
            try {
                scheduledServiceFuture = scheduledService.scheduleWithFixedDelay(new VisibilityTracker(), 0, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Could not start Impression Service" + e.toString());
                Map tags = new HashMap();
                tags.put("Caller", "Image Manager");
                tags.put("Message", e.toString());
                AvocarotLogger.BelbelixLogSentry(AvocarotLogger.Levels.ERROR, BelbelixSentryEvent.FAILED_TO_INITIALIZE_MANAGER.toString(), tags);
            }
        }
    }

    /**
     * Stops tracking of visibility impression conditions if not stopped
     */
    public static void stop() {
        if (serviceStarted.compareAndSet(true, false)) {
            if (scheduledServiceFuture != null) {
                // cancel(true) may interrupt a check in progress; a later start schedules a new
                // task on the same executor.
                scheduledServiceFuture.cancel(true);
            }
        }
    }

    /**
     * Monitors a specific AdModel view for specific impression conditions to take in place.
     * When complete, notifies through BelbelixController listener if available.
     *
     * @param model                 The AdModel whose view is required to be observed.
     * @param caller                The BelbelixController which manages said AdModel.
     * @param visibilityConditions  Visibility conditions required to be met.
     * @throws Exception
     */
    public static void observeView(AdModel model, BelbelixController caller, VisibilityConditions visibilityConditions) throws Exception {
        // Models without a view, already tracked, or invalid are ignored.
        // registerViewStartedTracking keeps the same model from being queued twice.
        if (model == null || model.getView() == null || model.isViewTracking() || !model.isValid()) {
            return;
        }

        model.registerViewStartedTracking();
        synchronized (viewBuffer) {
            viewBuffer.add(new ImpressionModel(model, caller, visibilityConditions));
        }

        // Starts on demand; the tracker stops itself once the buffer is empty.
        if (!serviceStarted.get()) start();
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Added Native Ad in Impression Manager queue");
    }

    public static void reset() {
        synchronized (viewBuffer) {
            viewBuffer.clear();
        }
        stop();
    }

    /**
     * Runs to check if any viewBuffer elements meet the requirements for triggering an impression request.
     */
    protected static class VisibilityTracker implements Runnable {

        /**
         * Check if conditions are met for a specific view.
         *
         * @param impressionModel The model whose view conditions need to be checked
         * @return true if conditions were met, otherwise false
         */
        protected static boolean conditionsMetFor(ImpressionModel impressionModel) {
            long timeStamp = impressionModel.getVisibilityConditions().getTimeStamp();
            // -1 means the view has not yet been seen visible enough. After that the condition
            // depends only on elapsed uptime, not on the view staying visible. For example, first
            // seen at 5000 ms with a 1000 ms minimum is met from 6000 ms.
            if (timeStamp != -1 && StrictMath.abs(SystemClock.uptimeMillis() - timeStamp) >= impressionModel.getVisibilityConditions().getMinTimeOnScreen()) {
                return true;
            }

            boolean isVisibleEnough = isVisibleEnough(impressionModel.getModel().getView(), impressionModel.getVisibilityConditions().getMinVisibilityPercentage());

            if (isVisibleEnough) {
                // start counting time
                impressionModel.getVisibilityConditions().setTimeStampAtomic(SystemClock.uptimeMillis());
            }
            return false;
        }

        /**
         * Checks if a view is visible enough on screen
         *
         * @param view      The view whose visibility is to be checked
         * @param minPercent The minimum percentage to be visible
         * @return true if more than visibility percentage is visible, otherwise returns false
         */
        protected static boolean isVisibleEnough(View view, double minPercent) {
            // Invisible or gone views never count.
            if (view == null || view.getVisibility() != View.VISIBLE) return false;

            // check shown percentage on screen
            Rect visibleRect = new Rect();
            view.getGlobalVisibleRect(visibleRect);

            int visibleViewArea = visibleRect.width() * visibleRect.height();
            int totalViewArea = view.getWidth() * view.getHeight();
            // Integer percent, truncated, where 300×200 visible of 300×250 gives 80. A zero-size
            // view counts as 0.
            long percentage = totalViewArea > 0 ? (100 * visibleViewArea / totalViewArea) : 0;

            // The threshold is compared on the 0–100 scale.
            if (percentage >= minPercent) {
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            synchronized (viewBuffer) {
                // It stops when empty; observeView restarts it when a new model arrives.
                if (viewBuffer.isEmpty() && serviceStarted.get()) {
                    stop();
                }

                Iterator<ImpressionModel> iterator = viewBuffer.iterator();
                while (iterator.hasNext()) {
                    ImpressionModel modelWrapper = iterator.next();

                    // process (remove) AdModel if all impressions are tracked
                    if (!modelWrapper.impressionsAreTracking() && modelWrapper.impressionsWereTracked()) {
                        try {
                            // Notify onAdImpression
                            modelWrapper.getCaller().sendToAdListener(AdListenerEvents.onAdImpression,
                                    "Registered Ad impression successfully", null);
                            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Registered Native Ad impression successfully");
                            iterator.remove();

                        } catch (ConcurrentModificationException cme) {
                            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Could not remove View from Impression Manager Queue" + cme.toString());
                        }
                        continue;
                    }
                    // Register AdModel impression tracking
                    if (conditionsMetFor(modelWrapper) && !modelWrapper.impressionsAreTracking()) {
                        // Registered AdModel shown
                        modelWrapper.getModel().registerViewWasShown();

                        // Register Impressions and try to reach them
                        modelWrapper.registerImpression();
                    }
                }
            }
        }
    }

    // Simple struct
    protected static class ImpressionModel {

        /**
         * With <= and the count raised before each request, counts 0, 1 and 2 pass, so a URL gets
         * at most 3 requests.
         */
        private static final int MAX_NUMBER_REQUESTS = 2;
        private VisibilityConditions mConditions;
        private AdModel mModel;
        private BelbelixController mCaller;

        protected HashMap<String, ImpressionTrackerWrapper> impressionTrackers = new HashMap<String, ImpressionTrackerWrapper>();

        ImpressionModel(AdModel model, BelbelixController caller, VisibilityConditions visibilityConditions) {
            mConditions = visibilityConditions;
            mModel = model;
            mCaller = caller;

            // Keys are URLs, so duplicate impression URLs share one tracker and are requested
            // once.
            for (Object url : model.getImpressionUrls()) {
                impressionTrackers.put((String) url, new ImpressionTrackerWrapper(ImpressionStatus.IDLE, 0));
            }
        }

        protected void registerImpression() {

            Iterator<Map.Entry<String, ImpressionTrackerWrapper>> i = impressionTrackers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ImpressionTrackerWrapper> pairs = i.next();
                final String impressionURL = pairs.getKey();
                final ImpressionTrackerWrapper impressionWrapper = pairs.getValue();

                if (impressionWrapper.mRetries <= MAX_NUMBER_REQUESTS) {
                    if (impressionWrapper.mStatus.equals(ImpressionStatus.IDLE)) {
                        // Initialize impression load task
                        ImpressionLoadTask impressionLoadTask = new ImpressionLoadTask(new ImpressionLoadTask.ImpressionLoadTaskListener() {
                            @Override
                            public void onSuccess() {
                                impressionWrapper.mStatus = ImpressionStatus.TRACKED;
                            }

                            @Override
                            public void onFailure() {
                                // Going back to IDLE lets the next tick retry while attempts
                                // remain.
                                impressionWrapper.mStatus = ImpressionStatus.IDLE;
                            }
                        }, HttpClientFactory.create());

                        // Try to ping, re-check later
                        impressionWrapper.mStatus = ImpressionStatus.TRACKING;
                        // Set before execute so the next tick does not start a second request for
                        // the same URL while this one is pending.
                        impressionWrapper.mRetries++;

                        // Initiate AsyncTask
                        impressionLoadTask.execute(impressionURL);
                    }
                } else {
                    // Out of attempts: a failed URL is counted as done so the model can leave the
                    // buffer.
                    if (impressionWrapper.mStatus.equals(ImpressionStatus.IDLE)) {
                        impressionWrapper.mStatus = ImpressionStatus.TRACKED;
                    }
                }
            }
        }

        /**
         * True only when every URL is TRACKED; no URLs gives false.
         */
        protected boolean impressionsWereTracked() {

            if (impressionTrackers.isEmpty()) return false;
            Iterator<Map.Entry<String, ImpressionTrackerWrapper>> i = impressionTrackers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ImpressionTrackerWrapper> pairs = i.next();
                final ImpressionTrackerWrapper impressionWrapper = pairs.getValue();

                if (impressionWrapper.mStatus.equals(ImpressionStatus.IDLE)
                        || impressionWrapper.mStatus.equals(ImpressionStatus.TRACKING)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True while any request is in flight.
         */
        protected boolean impressionsAreTracking() {
            if (impressionTrackers.isEmpty()) return false;
            Iterator<Map.Entry<String, ImpressionTrackerWrapper>> i = impressionTrackers.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, ImpressionTrackerWrapper> pairs = i.next();
                final ImpressionTrackerWrapper impressionWrapper = pairs.getValue();

                if (impressionWrapper.mStatus.equals(ImpressionStatus.TRACKING)) {
                    return true;
                }
            }
            return false;
        }

        protected AdModel getModel() {
            return mModel;
        }

        protected BelbelixController getCaller() {
            return mCaller;
        }

        protected VisibilityConditions getVisibilityConditions() {
            return mConditions;
        }

    }

    /**
     * IDLE moves to TRACKING, which ends in TRACKED or returns to IDLE on failure.
     */
    public static enum ImpressionStatus {
        IDLE,
        TRACKING,
        TRACKED,
    }

    /**
     * Mutable status and request count for one impression URL.
     */
    protected static class ImpressionTrackerWrapper {

        public volatile ImpressionStatus mStatus;
        public int mRetries;

        public ImpressionTrackerWrapper(ImpressionStatus status, int retries) {
            this.mStatus = status;
            this.mRetries = retries;
        }
    }

}

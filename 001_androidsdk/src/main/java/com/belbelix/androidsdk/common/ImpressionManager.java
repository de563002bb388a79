package com.belbelix.androidsdk.common;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.utils.Logger;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the not tracked impressions
 */
public class ImpressionManager {

    // Singleton instance
    static private ImpressionManager mInstance = new ImpressionManager();

    // Single thread scheduler that executes a checking runnable; start replaces it after a stop
    private static ScheduledExecutorService scheduledService = Executors.newSingleThreadScheduledExecutor();
    // Runnable to start every interval and check visibility
    private static final VisibilityTracker visibilityChecker = new VisibilityTracker();
    // Flag to avoid duplicate executions
    private static AtomicBoolean serviceStarted = new AtomicBoolean(false);

    /**
     * Keys are weak, so an ad no longer referenced elsewhere leaves the map by itself. Explicit
     * removals happen only in VisibilityTracker.run(). trackView and run hold the tracker's lock,
     * because the app adds from the main thread while the scheduler thread iterates.
     */
    private static WeakHashMap<AdFormat, ImpressionWrapper> viewBuffer = new WeakHashMap<AdFormat, ImpressionWrapper>();

    /**
     * Get singleton instance of Impression Manager
     *
     * @return the Impression Manager instance
     */
    public static ImpressionManager getInstance() {
        return mInstance;
    }

    /**
     * Starts the periodic visibility checks
     */
    public static void start() {
        // If stopped, change boolean, start service
        if (serviceStarted.compareAndSet(false, true)) {
            try {
                // stop() shuts the scheduler down for good, so a start after it takes a new one.
                if (scheduledService.isShutdown()) {
                    scheduledService = Executors.newSingleThreadScheduledExecutor();
                }
                // Runs the tracker at once, then 500 ms after each pass ends. With a fixed delay,
                // a slow pass never overlaps the next one.
                scheduledService.scheduleWithFixedDelay(visibilityChecker, 0, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Logger.BelbelixLog(Logger.Levels.WARN, "Could not start Impression Manager");
            }
        }
    }

    /**
     * Stops the periodic visibility checks
     */
    public static void stop() {
        // If started, change boolean, stop service
        if (serviceStarted.compareAndSet(true, false)) {
            // shutdownNow interrupts a running pass and discards the pending schedule.
            scheduledService.shutdownNow();
            Logger.BelbelixLog(Logger.Levels.INFO, "Shut down Impression Manager");
        }
    }

    /**
     * Add view in Impression Manager Queue to check visibility and register impressions
     */
    public static void trackView(AdFormat nativeAd, BelbelixBase parent) {
        // If ad is not null and has a View
        if (nativeAd != null && nativeAd.getView() != null) {
            // A repeat call for an ad not yet shown replaces its wrapper, which restarts its
            // visibility timer and request counts.
            try {
                // If ad's View is not shown on the screen yet
                if (!nativeAd.viewWasShown()) {
                    // Track view for Impressions
                    nativeAd.registerAppearance();

                    // Add the View to the Queue so it gets checked for visibility
                    synchronized (visibilityChecker) {
                        viewBuffer.put(nativeAd, new ImpressionWrapper(nativeAd, parent));
                    }
                    Logger.BelbelixLog(Logger.Levels.INFO, "Added Native Ad in Impression Manager queue");
                }
            } catch (Exception e) {
                Logger.BelbelixLog(Logger.Levels.WARN, "Could not add View in Impression Manager tracking queue");
            }
        }
    }

    /**
     * Basic wrapper/container for supporting measurements: holds the parent class and times visibility
     */
    static class ImpressionWrapper {

        // Parent BelbelixBase Class (Instream/Custom)
        final BelbelixBase adParent;

        // The latest timestamp ad view was visible
        long timeStamp;

        // Map to keep track of the number of impression url requests done
        Map<String, Integer> numberOfRequests;

        // Assign parent, reset the time for the timestamp and initialize the Map of requests to 0 for each impression url
        ImpressionWrapper(AdFormat ad, BelbelixBase parent) {
            adParent = parent;
            // Zero means the view has not yet been visible enough. registerTimeStamp and
            // conditionsMet both rely on this value.
            timeStamp = 0;
            numberOfRequests = new HashMap<String, Integer>();
            // Only the URLs the ad has now get a counter. registerImpression expects an entry for
            // every URL it visits.
            Map<String, Integer> impressionUrls = ad.getImpressionUrls();
            for (Map.Entry<String, Integer> impressionEntry : impressionUrls.entrySet()) {
                numberOfRequests.put(impressionEntry.getKey(), 0);
            }
        }
    }

    /**
     * Runnable that loops through the tracking map and determines whether to track the impression or not.
     */
    static class VisibilityTracker implements Runnable {

        // Minimum percent of the View displayed on screen for it to be valid
        private final static double MIN_PERCENT_HALF = 50.0;
        /**
         * Custom views need 90% of their area on screen; instream views need 50%.
         */
        private final static double MIN_PERCENT_WHOLE = 90.0;

        // Minimum time the View has to remain on screen before counting the impression (milliseconds)
        private final static long MIN_TIME = 1000;

        // Number of requests made for one impression
        private final static int MAX_NUMBER_REQUESTS = 2;

        // Overriding Runnable method to run once every interval
        @Override
        public synchronized void run() {

            // Grabbing an iterator on the buffer to loop through the items
            Iterator<Map.Entry<AdFormat, ImpressionWrapper>> itr = viewBuffer.entrySet().iterator();

            // Pair to keep AdFormat, ImpressionWrapper couples
            Map.Entry<AdFormat, ImpressionWrapper> pair;

            // Loop over the iterator
            while (itr.hasNext()) {

                // The WeakHashMap iterator skips entries whose key was collected, so ad is not
                // null here.
                pair = itr.next();
                AdFormat ad = pair.getKey();
                ImpressionWrapper wrapper = pair.getValue();

                // Keep the ad unless its impressions are done and no longer being tracked
                if (ad.trackingImpressions() || !ad.impressionsTracked()) {
                    // Start tracking time if View is big enough (only for the first time)
                    startTrackingTime(ad, wrapper);

                    // Check for visibility, times on screen,
                    if (conditionsMet(ad, wrapper)) {
                        // Checks for headline, image/icon - don't track if these are null (customs)
                        if (isValidTrackable(wrapper, ad)) {

                            // Iterate through all supported impression urls and register one impression for each
                            registerImpression(ad, wrapper);
                        } else {
                            try {
                                // An invalid custom ad is dropped after its listener is told why,
                                // so the reason is reported once per trackView.
                                itr.remove();
                            } catch (ConcurrentModificationException e) {
                                Logger.BelbelixLog(Logger.Levels.WARN,
                                        "Could not remove View from Impression Manager Queue" + e.toString());
                            }
                        }
                    }
                } else {
                    try {
                        itr.remove();
                    } catch (ConcurrentModificationException e) {
                        Logger.BelbelixLog(Logger.Levels.WARN,
                                "Could not remove View from Impression Manager Queue" + e.toString());
                    }
                }
            }
        }


        /**
         * Gets url list for supported impressions and makes sure a request hasn't been done yet
         *
         * @param ad the object that the impressions belong to (instream/custom)
         * @param wrapper the wrapper containing the url
         */
        static void registerImpression(AdFormat ad, ImpressionWrapper wrapper) {
            // Iterate through all supported impression urls and register one impression for each
            Map<String, Integer> impressionUrls = ad.getImpressionUrls();
            // Called on each pass while conditionsMet holds. A URL whose count is within
            // MAX_NUMBER_REQUESTS and whose value on the ad is 0 gets a new request; any other URL
            // is flagged as timed out. The count rises either way, so counts 0, 1 and 2 all pass
            // the check.
            String impressionURL;
            for (Map.Entry<String, Integer> impressionEntry : impressionUrls.entrySet()) {
                impressionURL = impressionEntry.getKey();

                // Check if the url has been requested as many times as the max number of requests
                if (wrapper.numberOfRequests.get(impressionURL) <= MAX_NUMBER_REQUESTS && impressionEntry.getValue() == 0) {

                    // Fire the request
                    ImpressionLoadTask task = new ImpressionLoadTask(ad, impressionURL);
                    // Each URL gets its own task; its result returns through
                    // ImpressionLoadTask.onPostExecute.
                    task.execute(impressionURL);

                    // Recorded on the ad as soon as the task starts, not when it succeeds.
                    ad.registerTrackingImpression(impressionURL);
                } else {
                    // Flag as timeout url to avoid trying to wait for a response
                    ad.registerTimeOutImpression(impressionURL);
                }
                // Increase the number of requests by one
                wrapper.numberOfRequests.put(impressionURL, wrapper.numberOfRequests.get(impressionURL) + 1);
            }
        }

        /**
         * Determines if the View can be tracked or not, only tracks VALID Custom Views
         *
         * @param wrapper the BelbelixBase and time visible
         * @param ad      the individual ad object
         */
        static boolean isValidTrackable(ImpressionWrapper wrapper, AdFormat ad) {
            // Only custom ads are checked; every other type passes.
            if (ad.getType() == AdTypes.CUSTOM) {
                if (!ad.isValid()) {
                    // The reason is sent as an onAdImpression event, not as a separate failure
                    // event.
                    wrapper.adParent.sendToAdListener(AdListenerEvents.onAdImpression,
                            "Could not track impression because you haven't used required fields: Image/Icon, Headline.",
                            null, null);
                    return false;
                }
            }
            return true;
        }

        /**
         * Determines visibility requirements, then indexes the View's start visibility time
         *
         * @param wrapper the BelbelixBase and time visible
         * @param ad      the individual ad object
         */
        static void startTrackingTime(AdFormat ad, ImpressionWrapper wrapper) {
            // Only tracks visibility for unregistered ad impressions
            if (ad.trackingImpressions()) {
                // Once impressions are in flight, the timestamp is left unchanged.
                return;
            }
            // Types without a case here never get a timestamp, so conditionsMet never passes for
            // them. A pass that finds the view not visible enough clears the timestamp, so the
            // view has to stay on screen for the whole minimum time.
            switch (ad.getType()) {
                case CUSTOM:
                    // Register timestamp when isVisibleEnough is true for the first time
                    if (isVisibleEnough(ad.getView(), MIN_PERCENT_WHOLE)) {
                        registerTimeStamp(wrapper);
                    } else {
                        wrapper.timeStamp = 0;
                    }
                    break;
                case INSTREAM:
                    if (isVisibleEnough(ad.getView(), MIN_PERCENT_HALF)) {
                        registerTimeStamp(wrapper);
                    } else {
                        wrapper.timeStamp = 0;
                    }
                    break;
            }
        }

        /**
         * Helper that timestamp the View on appearance
         *
         * @param wrapper the BelbelixBase and time visible .
         */
        static void registerTimeStamp(ImpressionWrapper wrapper) {
            // Once set, the timestamp is kept while the view stays visible enough, so later
            // passes do not restart the timer; startTrackingTime clears it when the view is not.
            if (wrapper.timeStamp == 0) {
                // uptimeMillis is monotonic and excludes deep sleep. For example, if it is set at
                // 5000 ms, conditionsMet passes from 6000 ms on.
                wrapper.timeStamp = SystemClock.uptimeMillis();
            }
        }

        /**
         * Determines if the View is still visible and can be counted as an impression
         *
         * @param ad the NativeAd object storing the flag on impression tracking
         */
        static boolean conditionsMet(AdFormat ad, ImpressionWrapper wrapper) {
            // If impressions are already being tracked
            if (ad.trackingImpressions()) {
                return false;
            }
            // The timestamp is initialized with 0 on construction
            return (wrapper.timeStamp != 0 && (SystemClock.uptimeMillis() - wrapper.timeStamp >= MIN_TIME));
        }

        /**
         * Check if this View is visible enough to be counted as an impression
         *
         * @param view the View to check
         */
        static boolean isVisibleEnough(View view, double minPercent) {
            // A null, invisible or gone view counts as 0% visible.
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return false;
            }
            Rect visibleRect = new Rect();
            // Measures only the on-screen part, clipped by ancestors. The boolean result is not
            // used.
            view.getGlobalVisibleRect(visibleRect);

            int visibleViewArea = visibleRect.width() * visibleRect.height();
            int totalViewArea = view.getWidth() * view.getHeight();
            // Integer division truncates. A 200x100 view showing 200x45 gives 9000*100/20000 = 45,
            // below the instream 50. A zero-sized view counts as 0%.
            long percentage = (totalViewArea > 0 ? (100 * visibleViewArea / totalViewArea) : 0);

            return percentage >= minPercent;
        }
    }
}

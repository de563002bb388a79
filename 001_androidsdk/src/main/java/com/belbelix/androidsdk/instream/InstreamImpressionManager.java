package com.belbelix.androidsdk.instream;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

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
 * Process-wide singleton. Tracked views live in a static weak map that one scheduler thread polls
 * every 500 ms. trackView and the tracker's run hold the tracker's lock while they use the map.
 */
public class InstreamImpressionManager {
   private static InstreamImpressionManager mInstance=new InstreamImpressionManager();
    /** Container Map */
    private static WeakHashMap<View, ImpressionWrapper> viewBuffer = new WeakHashMap<View, ImpressionWrapper>();
    private static ScheduledExecutorService scheduledService = Executors.newSingleThreadScheduledExecutor();
    private static final VisibilityTracker visibilityChecker = new VisibilityTracker();
    private static AtomicBoolean serviceStarted = new AtomicBoolean(false);

    public static InstreamImpressionManager getInstance() {
        return mInstance;
    }
    /*package*/ static void start() {
        // compareAndSet makes concurrent start() calls schedule the tracker at most once.
        if (serviceStarted.compareAndSet(false, true)) {
            try {
                // stop() shuts the scheduler down for good, so a start after it takes a new one.
                if (scheduledService.isShutdown()) {
                    scheduledService = Executors.newSingleThreadScheduledExecutor();
                }
                // The first check runs at once. Each later check starts 500 ms after the previous
                // one ends, so checks never overlap.
                scheduledService.scheduleWithFixedDelay(visibilityChecker, 0L, 500L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
        }
    }

    /*package*/ static void stop() {
        if (serviceStarted.compareAndSet(true, false)) {
            // Interrupts a running check and cancels all future ones.
            scheduledService.shutdownNow();
        }
    }
    /*package*/ static void trackView(View view,  InstreamAd instreamAd) {
        // A null view or ad is ignored and no appearance is registered.
        if (view!=null && instreamAd!=null) {
            instreamAd.registerAppearance();
            // Weak keys let an entry disappear once its view is garbage collected. Tracking the
            // same view again replaces the wrapper, which resets its timer and counters.
            synchronized (visibilityChecker) {
                viewBuffer.put(view, new ImpressionWrapper(instreamAd));
            }
        }
    }
    /*package*/static class VisibilityTracker implements Runnable {

        /** The minimum number of the View's visibility percentage. */
        private final static double MIN_PERCENT = 50.0;
        /** The minimum time (in ms) of the View's visibility. */
        private final static long MIN_TIME = 1000L;
        private final static int MAX_NUMBER_REQUESTS=2;
        @Override
        public synchronized void run() {
            Iterator<Map.Entry<View, ImpressionWrapper>> bufferIterator = viewBuffer.entrySet().iterator();
            while (bufferIterator.hasNext()) {
                Map.Entry<View, ImpressionWrapper> entry = bufferIterator.next();
                View view = entry.getKey();
                ImpressionWrapper wrapper = entry.getValue();

                // clean buffer
                if(!wrapper.instreamAd.trackingImpressions() && wrapper.instreamAd.impressionsTracked()) {
                    try {
                        bufferIterator.remove();
                    } catch (ConcurrentModificationException e) {}
                    continue;
                }
                // check visibility; a view below half shown clears its timer, so it has to stay
                // on screen for the whole minimum time
                boolean visibleEnough = isVisibleEnough(view);
                if (!visibleEnough) {
                    wrapper.timeStamp = 0L;
                }
                if (visibleEnough && !wrapper.instreamAd.trackingImpressions() && wrapper.timeStamp == 0L) {
                    // The timer starts on the first poll where at least half the view is shown.
                    wrapper.timeStamp = SystemClock.uptimeMillis();

                }else if ( !wrapper.instreamAd.trackingImpressions() && wrapper.timeStamp != 0L && (SystemClock.uptimeMillis() - wrapper.timeStamp) >= MIN_TIME ) {
                        // Fires once at least MIN_TIME has passed since the timer started, e.g.
                        // start 10000, now 11000.
                        Map<String,Integer> impressionUrls=wrapper.instreamAd.getImpressionUrls();
                        for(Map.Entry<String,Integer> impressionEntry : impressionUrls.entrySet()){
                            String impressionURL=impressionEntry.getKey();
                            // Counts 0, 1 and 2 pass, so a URL gets at most three requests. It
                            // also needs a value of 0 in the ad's map, otherwise it is registered
                            // as timed out.
                            if(wrapper.numberOfRequests.get(impressionURL)<=MAX_NUMBER_REQUESTS && impressionEntry.getValue()==0){
                                InstreamImpressionLoadTask task=new InstreamImpressionLoadTask(wrapper.instreamAd,impressionURL);
                                task.execute(impressionURL);
                                wrapper.instreamAd.registerTrackingImpression(impressionURL);
                            }else{
                                wrapper.instreamAd.registerTimeOutImpression(impressionURL);
                            }
                            // Every URL's count rises on each firing pass, whether it was
                            // requested or not.
                            wrapper.numberOfRequests.put(impressionURL,wrapper.numberOfRequests.get(impressionURL)+1);
                        }
                }
            }
        }

        /** @return Whether the View's visibility is acceptable. */
        /*package*/  static boolean isVisibleEnough(View view) {
            if (view!=null && view.getVisibility() == View.VISIBLE) {
                Rect rect=new Rect();
                view.getGlobalVisibleRect(rect);
                int area=rect.width()*rect.height();
                int totalArea=view.getWidth()*view.getHeight();
                // Integer percentage. A 200x100 view with 200x49 visible gives 9800*100/20000 =
                // 49, which fails. A zero-size view gives 0.
                long percentage = (totalArea>0) ? (100 * area / totalArea) : 0;
                return percentage >= MIN_PERCENT;
            }
            return false;
        }
    }

    /** Wrapper of an impression: instreamAd and timestamp. */
    /*package*/static class ImpressionWrapper {
        /*package*/final InstreamAd instreamAd;
        /*package*/ long timeStamp;
        Map<String,Integer> numberOfRequests;
        /*package*/ImpressionWrapper(InstreamAd ad) {
            instreamAd = ad;
            // Zero means the visibility timer has not started.
            timeStamp = 0L;
            // Holds one counter for each impression URL the ad had at construction.
            numberOfRequests=new HashMap<String, Integer>();
            Map<String,Integer> impressionUrls=ad.getImpressionUrls();
            for(Map.Entry<String,Integer> impressionEntry : impressionUrls.entrySet()) {
                numberOfRequests.put(impressionEntry.getKey(), 0);
            }
        }
    }



}

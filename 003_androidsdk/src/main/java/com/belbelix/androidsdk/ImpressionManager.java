/*
 * Decides when ad views have been visible enough to count as an impression, and registers each
 * impression once. observeView queues an ImpressionModel for each view and model pair in
 * trackingBuffer and starts scheduleExecutor. scheduleExecutor then runs visibilityTracker over
 * and over on a background thread. Each pass checks every entry. When an entry's conditions are
 * met, the pass sends its impression URLs through impressionExecutor, tells the controller,
 * records the model in trackedModels and drops the entry. Entries older than the expiry are also
 * dropped. When the buffer empties the tracker stops, and the next observeView starts it again.
 */
package com.belbelix.androidsdk;

import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
class ImpressionManager {

    /**
     * Three worker threads run the UrlTrackerThread tasks built from a model's impression URLs, so
     * that work stays off the tracker's thread.
     */
    ExecutorService impressionExecutor = Executors.newFixedThreadPool(3);
    /**
     * Synchronized because observeView adds entries from the caller's thread while
     * visibilityTracker walks the list on the scheduler thread. Iteration must hold the list's
     * lock.
     */
    List<ImpressionModel> trackingBuffer = Collections.synchronizedList(new ArrayList<ImpressionModel>());
    /**
     * Models whose impression has already been registered. Once a model is here, observeView
     * ignores it. Synchronized, because the tracker adds while callers look models up.
     */
    List<BaseModel> trackedModels = Collections.synchronizedList(new ArrayList<BaseModel>());
    /**
     * Decides how visibilityTracker is repeated. The constructor picks ScheduleExecutor (a 500 ms
     * fixed delay), and ScheduleExecutorThread is the other implementation (a 100 ms sleep loop).
     * Both must accept repeated start and stop calls, because observeView calls start on every
     * queueing and the tracker calls stop each time it finds the buffer empty.
     */
    IScheduleExecutor scheduleExecutor;

    interface IScheduleExecutor {
        void start();
        void stop();
    }

    public ImpressionManager() {
        scheduleExecutor = new ScheduleExecutor();
    }

    /**
     * Keeps at most one pending entry per view and per model. A null model or view is ignored. The
     * two lookups decide between three outcomes: nothing pending, so a new entry is added; one
     * entry already holding this exact pair, so nothing changes; or different entries, so both are
     * replaced. For example, if view V is pending with model A and is rebound to model B, (A,V) is
     * found by view only and is replaced with (B,V).
     */
    public void observeView(BaseController baseController, BaseModel baseModel, View view, VisibilityConditions conditions) throws Exception {
        if (baseModel == null || view == null) {
            return;
        }

        // Invalid models and models already counted are never queued again. The view now shows
        // such a model, so an entry still pending for this view with another model is dropped.
        if (!baseModel.isValid() || trackedModels.contains(baseModel)) {
            synchronized (trackingBuffer) {
                Iterator<ImpressionModel> iter = trackingBuffer.iterator();
                while (iter.hasNext()) {
                    if (iter.next().getView() == view)
                        iter.remove();
                }
            }
            return;
        }

        ImpressionModel modelWithSameModel = null;
        ImpressionModel modelWithSameView = null;

        // Look for a pending entry that already uses this model or this view, holding the list's
        // lock as the tracker does.
        synchronized (trackingBuffer) {
            for (ImpressionModel model : trackingBuffer) {
                if (model.model == baseModel)
                    modelWithSameModel = model;
                if (model.getView() == view)
                    modelWithSameView = model;
            }
        }

        if (modelWithSameModel == null && modelWithSameView == null) {
            trackingBuffer.add(new ImpressionModel(baseController, baseModel, view, conditions));
        } else {
            // When one entry already holds both this model and this view, it is kept, so its
            // creation time and first-visible time are not reset by a rebind. Removing a lookup
            // result that is null changes nothing, because the list never holds null.
            if (modelWithSameModel != modelWithSameView) {
                trackingBuffer.remove(modelWithSameModel);
                trackingBuffer.remove(modelWithSameView);
                trackingBuffer.add(new ImpressionModel(baseController, baseModel, view, conditions));
            }
        }

        // Called even when nothing was added. The call does nothing while the tracker runs, and it
        // restarts the tracker after the tracker stopped on an empty buffer.
        scheduleExecutor.start();

        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.INFO, "Added Native Ad in Impression Manager queue");
    }

    /**
     * This method is checking whether a model is in the tracked models queue
     * @param model the model to check for
     * @return if the model is in tracked models
     */
    boolean isModelConsideredVisible(BaseModel model) {
        return trackedModels.contains(model);
    }

    /**
     * Holds the buffer's lock for the whole pass, so observeView cannot change the list
     * mid-iteration, and iter.remove is the only way entries are removed here. conditionsMet
     * updates the entry's first-visible time, so it must be called on every pass for the on-screen
     * time to build up.
     */
    protected final Runnable visibilityTracker = new Runnable() {
        public void run() {
            synchronized (trackingBuffer) {
                Iterator<ImpressionModel> iter = trackingBuffer.iterator();
                while (iter.hasNext()) {
                    ImpressionModel model = iter.next();
                    boolean shouldRemove = false;
                    if (model.conditionsMet()) {

                        BaseModel baseModel = model.getModel();

                        // Only a non-empty URL list is dispatched. The controller is still told
                        // and the model still counted when there are no URLs.
                        if (baseModel != null && baseModel.getImpressionUrls()!= null && !(baseModel.getImpressionUrls().size()<= 0 )) {
                            impressionExecutor.execute(new UrlTrackerThread(model.model.getImpressionUrls()));
                        } else {
                            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Impression Urls Not Found ");
                        }

                        // A failing controller is only logged, so the pass goes on and the model
                        // is still recorded as tracked.
                        try {
                            BaseController controller = model.getController();
                            if (controller != null) {
                                controller.impressionRegistered(model.getView(), baseModel);
                            }
                        } catch (Exception e) {
                            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN,
                                    "Cannot inform Controller for Impression " ,e);
                        }

                        // From now on observeView treats this model as already counted and will
                        // not queue it again.
                        trackedModels.add(baseModel);
                        shouldRemove = true;
                    }

                    // Expiry is checked apart from visibility. An entry not visible long enough
                    // within 30 s of its creation is dropped, and no impression is recorded for
                    // it.
                    if (model.isExpired())
                        shouldRemove = true;

                    if (shouldRemove)
                        iter.remove();
                }
                // Stopping from inside the scheduled task cancels its own future. This pass has
                // already finished its work, and later observeView calls schedule a fresh run.
                if (trackingBuffer.isEmpty())
                    scheduleExecutor.stop();
            }
        }
    };

    class ScheduleExecutor implements IScheduleExecutor {
        ScheduledExecutorService scheduledService;
        AtomicBoolean serviceStarted;
        ScheduledFuture<?> scheduledServiceFuture;

        ScheduleExecutor() {
            scheduledService = Executors.newScheduledThreadPool(1);
            serviceStarted = new AtomicBoolean(false);
            scheduledServiceFuture = null;
        }

        /**
         * The cheap get() skips the usual already-running case. compareAndSet then makes sure that
         * only one of two racing callers schedules the tracker. The first run starts at once, and
         * each later run starts 500 ms after the previous one ends.
         */
        public void start() {
            if (serviceStarted.get())
                return;

            if (serviceStarted.compareAndSet(false, true)) {
                try {
                    scheduledServiceFuture = scheduledService.scheduleWithFixedDelay(visibilityTracker, 0, 500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not start Impression Service", "ImpressionManager", e);
                }
            }
        }

        /**
         * compareAndSet lets only one caller cancel. The executor service itself is kept, so a
         * later start can schedule on it again.
         */
        public void stop() {
            if (!serviceStarted.get())
                return;

            if (serviceStarted.compareAndSet(true, false)) {
                if (scheduledServiceFuture != null) {
                    scheduledServiceFuture.cancel(true);
                }
            }
        }
    }

    class ScheduleExecutorThread implements IScheduleExecutor {
        boolean serviceStarted;
        Thread thread;

        ScheduleExecutorThread() {
            serviceStarted = false;
        }

        /**
         * Each start spawns a new thread running runnableExecutor. stop clears the flag and
         * interrupts the thread, so a pending sleep ends early.
         */
        public void start() {
            if (serviceStarted)
                return;
            serviceStarted = true;
            thread = new Thread(runnableExecutor);
            thread.start();
        }

        public void stop() {
            if (!serviceStarted)
                return;

            serviceStarted = false;
            thread.interrupt();
        }

        Runnable runnableExecutor = new Runnable() {
            @Override
            public void run() {
                // The flag is read after each pass, so a stop that arrives during a pass still
                // lets that pass finish. An interrupted sleep is swallowed, and the loop exits on
                // the next flag check.
                for (; ; ) {
                    visibilityTracker.run();
                    if (!serviceStarted)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        };
    }
}

/*
 * Holds the state of one pending impression check for ImpressionManager's tracker. The controller
 * and view are held by weak references, so a queued entry does not keep them alive, and a
 * collected view simply reads as not visible. The tracker calls conditionsMet on each pass. It
 * needs the view to stay visible without a break for the minimum on-screen time, and it restarts
 * the clock whenever visibility drops.
 */
package com.belbelix.androidsdk;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

class ImpressionModel {

    /**
     * Expiry time in milliseconds of uptime, counted from creation, after which the tracker
     * discards the entry.
     */
    private static final int EXPIRES_AFTER = 30000;
    WeakReference<BaseController> controller;
    BaseModel model;
    WeakReference<View> view;
    VisibilityConditions visibilityConditions;

    long createdOn = 0;
    /**
     * Zero means the view is not currently counted as visible. Otherwise this is the uptime when
     * the current stretch of visibility began.
     */
    long firstTimeVisible = 0;

    long visibilityConditionMetOn = 0;

    ImpressionModel(BaseController controller, BaseModel model, View view, VisibilityConditions conditions) {
        this.controller = new WeakReference<>(controller);
        this.model = model;
        this.view = new WeakReference<>(view);
        this.visibilityConditions = conditions;
        createdOn = SystemClock.uptimeMillis();
    }

    /**
     * Example, with a minimum time of 1000 ms: visible first at 5000 gives 0 ≥ 1000, which is
     * false. Still visible at 5500 gives 500, also false. At 6000 it gives 1000, which is true. If
     * the view were hidden at 5500, the clock would restart at the next visible pass.
     */
    boolean conditionsMet() {
        boolean visible = isVisibleEnough();
        if (visible && firstTimeVisible == 0) {
            firstTimeVisible = SystemClock.uptimeMillis();
        }

        if (!visible) {
            firstTimeVisible = 0;
            return false;
        }

        long currentTime = SystemClock.uptimeMillis();

        boolean viewableForTime =  currentTime - firstTimeVisible >= visibilityConditions.getMinTimeOnScreen();
        if (viewableForTime) {
            visibilityConditionMetOn = currentTime;
        }
        return viewableForTime;
    }

    /**
     * The view counts only if it is still referenced, VISIBLE and attached to a parent. Its
     * on-screen share is the global visible rectangle's area over the view's full area. For
     * example, a 200×100 view with a 200×50 visible rectangle gives 100·10000/20000 = 50%. A view
     * of zero size counts as 0%.
     */
    boolean isVisibleEnough() {

        if (view == null || view.get() == null || view.get().getVisibility() != View.VISIBLE || view.get().getParent() == null) {
            return false;
        }

        View v = view.get();
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        int viewVisible = r.width() * r.height();
        int viewFull = v.getHeight() * v.getWidth();

        long visibilityPercentage = viewFull > 0 ? 100 * viewVisible / viewFull : 0;

        return visibilityPercentage >= visibilityConditions.getMinVisibilityPercentage();
    }

    boolean isExpired() {
        long currentTime = SystemClock.uptimeMillis();
        // Strictly greater than, so the entry is still live at exactly 30000 ms.
        return currentTime - createdOn > EXPIRES_AFTER;
    }

    public BaseController getController() {
        return controller.get();
    }

    public View getView() {
        return view.get();
    }

    public BaseModel getModel() {
        return model;
    }
}

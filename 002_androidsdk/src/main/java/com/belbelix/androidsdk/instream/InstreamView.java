/*
 * Base type for in-stream ad renderers. initialize stores the controller that subclasses use for
 * listener events, and createOrUpdateAdView takes an optional recycled view and returns the view
 * to display.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class InstreamView {

    protected InstreamController mController = null;

    public void initialize(Activity ref, InstreamController controller) {
        mController = controller;
    }

    public abstract boolean layoutDefinesIcon();

    public abstract boolean layoutDefinesImage();

    public abstract View createOrUpdateAdView(View convertView, ViewGroup parent, InstreamModel model);

    public void setmController(InstreamController mController) {
        this.mController = mController;
    }
}

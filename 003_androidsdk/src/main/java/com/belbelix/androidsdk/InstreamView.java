/*
 * Common base for in-stream ad renderers. onCreateView makes an empty view for a parent,
 * onBindView fills it for a model and returns the view to show, and clear lets go of held
 * resources.
 */
package com.belbelix.androidsdk;

import android.view.View;
import android.view.ViewGroup;

abstract class InstreamView {

    BelbelixInstreamController belbelixInstreamController;

    InstreamView(BelbelixInstreamController controller) {
        this.belbelixInstreamController = controller;
    }

    abstract View onCreateView(ViewGroup parent);
    abstract View onBindView(View view, final BaseModel model);

    abstract void clear();
}

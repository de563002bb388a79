package com.belbelix.androidsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * Decorator for any subtype of BaseAdapter, to make it a adapter for AdapterView
 */
public class BelbelixInstream extends BaseAdapter implements CommonAdapter {

    /**
     * @see BelbelixInstreamController
     */
    protected BelbelixInstreamController instreamController = null;

    /**
     * The actual adapter created by the app's developer, to show the normal items
     */
    private BaseAdapter userAdapter = null;

    /**
     * Watches the user adapter until clear()
     */
    private DataSetObserver userObserver = null;

    /**
     * Constructor
     * <b>Must be call from UI Thread</b>
     *
     * @param adapter
     *        The actual adapter created by the developer. Normal count will be at least the adapter's count.
     *        If the adapter's count changes, adapter.notifyDataSetChanged() method must be called.
     *
     */
    public BelbelixInstream(BaseAdapter adapter, Activity parent, String apiKey, String placementName) {
        userAdapter =
                adapter;
        // A failed controller construction is only logged; instreamController then remains null.
        try {
            instreamController = new BelbelixInstreamController(parent, apiKey, placementName, this);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize AvocarrotinStream", "BelbelixInstream", e);
        }

        // On a user data change the controller trims its ad map before this adapter notifies, so
        // the list recounts with the trimmed map.
        userObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                instreamController.notifyUserDataSetChanged();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };
        adapter.registerDataSetObserver(userObserver);
    }

    //start region of BaseAdapter
    @Override
    public int getCount() {
        return instreamController.getCount();
    }

    @Override
    public Object getItem(int position) {
        // A list position maps to the user adapter by subtracting the ads placed before it.
        return userAdapter.getItem(instreamController.normalizePos(position));
    }

    @Override
    public long getItemId(int position) {
        return instreamController.getItemId(position);

    }

    @Override
    public int getViewTypeCount() {
        // One extra type for ad rows. Its index equals the user adapter's type count, so it never
        // clashes with user types 0 to n-1.
        return userAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return instreamController.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItemViewType can move an ad from the pool into this position and request more ads, so
        // this call can change the ad map.
        if (getItemViewType(position) == instreamController.adItemViewType()) {
            if (convertView == null) {
                // instreamView must exist here; it is set by the first successful load or by
                // setLayout.
                convertView = instreamController.instreamView.onCreateView(parent);
            }
            instreamController.onBindViewWithModel(convertView, position);
        } else {
            convertView = userAdapter.getView(instreamController.normalizePos(position), convertView, parent);
        }
        return convertView;
    }

    //end region of BaseAdapter

    //start region of CommonAdapter

    @Override
    public void onCommonAdapterCountNotifyDataSetChanged() {
        // Notification failures are ignored, so an ad load never fails because of the adapter.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            //ignore in this case
        }
    }

    @Override
    public int getCommonCount() {
        return userAdapter.getCount();
    }

    @Override
    public long getCommonItemId(int position) {
        return userAdapter.getItemId(position);
    }

    @Override
    public int getCommonItemViewType(int position) {
        return userAdapter.getItemViewType(position);
    }

    @Override
    public int getAdItemViewType() {
        return userAdapter.getViewTypeCount();
    }
    //end region of CommonAdapter

    /**
     * Enables sandbox mode (used for testing purposes only)
     */
    public void setSandbox(boolean inSandbox) {
        instreamController.setSandbox(inSandbox);
    }

    /**
     * Sets the structure of the native ads insertion in the list.
     * A native ad would appear every repeatCycle appeared normal items. The first ad appear as position startingPoint.
     * Any negative value means the default value is used. When repeatCycle is zero, the insertion is done only once.
     */
    public void setFrequency(int startingPoint, int repeatCycle) {
        // Call this before the first ad request, after which both setters throw
        // IllegalStateException. Negative values are logged and the defaults are kept.
        instreamController.setStartPosition(startingPoint);
        instreamController.setRepeatFrequency(repeatCycle);
    }

    /**
     * Clean references and stop listeners.
     */
    public void clear() {
        userAdapter.unregisterDataSetObserver(userObserver);
        instreamController.clear();
    }

    /**
     * Enable/Disable the logging functionality of the sdk
     *
     * @param enable if True -> enable logger
     */
    public void setLogger(Boolean enable, String level) {
        instreamController.setLogger(enable, level);
    }

    /**
     * Set the listener for the callbacks invoked by the BelbelixInstream class.
     *
     * @param listener The listener for the callbacks.
     */
    public void setListener(BelbelixInstreamListener listener) {
        instreamController.setListener(listener);
    }

    /*
    * Deprecation method for BelbelixInstream
    */
    @Deprecated
    public BelbelixInstream(BaseAdapter adapter) {
        // The placement name is empty, and requestAds does nothing while the placement name is
        // empty.
        this(adapter, null, "", "");
    }

    @Deprecated
    public void initWithKey(String value) {
        instreamController.initWithKey(value);
    }

    @Deprecated
    public void loadAdForPlacement(Activity parent, String placementName) {
        instreamController.loadAdForPlacement(parent, placementName);
        instreamController.requestAds();
    }

    @Deprecated
    public void setLayout(int layout, int parentId, int textId, int iconId, int actionId) {
        instreamController.setLayout(layout, parentId, textId, -1, iconId, -1, actionId);
    }

    @Deprecated
    public void setLayout(int layout, int parentId, int textId, int descriptionId, int iconId, int imageId, int actionId) {
        instreamController.setLayout(layout, parentId, textId, descriptionId, iconId, imageId, actionId);
    }

    public void setListView(AbsListView listView) {
        //dummy method for backward compatibility
    }
}

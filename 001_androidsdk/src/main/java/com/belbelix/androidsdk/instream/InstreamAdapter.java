/*
 * Mixes in-stream ad rows into a publisher's list adapter. A single shared instance, created when
 * the class loads, delegates counting, slot checks and view building to the controller. A data set
 * observer on the publisher adapter forwards its change and invalidation events to this one.
 * loadAds checks that the SDK is initialized and its version supported, then prepares the view
 * linker and asks the controller to fetch ads. Otherwise it reports adDidFailToLoad with a reason.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.common.AdListenerEvents;

/**
 * {@link BaseAdapter} which uses a listView to provide {@link InstreamAd} for
 * rendering.
 */
public class InstreamAdapter extends BaseAdapter {

    private static InstreamAdapter mInstance;

    static {
        InstreamAdapter.mInstance = new InstreamAdapter();
    }

    /**
     * Taken once, when the shared instance is built.
     */
    private InstreamController mInstreamController = InstreamController.getControllerInstance();

    public static InstreamAdapter getAdapter() {
        return InstreamAdapter.mInstance;
    }

    public void initialize(BaseAdapter adapter) {
        InstreamController.initialize(adapter);
        // Without this observer, changes in the publisher list would not redraw the combined list.
        adapter.registerDataSetObserver(new DataSetObserver() {

            public void onChanged() {
                InstreamAdapter.getAdapter().notifyDataSetChanged();
            }

            public void onInvalidated() {
                InstreamAdapter.getAdapter().notifyDataSetInvalidated();
            }
        });
    }

    public static void setLayout(int layoutID, int containerID, int headlineID, int imageID, int actionID) {
        InstreamViewLinker.setCustomLayout(layoutID, containerID, headlineID, imageID, actionID);
    }

    public static void setFrequency(int adStartPos, int adRepeatFrequency) {
        InstreamController.setFrequency(adStartPos, adRepeatFrequency);
    }

    public void loadAds(Activity ref, String placement) {
        if (Belbelix.sdkIsInitialized()) {
            if (Belbelix.sdkVersionIsSupported()) {
                InstreamViewLinker.getInstance().initialize(Belbelix.getDeviceInfo().getContext(), ref);
                InstreamController.fetchAdsFromServer(placement);

            } else {
                Belbelix.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception("Android SDK version not supported"));
            }
        } else {
            Belbelix.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception("Please Initialize the SDK before making a request."));
        }
    }

    @Override
    public int getCount() {
        return this.mInstreamController.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Always 0, because rows are built by getView from the position, not from this value.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private enum CellType {
        NATIVE(0), CONTENT(1);
        private final int val;
        /**
         * Must equal the number of view types, and each val must lie between 0 and size minus 1,
         * as ListView requires of getItemViewType.
         */
        private static final int size = 2;

        private CellType(int value) {
            this.val = value;
        }
    }

    @Override
    public int getViewTypeCount() {
        return CellType.size;
    }

    /**
     * An ad slot without a valid ad is drawn by getViewParent, so it has the content type.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.mInstreamController.isAdSlot(position) && this.mInstreamController.isValidAdSlot(position)) {
            return CellType.NATIVE.val;
        } else {
            return CellType.CONTENT.val;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // An ad slot without a valid ad has the content type and falls back to getViewParent.
        if (getItemViewType(position) == CellType.NATIVE.val) {
            return this.mInstreamController.getViewNativeAd(position, convertView, parent,
                    InstreamViewLinker.getInstance());
        } else {
            return this.mInstreamController.getViewParent(position, convertView, parent);
        }
    }
}

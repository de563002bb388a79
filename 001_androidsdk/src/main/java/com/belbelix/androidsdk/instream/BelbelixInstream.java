package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixInstreamListener;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.utils.Logger;

/**
 * Wraps the developer's BaseAdapter and mixes native ad cells into its rows. Each call goes to the
 * controller first and falls back to the wrapped adapter if the controller throws.
 */
public class BelbelixInstream extends BaseAdapter {
	
	private InstreamController mInstreamController;
	private BaseAdapter mParentAdapter;
	private InstreamViewLinker mInstreamViewLinker = new InstreamViewLinker();
	
	/**
	 * Two view types keep ListView recycling from handing an ad view to a content row or the
	 * reverse. Each val must stay between 0 and size - 1, because getViewTypeCount returns size.
	 */
	private enum CellType {      
		NATIVE(0),
		CONTENT(1);

		private final int val;
		private static final int size = 2 ;
	    
		private CellType(int val){
	        this.val = val;
	    }
	}
	
	public BelbelixInstream(BaseAdapter adapter) {
		mInstreamController = new InstreamController(adapter, this, mInstreamViewLinker);
		mParentAdapter = adapter;
		// Starts the shared impression tracker. getViewNativeAd later registers every ad view it
		// builds with this tracker.
		ImpressionManager.getInstance();
		ImpressionManager.start();
		// Passes the wrapped adapter's change events through, so the merged count and positions
		// follow the developer's data. Without this the list would not redraw when that data
		// changes.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Enables the user to choose his custom layout for the in-stream adapter view
	 * 
	 * @param layoutID
	 * @param containerID
	 * @param headlineID
	 * @param imageID
	 * @param actionID
	 */
	public void setLayout(int layoutID, int containerID, int headlineID,
            int imageID, int actionID) {
		if (mInstreamViewLinker == null) {
			Logger.BelbelixLog(Logger.Levels.WARN, "Failed to assign custom layout to Belbelix In-Stream Adapter");
			return;
		}
    this.mInstreamViewLinker.setCustomLayout(layoutID, containerID, headlineID, imageID, actionID);
	}
	
	/**
	 * Sets a listener on the In-Stream Adapter to receive feedback from the Belbelix SDK
	 * 
	 * @param eventListener
	 */
	public void setAdListener(BelbelixInstreamListener eventListener) {
		mInstreamController.setAdListener(eventListener);
	}

	/**
	 * Defines the starting position and the frequency of In-Stream ad placements based on the user preference.
	 * 
	 * @param adStartPos
	 * @param adRepeatFrequency
	 */
	public void setFrequency(int adStartPos, int adRepeatFrequency){
		if (mInstreamController == null){
			Logger.BelbelixLog(Logger.Levels.WARN, "Failed to assign frequency and start position to Belbelix In-Stream Adapter");
			return;
		}
		this.mInstreamController.setFrequency(adStartPos, adRepeatFrequency);
	}
	
	/**
	 * Invokes feed refresh
	 * 
	 * @param ref
	 * @param placement
	 */
	public void loadAdForPlacement(Activity ref, String placement){
		if (Belbelix.sdkIsOk(mInstreamController)){
			this.mInstreamViewLinker.initialize(Belbelix.getDeviceInfo().getContext(), ref, mInstreamController);
			this.mInstreamController.fetchAdsFromServer(placement);
		}	
	}
	
	/**
	 * Returns the count of the In-Stream Adapter feed
	 */
	@Override
	public int getCount() {
      try {
        // If the controller throws, the list shows only the wrapped adapter's rows, with no ads.
        return mInstreamController.getCount();
      } catch (Exception ex) {
        Logger.BelbelixLog(Logger.Levels.ERROR, "Could not retrieve count for Native In-Stream Feed from associated controller." + ex.toString());
        return mParentAdapter.getCount();
      }
	}

	/**
	 * Returns the Item for the specified position in the In-Stream Adapter feed
	 * 
	 * @param position
	 */
	@Override
	public Object getItem(int position) {
		try {
	    return mInstreamController.getNormalizedItem(position);
		} catch (Exception ex) {
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not retrieve Item for Native In-Stream Feed from associated controller." + ex.toString());
			return mParentAdapter.getItem(position);
		}
	}

	/**
	 * Returns the Item Id for the specified position in the In-Stream Adapter feed
	 * 
	 * @param position
	 */
	@Override
	public long getItemId(int position) {
    try {
      // The id is the row's index in the wrapped adapter once ads are taken out, not the wrapped
      // adapter's own item id.
      return mInstreamController.normalizePos(position);
    } catch (Exception ex) {
      Logger.BelbelixLog(Logger.Levels.ERROR, "Could not retrieve Item Id for Native In-Stream Feed from associated controller." + ex.toString());
      return mParentAdapter.getItemId(position);
    }
	}
	
	/**
     * Returns the number of available view types.
     */
	@Override
	public int getViewTypeCount() {
		return CellType.size;
	}
	
	/**
	 * Returns the view type at the specified position in the data set. An ad slot with no ad to
	 * show, once the pool is empty, is drawn as a content row and so has the content type.
	 * 
	 * @param position
	 */
	@Override
    public int getItemViewType(int position) {
      try {
        if (mInstreamController.isAdSlot(position) && mInstreamController.isValidAdSlot(position)) {
          return CellType.NATIVE.val;
        } else {
          return CellType.CONTENT.val;
        }
      } catch (Exception ex) {
        Logger.BelbelixLog(Logger.Levels.ERROR, "Could not retrieve Item View Type for Native In-Stream Feed from associated controller." + ex.toString());
        // getView then falls back to the wrapped adapter's view, a content row.
        return CellType.CONTENT.val;
      }
    }

	/**
	 * Returns the content view for the specified position in the In-Stream Adapter feed
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
	      // A position can match the ad-slot formula but have no ad to show once the pool is
	      // empty. getItemViewType then gives it the content type, and it is drawn as a content row.
	      if (getItemViewType(position) == CellType.NATIVE.val) {
	          return mInstreamController.getViewNativeAd(position, convertView, parent, mInstreamViewLinker);
	      }else{
	    	  return mInstreamController.getViewParent(position, convertView, parent);
	      }
		} catch (Exception e) {
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not link Native Ad View in parent adapter: " + e.toString());
			// On failure the unadjusted position is passed straight to the wrapped adapter.
			return mParentAdapter.getView(position, convertView, parent);
		}
		
	}
}

/*
 * Splices ads into the rows of a wrapped BaseAdapter. fetchAdsFromServer empties the ad state and
 * starts an AdLoadTask on the thread pool. adHasLoaded fills a queue of ads and switches the
 * status to READY. Until then, every position passes straight through to the wrapped adapter. Once
 * READY, isAdSlot picks positions by start and repeat, isValidAdSlot binds a queued ad to a slot
 * the first time it is asked, and normalizePos and getCount count the bound ads to translate
 * positions and size the list. Load and click events are relayed to the app's listener.
 */
package com.belbelix.androidsdk.instream;

import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.BelbelixInstreamListener;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadListener;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ControllerStatus;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.utils.Logger;

import java.util.LinkedList;
import java.util.Queue;

public class InstreamController extends BelbelixBase implements AdLoadListener {
	
	/**
	 * Only adHasLoaded sets READY, and nothing in this class sets it back.
	 */
	private ControllerStatus status = ControllerStatus.LOADING;
	/**
	 * Maps a list position to the ad bound there. Entries are added only by isValidAdSlot and
	 * removed only by fetchAdsFromServer.
	 */
	private SparseArray<InstreamAdFormat> nativeAdMap = new SparseArray<InstreamAdFormat>();
	/**
	 * Ads that are loaded but not yet bound, handed out in load order.
	 */
	private Queue<InstreamAdFormat> nativeAdPool = new LinkedList<InstreamAdFormat>();
	private int nativeAdStart = 1;
	/**
	 * With these defaults, ad slots fall at positions 1, 11, 21 and so on.
	 */
	private int nativeAdRepeat = 10;
	/**
	 * Number of ads requested per fetch, passed to AdLoadTask.
	 */
	private final int NATIVE_AD_COUNT = 5; //DO NOT CHANGE THE AMOUNT OF ADS TO FETCH!
	private BaseAdapter mDevAdapter;
	private BelbelixInstream mParent;
	private BelbelixInstreamListener mEventListener;
	private InstreamViewLinker mViewLinker;

	/**
	 * If any argument is null the fields stay null, so later calls throw and BelbelixInstream
	 * falls back to the wrapped adapter.
	 */
	public InstreamController(BaseAdapter dev, BelbelixInstream parent, InstreamViewLinker viewLinker) {
		if (dev == null){
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not assign BaseAdapter to Belbelix In-Stream Adapter");
			return;
		}
		
		if (parent == null){
			Logger.BelbelixLog(Logger.Levels.ERROR, "Belbelix In-Stream Adapter could not be created");
			return;
		}
		
		if (viewLinker == null){
			Logger.BelbelixLog(Logger.Levels.ERROR, "Belbelix In-Stream View Linker could not be created");
			return;
		}
		
		// The fields are assigned only after all three null checks pass.
		this.mDevAdapter = dev;
		this.mParent = parent;
		this.mViewLinker = viewLinker;
	}
  
  public void setAdListener(BelbelixInstreamListener eventListener) {
    this.mEventListener = eventListener;
  }
	
	@Override
	public void sendToAdListener(AdListenerEvents action, String message, Exception e, CustomAdItem adItem){
		super.sendToAdListener(action, message, e, adItem);
		if (mEventListener == null){
			Logger.BelbelixLog(Logger.Levels.WARN, "Please set an Belbelix Listener to receive event details.");
			return;
		}
		
		try{
			switch (action) {
			case userWillLeaveApp:
				this.mEventListener.userWillLeaveApp();
				break;
			case adDidLoad:
				this.mEventListener.adDidLoad();
				break;
			case adDidNotLoad:
				if (message != null){
					this.mEventListener.adDidNotLoad(message);
				}
				break;
			case adDidFailToLoad:
				if (e != null){
					this.mEventListener.adDidFailToLoad(e);
				}
				break;
			default:
				break;
			}
		}catch (Exception ex){
			Logger.BelbelixLog(Logger.Levels.WARN, "Could not set event to Belbelix Listener: " + ex.toString()); 
		}
		
	}
	
	public void fetchAdsFromServer(String placement){
	    // Clearing both collections removes every bound ad. If the status is already READY, the
	    // list shows only content rows until new ads arrive.
	    this.nativeAdMap.clear();
	    this.nativeAdPool.clear();
		AdLoadTask currentLoadTask = new AdLoadTask(true, NATIVE_AD_COUNT, this);
		currentLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placement);
	}
	
	/**
	 * Makes the list recount and redraw. It is called for each loaded ad, each drawn ad view and
	 * each CTA click.
	 */
	public void awake(){
		try {
			mParent.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.BelbelixLog(Logger.Levels.WARN, "Failed to notifyDataSetChanged for Belbelix In-Stream Adapter");
		}
	}
	
	public void setFrequency(int adStartPos, int adRepeatFrequency) {
		if (adStartPos < 0){
			Logger.BelbelixLog(Logger.Levels.ERROR, "Failed to set starting position: starting position is negative");
			return;
		}
		
		if (adRepeatFrequency < 1){
			Logger.BelbelixLog(Logger.Levels.ERROR, "Failed to set frequency: frequency is negative");
			return;
		}
		
		this.nativeAdStart = adStartPos;
		// One is added because the modulo step includes the ad row itself. For example,
		// setFrequency(2, 3) stores 4, which puts slots at 2, 6 and 10 with three content rows
		// between ads. Ads already bound keep their old positions.
		this.nativeAdRepeat = adRepeatFrequency + 1;
	}
	
	public Object getNormalizedItem(int position) {
		return mDevAdapter.getItem(this.normalizePos(position));
	}
	
	/**
	 * Counts the bound ads below the given position, leaving out the final row. Each call scans
	 * every index below the position.
	 */
	private int numberOfAdsShown(int position){
		int countads = 0;
		for(int i = 0; i < position; i++){
			if( this.nativeAdMap.get(i) != null && !this.isLastItem(i)){
				++countads;
			}
		}
		return countads;
	}
	
	/**
	 * Subtracts the bound ads above a position to find the wrapped adapter's index. With ads at 1
	 * and 11, position 5 maps to 4 and position 12 maps to 10. A result outside the wrapped range
	 * is returned minus one.
	 */
	public int normalizePos(int position) {
		if (status == ControllerStatus.READY){
			int pos = position;
			int countads = this.numberOfAdsShown(position);
			pos -= countads;
			if (pos >= 0 && pos < mDevAdapter.getCount()){
				return pos;
			}else{
				return pos - 1;
			}
		}else{
			return position;
		}
	}
	
	public int getCount() {
		// Ads count only once bound. With 20 items and ads at 1 and 11, the count is 22, and it
		// grows as drawing binds more slots.
		int adsShown = this.numberOfAdsShown(mDevAdapter.getCount() + this.nativeAdMap.size());
		if (status == ControllerStatus.READY){
			return mDevAdapter.getCount() + adsShown;
		}else{
			return mDevAdapter.getCount();
		}		
	}
	
	/**
	 * The last row is never an ad slot, so the list always ends on content.
	 */
	private boolean isLastItem(int position){
		int total = mDevAdapter.getCount() + this.nativeAdMap.size();
		if (position == total - 1){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks only the position formula. Whether an ad is available to fill the slot is decided by
	 * isValidAdSlot.
	 */
	public boolean isAdSlot(int position) {
		if (status == ControllerStatus.READY) {
			if (this.isLastItem(position)){
				return false;
			}
			if (position >= nativeAdStart && (position - nativeAdStart) % (this.nativeAdRepeat) == 0) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * This check has a side effect: the first call for a slot takes the head of the queue. Later
	 * calls for that slot find it in the map and return true. Once the queue is empty, unbound
	 * slots return false and are drawn as content.
	 */
	public boolean isValidAdSlot(int position) {
		try{
			if (this.nativeAdMap.indexOfKey(position) >= 0){
				return true;
			}
			if (status == ControllerStatus.READY && !this.nativeAdPool.isEmpty()){
				this.nativeAdMap.put(position, this.nativeAdPool.poll());
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			Logger.BelbelixLog(Logger.Levels.WARN, "Problem with validating ad slot: " + e.toString()); 
			return false;
		}
	}
	
	public View getViewNativeAd(int position, View convertView, ViewGroup parent, InstreamViewLinker viewLinker) {
		try{
			// Depends on isValidAdSlot having already bound an ad to this position. On any failure
			// this logs and returns null.
			View vi = viewLinker.createAdView(convertView, this.nativeAdMap.get(position));
			this.nativeAdMap.get(position).registerView(vi);
			ImpressionManager.trackView(this.nativeAdMap.get(position), this);
			awake();
			return vi;
		}catch(Exception ex){
			Logger.BelbelixLog(Logger.Levels.ERROR, "A problem occured while trying to create Native Ad View: " + ex.toString());
			return null;
		}	
	}
	
	public View getViewParent(int position, View convertView, ViewGroup parent){
		// Passes null as convertView, so the wrapped adapter builds a new row on every call.
		return mDevAdapter.getView(this.normalizePos(position), null, parent);
	}

	@Override
	public void adHasLoaded(AdResponse response) {
		if (response.isValid()) {
			if (response.isFilled()) {
				try {
					for (int i = 0; i < response.getJSONSlots().length(); i++) {
						InstreamAdFormat newAd = new InstreamAdFormat(
								response.getJSONSlots().getJSONObject(i).getJSONObject("json"), 
								response.getPlacementDetails(), 
								mParent, 
								this);
					newAd.setRequestID(response.getRequestID());
						nativeAdPool.add(newAd);
					    status = ControllerStatus.READY;
					    awake();
					}
					sendToAdListener(AdListenerEvents.adDidLoad,null, null, null);
					Logger.BelbelixLog(Logger.Levels.INFO, "Fetched Native In-Stream Ads");
				} catch (Exception e) {
					sendToAdListener(AdListenerEvents.adDidFailToLoad, null, e, null);
					Logger.BelbelixLog(Logger.Levels.INFO, "Could not fetch Native In-Stream Ads: " + e.toString());
				}
			} else {
				sendToAdListener(AdListenerEvents.adDidNotLoad, response.getMessage(), null, null);
				Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
			}
		} else {
			sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(response.getMessage()), null);
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not fetch a Native Ad: " + response.getMessage());
		}
	}
}

/*
 * Holds one in-stream ad's data along with the five style colors read from the placement JSON, and
 * tells the owning adapter to redraw when one of the ad's images arrives. The constructor hands
 * the ad JSON to AdFormat and then reads the colors. InstreamViewLinker reads these colors and the
 * click flag each time it builds the ad's row.
 */
package com.belbelix.androidsdk.instream;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.AdFormat;
import com.belbelix.androidsdk.common.AdTypes;
import com.belbelix.androidsdk.common.ImageLoadListener;
import com.belbelix.androidsdk.utils.Logger;

import org.json.JSONObject;

public class InstreamAdFormat extends AdFormat implements ImageLoadListener {

	private String colorBackground;
	private String colorBorder;
	private String colorHeadlineText;
	private String colorCTA;
	private String colorCTAText;
	/**
	 * Only the CTA click handler in InstreamViewLinker sets this. Once it is true, createAdView
	 * returns a hidden row 1 pixel high for this ad.
	 */
	private boolean wasClicked = false;
	private BelbelixInstream mParent;
	private InstreamController mController;
	
	public InstreamAdFormat(JSONObject data, JSONObject placement, BelbelixInstream parent, InstreamController controller) throws IllegalArgumentException, Exception{
		super(data, AdTypes.INSTREAM, controller);
		
		this.mParent = parent;
		this.mController = controller;
		extractPlacementStyle(placement);
	}	
	
	/**
	 * All five keys are read in one try block, in this order. The first missing key therefore
	 * leaves that color and every later one null. For example, with no backgroundColor the two CTA
	 * colors are set but background, border and headline stay null. Null colors fail isValidColor
	 * in InstreamViewLinker and are not applied.
	 */
	private void extractPlacementStyle(JSONObject placement){
		try {
			this.colorCTA = placement.getString("ctaColor");
			this.colorCTAText = placement.getString("ctaTextColor");
			this.colorBackground = placement.getString("backgroundColor");
			this.colorBorder = placement.getString("borderColor");
			this.colorHeadlineText = placement.getString("headerTextColor");
		} catch (Exception e) {
			Logger.BelbelixLog(Logger.Levels.WARN, "Could not parse style for Native In-Stream Ad: " + e.toString()); 
		}
	}
	
	public void setWasClicked(){
		this.wasClicked = true;
	}
	
	public boolean getWasClicked(){
		return this.wasClicked;
	}
	
	@Override
	public void imageHasLoaded(Bitmap bmp, String type) {
		// The superclass handling runs before the adapter is notified. The notification makes the
		// list call getView again, so the row can replace its progress bar with the loaded image.
		super.imageHasLoaded(bmp, type);
		try {
			mParent.notifyDataSetChanged();
		} catch (Exception e) {
			Logger.BelbelixLog(Logger.Levels.ERROR, "Fetched " + type + " but failed to notify Belbelix In-Stream Adapter");
		}
	}
	
	public String getHeadlineColor(){
		return this.colorHeadlineText;
	}
	
	public String getBorderColor(){
		return this.colorBorder;
	}
	
	public String getBackgroundColor(){
		return this.colorBackground;
	}
	
	public String getCTATextColor(){
		return this.colorCTAText;
	}
	
	public String getCTAColor(){
		return this.colorCTA;
	}
}

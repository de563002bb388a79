/*
 * Builds the list row for one in-stream ad from the layout and view IDs given to setCustomLayout.
 * It applies the placement colors and binds the CTA click. initialize must run first, because it
 * sets the inflater, the context and the static pattern and animation that createAdView uses. A
 * clicked ad gets a hidden row 1 pixel high. An ad whose image is not ready gets an indeterminate
 * progress bar placed beside its image view, and the row is swapped for the image when a later
 * redraw finds it ready.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.utils.Logger;
import com.belbelix.androidsdk.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstreamViewLinker {
	
	private Context mContext;
	private RelativeLayout container = null;
	private LayoutInflater layoutInflater;
	/**
	 * These two are static, so every linker shares them and each call to initialize replaces them.
	 */
	private static Pattern hexPattern;
	private static AlphaAnimation fadeIn ;
	private InstreamController mParent;
	/**
	 * These stay 0 until setCustomLayout runs, and createAdView inflates layoutId.
	 */
	private int layoutId;
	private int headlineId;
	private int imageId;
	private int containerId;
	private int actionId;
	        
	public void initialize(Context context , Activity ref, InstreamController parent){
		this.layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mParent = parent;
        Utils.setActivity(ref);
		// A color must match this pattern before Color.parseColor is called. Eight-digit forms
		// that include alpha do not match.
		InstreamViewLinker.hexPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
		// Fades from fully transparent to opaque over 400 ms.
		InstreamViewLinker.fadeIn = new AlphaAnimation(0, 1);
        InstreamViewLinker.fadeIn.setDuration(400);
	}
	public void setCustomLayout(int layoutID, int containerID, int headlineID,
			int imageID, int actionID) {
		this.layoutId = layoutID;
		this.headlineId = headlineID;
		this.imageId = imageID;
		this.containerId = containerID;
		this.actionId = actionID;
		
	}

	/**
	 * Returns false for null or empty input without using the pattern. Any other input needs
	 * initialize to have run, or hexPattern is still null.
	 */
	private static boolean isValidColor(String color){
		if(color != null && !color.isEmpty()) {
			Matcher matcher = InstreamViewLinker.hexPattern.matcher(color);
			return matcher.matches();
		}
		return false;
	}
	
	private int convertDpToPx(float dp){
		// Rounds to the nearest pixel. At density 2.0, 95 dp gives 190.5, which is cut to 190.
		return (int) (this.mContext.getResources().getDisplayMetrics().density * dp + 0.5f);
	}
	
	public View createAdView(View convertView, final InstreamAdFormat content){

		// A fresh view is inflated on every call, and convertView is ignored.
		final View vi = this.layoutInflater.inflate(layoutId,null);
		if(content.getWasClicked()){
			// A clicked ad becomes a row 1 pixel high and GONE, returned before any field is
			// bound.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
			vi.setLayoutParams(layoutParams);
			vi.setVisibility(View.GONE);
			return vi;
		}
		try{
			ImageView fieldImage;
			TextView fieldHeadline;
			Button fieldButton;
			container = (RelativeLayout) vi.findViewById(containerId);
			RelativeLayout preloaderView = new RelativeLayout(mContext);
			fieldHeadline = (TextView) vi.findViewById(headlineId);
			fieldHeadline.setText(content.getHeadline());
			fieldImage = (ImageView) vi.findViewById(imageId);
			fieldButton = (Button) vi.findViewById(actionId);
			String ctaText = content.getCTAText();
			// Replaces the layout's own button text only when the CTA text is 1 to 30 characters
			// long.
			if (ctaText != null && ctaText.length() <= 30 && ctaText.length() >=1){
			     fieldButton.setText(ctaText);
			}
			
			//style elements
			if (isValidColor(content.getHeadlineColor()))
				fieldHeadline.setTextColor(Color.parseColor(content.getHeadlineColor()));
			if (isValidColor(content.getCTAColor()))
				fieldButton.setBackgroundColor(Color.parseColor(content.getCTAColor()));
			if (isValidColor(content.getCTATextColor()))
				fieldButton.setTextColor(Color.parseColor(content.getCTATextColor()));
			
			//style border
			GradientDrawable gd = new GradientDrawable();
			// Draws a 2 px border and/or a fill, depending on which colors are valid. When neither
			// is valid, the container keeps its layout background.
			if(isValidColor(content.getBackgroundColor()) && isValidColor(content.getBorderColor())){
				gd.setColor(Color.parseColor(content.getBackgroundColor()));
				gd.setStroke(2, Color.parseColor(content.getBorderColor()));
				container.setBackgroundDrawable(gd);
			}else if (isValidColor(content.getBorderColor())){
				gd.setStroke(2, Color.parseColor(content.getBorderColor()));
				container.setBackgroundDrawable(gd);
			}else if (isValidColor(content.getBackgroundColor())){
				gd.setColor(Color.parseColor(content.getBackgroundColor()));
				container.setBackgroundDrawable(gd);
			}
			
			//load image/icon
			Bitmap imageBmp = null;
			boolean isReady = false;
			
			// The icon is used when it has a positive size; otherwise the image is used. When
			// neither has a size, the row shows the progress bar.
			if (content.getIconHeight() > 0 && content.getIconWidth() > 0) {
				isReady = content.isIconReady();
				imageBmp = content.getIcon();
			} else if (content.getImageHeight() > 0 && content.getImageWidth() > 0) {
				isReady = content.isImageReady();
				imageBmp = content.getImage();
			}
			
			if (isReady) {
				if (preloaderView != null){
					preloaderView.setVisibility(View.GONE);
				}
				fieldImage.setImageBitmap(imageBmp);
				fieldImage.setScaleType(ImageView.ScaleType.FIT_XY);
				// Fades the image in only the first time it is shown, so later redraws of the row
				// do not repeat the fade.
				if (!content.imageWasShown()) {
					 fieldImage.startAnimation(InstreamViewLinker.fadeIn);
					 content.registerImageShown();
				}
			}else {
				if (!content.viewWasShown()){
					 vi.startAnimation(InstreamViewLinker.fadeIn); 
				}
				RelativeLayout.LayoutParams lp_bar = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp_bar.addRule(RelativeLayout.CENTER_IN_PARENT);
				ProgressBar progressBar = new ProgressBar(mContext);
				progressBar.setLayoutParams(lp_bar);
				progressBar.setIndeterminate(true);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The preloader is 95 by 80 dp. It is inserted at the image view's index, so it
				// sits in the image's place within the parent.
				lp.width = this.convertDpToPx(95);
				lp.height =this.convertDpToPx(80);
				preloaderView.setLayoutParams(lp);
				preloaderView.addView(progressBar);
				ViewGroup fieldImageParent = (ViewGroup) fieldImage.getParent();
				fieldImageParent.addView(preloaderView, fieldImageParent.indexOfChild(fieldImage));
			}
	
			if (vi != null) {
				// Any click listener on the whole row is removed, so only the CTA button responds
				// to taps.
				vi.setOnClickListener(null);
				bindListeners(vi, content, fieldButton);
			}
		} catch (Exception e) { 
			e.printStackTrace();
			// This passes a message with a null exception, and sendToAdListener forwards
			// adDidFailToLoad only when an exception is given. The listener therefore receives
			// nothing, and the partly filled row is still returned.
			mParent.sendToAdListener(AdListenerEvents.adDidFailToLoad,"Could not render a Native Ad: " + e.toString(), null, null);
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not render a Native Ad: " + e.toString());
		}
		return vi;
	} 

	/**
	 * A listener is bound only when both a destination URL and a button exist. On a click, the ad
	 * is marked clicked and the listener is told the user is leaving. The list is then redrawn so
	 * the row collapses, and the browser is opened last.
	 */
	private void bindListeners(final View vi, final InstreamAdFormat content, Button ctaButton) {
		if (content.getDestinationUrl() != null && ctaButton != null){
			try {
				ctaButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						content.setWasClicked();
						mParent.sendToAdListener(AdListenerEvents.userWillLeaveApp,null, null, null);
						mParent.awake();
						Utils.redirectToBrowser(content.getDestinationUrl());
					}
				});
			} catch (Exception e){
				Logger.BelbelixLog(Logger.Levels.WARN, "Failed to bind a click listener to View");
			}
		}else{
			Logger.BelbelixLog(Logger.Levels.ERROR, "Could not bind a click listener to View");
		}
	}
}

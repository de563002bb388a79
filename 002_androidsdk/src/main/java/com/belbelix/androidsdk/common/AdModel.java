/*
 * Holds one native ad parsed from a JSON object and tracks its display and image-loading state.
 * The constructor rejects objects that lack any required key, then feeds every key to
 * registerField, which stores known fields and logs the rest. loadImageAsset and loadIconAsset
 * start fetches through ImageManager, moving their status from IDLE to LOADING and then to FETCHED
 * or back to IDLE, and call the subclass's imageAssetHasLoaded or imageAssetFailedToLoad. getImage
 * and getIcon return a bitmap only once the matching status is FETCHED. The view flags and view
 * reference are plain setters the caller drives.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;
import android.view.View;

import com.belbelix.androidsdk.common.logging.AvocarotLogger;
import com.belbelix.androidsdk.common.managers.ImageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the Data Model for Belbelix Ad
 *
 */
public abstract class AdModel implements ImageListener{

    /**
     * Known JSON keys of an ad, each flagged as required or optional for isValidResponse.
     */
    enum Fields {

        SUB_HEADLINE("subHeadline", false),
        CTA_TEXT("ctaText", false),
        ICON_IMAGE("iconImage", false),
        IMAGE("image", true),
        HEADLINE("headline", true),
        DESTINATION_URL("destinationUrl", true),
        TRACKERS("trackers",true);

        /**
         * Filled once from the required flags when the enum is initialised, giving the keys image,
         * headline, destinationUrl and trackers.
         */
        static Set<String> requiredFields = new HashSet<String>();

        static {
            for(Fields f: Fields.values()) {
                if(f.required) requiredFields.add(f.key);
            }
        }

        private final String key;
        private final Boolean required;

        Fields(String key, Boolean required) {
            this.key = key;
            this.required = required;
        }


        /**
         * Linear search by JSON key; it returns null for a key that matches no constant, which
         * registerField then logs and skips.
         */
        static Fields getValidField(String key) {
            for(Fields f: Fields.values()) {
                if(f.key.equals(key)) return f;
            }
            return null;
        }
    }

    //Ad Properties
    private String headline = null;
    private String subHeadline = null;
    private String ctaText = null;
    private String destinationUrl = null;
    private String imageUrl = null;
    private String iconImageUrl = null;
    private String mRequestID = null;
    private int imageWidth =  0;
    private int imageHeight = 0;
    private int iconImageWidth =  0;
    private int iconImageHeight = 0;

    //Ad flags
    private boolean viewWasShown = false;
    private boolean viewStartedTracking = false;
    /**
     * Only ever set true, and only after validation, so every constructed instance reports isValid
     * true even when some field values failed to parse.
     */
    private boolean adIsValid = false;
    private ControllerStatus iconStatus = ControllerStatus.IDLE;
    private ControllerStatus imageStatus = ControllerStatus.IDLE;

    //Impressions
    private ArrayList<String> impressionUrls = new ArrayList<String>();

    private View mView = null;

    public AdModel(JSONObject properties,String requestID) throws IllegalArgumentException,Exception{

        //Check that all required properties are present
        if(!AdModel.isValidResponse(properties)) {
            throw new IllegalArgumentException("AdModel was initialized with invalid JSONObject");
        }

        //Initialize and set properties
        adIsValid = true;
        mRequestID = requestID;
        for (Iterator<String> iter = properties.keys(); iter.hasNext();) {
            String key = iter.next();
            // Android's JSONObject.getString turns nested objects and arrays into their JSON text,
            // which registerField parses again, and turns a JSON null into the text "null".
            registerField(Fields.getValidField(key), properties.getString(key));
        }

    }

    //Check if AdResponse contains all the mandatory fields
    private static boolean isValidResponse(JSONObject properties) {
        // Collects the response's keys into a set so containsAll can check every required key at
        // once; extra keys are allowed, but keys {headline, image, destinationUrl} give false
        // because trackers is missing.
        final Iterator<String> keysIterator = properties.keys();
        Set<String> responseKeys = new HashSet<String>();
        while(keysIterator.hasNext()) responseKeys.add(keysIterator.next());
        return responseKeys.containsAll(Fields.requiredFields);
    }

    /**
     * Parse errors in one field are caught and logged here, so they never abort construction; a
     * partly parsed field keeps whatever was assigned before the error.
     */
    protected void registerField(Fields field, String value) {
        if (field != null && value != null) {
            try {
                switch(field) {
                    case HEADLINE: this.headline = value; break;
                    case SUB_HEADLINE: this.subHeadline = value; break;
                    case DESTINATION_URL: this.destinationUrl = value; break;
                    case CTA_TEXT: this.ctaText = value; break;
                    case IMAGE:
                        {
                            // The value must be an object with url, height and width; the casts
                            // need integer JSON numbers, so a height of 250.5 throws after
                            // imageUrl is set, leaving both sizes at 0.
                            JSONObject imageObj = new JSONObject(value);
                            this.imageUrl = (String) imageObj.get("url");
                            this.imageHeight = (Integer) imageObj.get("height");
                            this.imageWidth = (Integer) imageObj.get("width");
                            break;
                        }
                    case ICON_IMAGE:
                        {
                            // The text "null" comes from a JSON null value; the icon then stays
                            // unset here, and loadIconAsset falls back to the main image.
                            if(value != null && !value.equals("null")) {
                                JSONObject imageObj = new JSONObject(value);
                                this.iconImageUrl = (String) imageObj.get("url");
                                this.iconImageHeight = (Integer) imageObj.get("height");
                                this.iconImageWidth = (Integer) imageObj.get("width");
                            }
                            break;
                        }
                    case TRACKERS: {
                        JSONArray trackersObj = new JSONArray(value);
                        for (int i = 0; i < trackersObj.length(); i++) {
                            // Only trackers whose type is "impression" are kept, so for [{type:
                            // impression, url: a}, {type: other, url: b}] the list gains just a.
                            if(trackersObj.getJSONObject(i).getString("type").equals("impression")) {
                                impressionUrls.add(trackersObj.getJSONObject(i).getString("url"));
                            }
                        }
                        break;
                    }
                }
            } catch(Exception e){
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Could not parse key for JSON response for " +  field.key + ": " + e.toString());
            }
        } else {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Could not register Native Ad property because field was empty");
        }
    }

    //Flag Handling
    public void registerViewStartedTracking() {
        viewStartedTracking = true;
    }

    public void registerViewWasShown() {
        viewWasShown = true;
    }

    public void registerView(View adView){
        mView = adView;
    }

    public boolean isViewShown(){ return viewWasShown; }

    public boolean isViewTracking(){
        return viewStartedTracking;
    }

    //Public Flag Helper
    public boolean isValid() {
        return adIsValid;
    }

    /*********************Getters***************/

    public boolean isImageAvailable(){
        return imageStatus == ControllerStatus.FETCHED;
    }

    public boolean isIconAvailable(){
        return iconStatus == ControllerStatus.FETCHED;
    }

    public String getHeadline(){
        return headline;
    }

    public String getSubHeadline(){
        return subHeadline;
    }

    public String getDestinationUrl(){
        return destinationUrl;
    }

    public String getCTAText(){
        return ctaText;
    }

    public String getRequestID(){
        return mRequestID;
    }

    public int getImageWidth(){
        return imageWidth;
    }
    public int getImageHeight(){
        return imageHeight;
    }
    public int getIconWidth(){
        return iconImageWidth;
    }
    public int getIconHeight(){
        return iconImageHeight;
    }

    public View getView(){
        return mView;
    }

    /**
     * Asks ImageManager for the bitmap, with no listener, only after the fetch has reported
     * success; before that it returns null.
     */
    public Bitmap getImage(){
        return isImageAvailable() ? ImageManager.getImageWithKey(imageUrl, null) : null;
    }

    public Bitmap getIcon()
    {
        return isIconAvailable() ? ImageManager.getImageWithKey(iconImageUrl,null) : null;
    }

    /**
     * Returns the model's own list rather than a copy, so any changes the caller makes show up in
     * the model.
     */
    public ArrayList getImpressionUrls(){
        return impressionUrls;
    }

    //Trigger asset load
    @Override
    public void loadImageAsset(){

        // The catch covers only starting the fetch; failures of the fetch itself arrive through
        // onFailure.
        try {

            //Return if Image is already loading or loaded
            if(imageStatus.equals(ControllerStatus.LOADING) || imageStatus.equals(ControllerStatus.FETCHED))
                return;

            //Set controller status to loading
            imageStatus = ControllerStatus.LOADING;

            // A call made while LOADING or after FETCHED returns early, so at most one image fetch
            // is in flight; onFailure resets the status to IDLE so a later call retries.
            ImageManager.getImageWithKey(this.imageUrl, new ImageManager.ImageManagerListener() {
                @Override
                public void onSuccess() {
                    imageStatus = ControllerStatus.FETCHED;
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Fetched IMAGE for Native Ad");
                    imageAssetHasLoaded();

                }

                @Override
                public void onFailure() {
                    imageStatus = ControllerStatus.IDLE;
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Could not load IMAGE for Native Ad");
                    imageAssetFailedToLoad();
                }
            });


        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Failed to initiate load task for IMAGE: " + e.toString());
        }


    }

    @Override
    public void loadIconAsset() {
        try {

            //Return if Image is already loading or loaded
            if(iconStatus.equals(ControllerStatus.LOADING) || iconStatus.equals(ControllerStatus.FETCHED))
                return;

            // With no usable icon in the response, the main image URL and size are reused, so the
            // icon and image fetches then target the same URL.
            if(this.iconImageUrl == null){
                this.iconImageUrl = imageUrl;
                this.iconImageHeight = imageHeight;
                this.iconImageWidth = imageWidth;
            }

            //Set controller status to loading
            iconStatus = ControllerStatus.LOADING;

            ImageManager.getImageWithKey(this.iconImageUrl, new ImageManager.ImageManagerListener() {
                @Override
                public void onSuccess() {
                    iconStatus = ControllerStatus.FETCHED;
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, "Fetched ICON for Native Ad");
                    // Icon and image share these subclass callbacks, so a subclass tells them
                    // apart through isIconAvailable and isImageAvailable.
                    imageAssetHasLoaded();

                }

                @Override
                public void onFailure() {
                    iconStatus = ControllerStatus.IDLE;
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, "Could not load ICON for Native Ad");
                    imageAssetFailedToLoad();
                }
            });

        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, "Failed to initiate load task for ICON: " + e.toString());
        }
    }

    @Override
    public abstract void imageAssetHasLoaded();

    @Override
    public abstract void imageAssetFailedToLoad();
}

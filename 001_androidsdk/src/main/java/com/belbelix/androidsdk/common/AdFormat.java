/*
 * Parses one native ad from a JSON object and tracks its assets and impressions. The constructor
 * rejects any object that lacks a required key, then stores each recognised key. Text fields are
 * stored directly; image and icon start a background download whose result comes back through
 * imageHasLoaded; impression tracker URLs go into a state map. Impression requests report back
 * through impressionResult, and once every tracker is done the owning BelbelixBase receives
 * onAdImpression. These callbacks write the image status and tracker state, and the query methods
 * read them.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFormat implements ImageLoadListener, ImpressionLoadListener {

    private Bitmap image;
    private Bitmap icon;
    private AdTypes mType;
    private ImageStatus imageStatus;
    private ImageStatus iconStatus;

    private boolean viewWasShown = false;
    private boolean imageWasShown = false;
    private boolean adIsValid = false;

    private String iconImageUrl;
    private String imageUrl;
    private String destinationUrl;
    private String headline;
    private String subHeadline;
    private String ctaText;
    private String mRequestID;
    private int iconImageHeight;
    private int iconImageWidth;
    private int imageHeight;
    private int imageWidth;

    /**
     * Maps each impression URL to its state (0, 1 or 2, as noted below); duplicate URLs share one
     * entry.
     */
    private HashMap<String,Integer> impressionTrackers = new HashMap<String, Integer>();
    /**
     * Both listeners are this object itself, handed out so that download and impression tasks can
     * report back to it.
     */
    private ImageLoadListener mImageListener = this;
    private ImpressionLoadListener mImpressionListener = this;
    private BelbelixBase mParent = null;
    private View mView = null;

    /**
     * Known JSON keys; the second value marks the keys the constructor demands, which are image,
     * headline, destinationUrl and trackers.
     */
    enum Fields {
        SUB_HEADLINE("subHeadline", false),
        CTA_TEXT("ctaText", false),
        ICON_IMAGE("iconImage", false),
        IMAGE("image", true),
        HEADLINE("headline", true),
        DESTINATION_URL("destinationUrl", true),
        TRACKERS("trackers", true);

        private final String key;
        private final Boolean required;
        static Set<String> requiredFields = new HashSet<String>();

        static {
            // Runs after all the constants exist, so requiredFields holds the four required keys
            // before any AdFormat is validated.
            for (Fields field : Fields.values()) {
                if (field.required) {
                    requiredFields.add(field.key);
                }
            }
        }

        Fields(String key, Boolean required) {
            this.key = key;
            this.required = required;
        }

        /**
         * Looks up a constant by exact key match; an unknown key gives null, which registerField
         * logs as a warning and skips.
         */
        static Fields getValidField(String AppForKey) {
            for (Fields validField : Fields.values()) {
                if (validField.key.equals(AppForKey)) {
                    return validField;
                }
            }
            return null;
        }
    }

    public AdFormat(JSONObject jsonValues, AdTypes type, BelbelixBase parent) throws IllegalArgumentException, Exception {

        // Validation checks only that the keys exist. Their values are parsed later, and a bad
        // value is logged, not thrown.
        if (!isValidResponse(jsonValues)) {
            throw new IllegalArgumentException("JSONObject is not valid!");
        }
        // Set only after validation passes; a failed validation makes the constructor throw before
        // this line.
        adIsValid = true;
        this.mType = type;
        mParent = parent;
        Iterator<String> keys = jsonValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getString returns nested objects and arrays as JSON text, which registerField
                // parses again.
                registerField(Fields.getValidField(key), jsonValues.getString(key));
            } catch (JSONException e){
                Logger.BelbelixLog(Logger.Levels.INFO, "Could not register field for Native Ad: " + e.toString());
            }
        }
    }

    private boolean isValidResponse(JSONObject jsonObject) {
        Iterator<String> jsonKeys = jsonObject.keys();
        Set<String> responseKeys = new HashSet<String>();
        while (jsonKeys.hasNext()) {
            responseKeys.add(jsonKeys.next());
        }
        // Extra keys are allowed. For example, a response with headline, image and trackers but no
        // destinationUrl fails this check.
        return responseKeys.containsAll(Fields.requiredFields);
    }

    private void registerField(Fields field, String value) {
        if (field == null) {
            Logger.BelbelixLog(Logger.Levels.WARN,
                    "Could not register Native Ad property because field was empty");
        } else {

            try {
                switch (field) {
                    case HEADLINE:
                        headline = value;
                        break;
                    case SUB_HEADLINE:
                        subHeadline = value;
                        break;
                    case DESTINATION_URL:
                        destinationUrl = value;
                        break;
                    case CTA_TEXT:
                        ctaText = value;
                        break;
                    case IMAGE: {
                        // The value must be an object with a string url and integer height and
                        // width. A failure after url is read leaves imageUrl set but starts no
                        // download.
                        JSONObject imageObj = new JSONObject(value);
                        imageUrl = (String) imageObj.get("url");
                        imageHeight = (Integer) imageObj.get("height");
                        imageWidth = (Integer) imageObj.get("width");

                        // The status becomes LOADING before the task starts, so isImageReady and
                        // isImageFailed both stay false until the callback sets FETCHED or FAILED.
                        imageStatus = ImageStatus.LOADING;
                        // The tag string is the type that imageHasLoaded matches to decide which
                        // asset to fill.
                        ImageLoadTask currentImgLoadTask = new ImageLoadTask(this, "IMAGE");
                        currentImgLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                         break;
                    }
                    case ICON_IMAGE: {
                         JSONObject iconImageObj = new JSONObject(value);
                        iconImageUrl = (String) iconImageObj.get("url");
                        iconImageHeight = (Integer) iconImageObj.get("height");
                        iconImageWidth = (Integer) iconImageObj.get("width");

                        iconStatus = ImageStatus.LOADING;
                        ImageLoadTask currentIconLoadTask = new ImageLoadTask(this, "ICON");
                        currentIconLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconImageUrl);

                        break;
                    }
                    case TRACKERS: {
                        // Only entries typed impression are kept, and each starts at 0. Example:
                        // [{type: impression, url: A}, {type: click, url: B}, {type: impression,
                        // url: A}] gives {A: 0}.
                        JSONArray trackersObj = new JSONArray(value);
                        for (int i = 0; i < trackersObj.length(); i++) {
                            if (trackersObj.getJSONObject(i).getString("type").equals("impression")) {
                                impressionTrackers.put(trackersObj.getJSONObject(i).getString("url"), 0);
                            }
                        }
                        break;

                    }
                }

            } catch (Exception e) {
                // Parse errors inside any single field land here, so one bad field does not stop
                // the constructor from registering the other keys.
                Logger.BelbelixLog(Logger.Levels.ERROR,
                        "Could not parse key for JSON response of Native Ad: " + e.toString());
            }
        }
    }

    public void registerAppearance() {
        viewWasShown = true;
    }

    public void registerImageShown() {
        imageWasShown = true;
    }

    public void registerView(View vi) {
        mView = vi;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getCTAText() {
        return ctaText;
    }

    /**
     * The requestId of the response that carried this ad, kept for log reports.
     */
    public String getRequestID() {
        return mRequestID;
    }

    public void setRequestID(String requestID) {
        mRequestID = requestID;
    }

    public View getView() {
        return mView;
    }

    public boolean isImageReady() {
        // A null status, which means no image was registered, reads as not ready and also as not
        // failed.
        return imageStatus == ImageStatus.FETCHED ? true : false;
    }

    public boolean isIconReady() {
        return iconStatus == ImageStatus.FETCHED ? true : false;
    }

    public boolean isImageFailed() {
        return imageStatus == ImageStatus.FAILED ? true : false;
    }

    public boolean isIconFailed() {
        return iconStatus == ImageStatus.FAILED ? true : false;
    }

    public boolean viewWasShown() {
        return viewWasShown;
    }

    public boolean imageWasShown() {
        return imageWasShown;
    }

    public boolean isValid() {
        return adIsValid;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getIconWidth() {
        return iconImageWidth;
    }

    public int getIconHeight() {
        return iconImageHeight;
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public AdTypes getType() {
        return mType;
    }

    public ImageLoadListener getImageListener() {
        return mImageListener;
    }

    public ImpressionLoadListener getImpressionListener() {
        return mImpressionListener;
    }

    public HashMap getImpressionUrls() {
        // Returns the live map, so any change a caller makes alters the tracking state.
        return impressionTrackers;
    }

    // Tracker states: 0 = pending, 1 = tracking, 2 = done or timed out
    public boolean impressionsTracked() {
        // With no trackers this stays false. Otherwise it is true only when every entry is 2: {A:
        // 2, B: 1} gives false, and {A: 2, B: 2} gives true.
        if (impressionTrackers.isEmpty()) {
            return false;
        }

        Iterator<Map.Entry<String, Integer>> iterator = impressionTrackers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> pairs = iterator.next();
            if (pairs.getValue() == 0 || pairs.getValue() == 1) {
                return false;
            }
        }
        return true;
    }

    public boolean trackingImpressions() {
        // True if any request is in flight; an empty map gives false.
        Iterator<Map.Entry<String, Integer>> iterator = impressionTrackers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> pairs = iterator.next();
            if (pairs.getValue() == 1) {
                return true;
            }
        }
        return false;
    }

    public void registerTrackingImpression(String forKey) {
        impressionTrackers.put(forKey, 1);
    }

    public void registerTimeOutImpression(String forKey) {
        // A timeout counts as done for impressionsTracked but does not itself send onAdImpression;
        // only impressionResult checks for completion.
        impressionTrackers.put(forKey, 2);
    }

    @Override
    public void imageHasLoaded(Bitmap bmp, String type) {
        // A null bitmap marks the matching asset as failed and leaves the stored image or icon as
        // it was.
        if (bmp == null) {
            if (type.equals("IMAGE")) {
                imageStatus = ImageStatus.FAILED;
            } else if (type.equals("ICON")) {
                iconStatus = ImageStatus.FAILED;
            }
            Logger.BelbelixLog(Logger.Levels.WARN, "Could not load image for Native Ad");
            return;
        }

        if (type.equals("IMAGE")) {
            image = bmp;
             imageStatus = ImageStatus.FETCHED;
        } else if (type.equals("ICON")) {
            icon = bmp;
             iconStatus = ImageStatus.FETCHED;
        }
        Logger.BelbelixLog(Logger.Levels.INFO, "Fetched " + type + " for Native Ad");
    }

    @Override
    public void impressionResult(Boolean result, String forKey) {
        // A success marks the URL done and, once every tracker is 2, notifies the parent; this
        // repeats on each later success while all trackers stay done. A failure puts the URL back
        // to 0, pending.
        if (result) {
            impressionTrackers.put(forKey, 2);
            if (impressionsTracked()) {
                mParent.sendToAdListener(AdListenerEvents.onAdImpression, "Registered Ad impression successfully" , null, null);
                Logger.BelbelixLog(Logger.Levels.INFO, "Registered Native Ad impression successfully");
            }
        } else {
            impressionTrackers.put(forKey, 0);
        }
    }
}

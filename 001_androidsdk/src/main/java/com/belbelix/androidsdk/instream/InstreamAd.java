/*
 * Holds one in-stream ad built from a server JSON object plus placement styling. The constructor
 * checks that every required key is present, routes each known key to a field, starts background
 * downloads for the main image and icon, and then copies the placement colors. Downloads report
 * back through imageHasLoaded, which stores the bitmap, marks it READY and refreshes the shared
 * adapter. Impression tracker URLs live in a map whose per-URL state moves from 0 (pending) to 1
 * (request in flight) to 2 (done). A failed request sends the URL back to 0 for another try.
 */
package com.belbelix.androidsdk.instream;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.ControllerStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstreamAd implements ImageLoadListener, ImpressionLoadListener {

    private String headline;
    private String subHeadline;
    private String ctaText;
    private String destinationUrl;

    private String colorCTA;
    private String colorCTAText;
    private String colorBackground;
    private String colorBorder;
    private String colorHeadlineText;

    private String iconImageUrl;
    private int iconImageWidth;
    private int iconImageHeight;

    private String imageUrl;
    private int imageWidth;
    private int imageHeight;

    /**
     * Set by registerAppearance and registerImageShown and never reset here, so they only record
     * that the cell or image was shown at least once.
     */
    private boolean cellWasShown;
    private boolean imageIsShown;

    /**
     * Maps each impression URL to its tracking state: 0 is untracked or failed, 1 is in flight, 2
     * is finished by success or timeout.
     */
    private HashMap<String, Integer> impressionTrackers = new HashMap<String, Integer>();
    /**
     * Null until the matching key is registered, LOADING while the download runs, and READY after
     * imageHasLoaded.
     */
    private ControllerStatus imageStatus;
    private ControllerStatus iconStatus;
    private Bitmap image;
    private Bitmap icon;

    /**
     * Both listeners are this object, so tasks calling back through the getters land in
     * imageHasLoaded and impressionResult.
     */
    private ImageLoadListener mImageListener = this;
    private ImpressionLoadListener mImpressionListener = this;

    public InstreamAd(JSONObject jsonValues, JSONObject placementDetails) throws IllegalArgumentException, Exception {
        // Rejects the object before any field is set or download started if image, headline,
        // destinationUrl or trackers is absent.
        if (!isValid(jsonValues)) {
            throw new IllegalArgumentException("JSONObject is not valid!");
        }

        Iterator<String> keys = jsonValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Unknown keys map to null and are skipped by registerField. getString hands
                // nested objects and arrays over as JSON text, which registerField parses again.
                registerField(Fields.getValidField(key), jsonValues.getString(key));
            } catch (JSONException e) {
                // A key whose value cannot be read is logged and skipped rather than failing
                // construction.
                e.printStackTrace();
            }
        }

        // A missing color key is caught inside extractPlacementStyle, so styling never prevents
        // the ad from being built.
        extractPlacementStyle(placementDetails);
    }
    /*  ISVALID RESPONSE */
    private boolean isValid(JSONObject jsonObject) {
        // Collecting the keys into a set makes the check ignore order and extra keys.
        Iterator<String> jsonKeys = jsonObject.keys();
        Set<String> responseKeys = new HashSet<String>();
        while (jsonKeys.hasNext()) {
            responseKeys.add(jsonKeys.next());
        }
        return responseKeys.containsAll(Fields.requiredFields);
    }
/*  DO REGISTRATION   */
    private void registerField(Fields field, String value) {
        // A null field, which comes from an unknown key, is ignored.
        if (field != null) {
            try {
                switch (field) {
                case SUB_HEADLINE:
                    subHeadline = value;
                    break;
                case CTA_TEXT:
                    ctaText = value;
                    break;
                case ICON_IMAGE:
                    JSONObject iconImageObj = new JSONObject(value);
                    // The casts need url to be a String and width and height to be JSON integers.
                    // A size such as 12.5 fails the cast and surfaces as the
                    // IllegalArgumentException below.
                    iconImageUrl = (String) iconImageObj.get("url");
                    iconImageHeight = (int) iconImageObj.get("height");
                    iconImageWidth = (int) iconImageObj.get("width");
                    iconStatus = ControllerStatus.LOADING;
                    // The download starts as soon as the key is seen, during construction. The
                    // "ICON" tag is what imageHasLoaded matches on.
                    InstreamImageLoadTask currentIconLoadTask = new InstreamImageLoadTask(this, "ICON");
                    currentIconLoadTask.execute(iconImageUrl);

                    break;
                case IMAGE:
                    JSONObject imageObj = new JSONObject(value);
                    imageUrl = (String) imageObj.get("url");
                    imageHeight = (int) imageObj.get("height");
                    imageWidth = (int) imageObj.get("width");
                    imageStatus = ControllerStatus.LOADING;
                    InstreamImageLoadTask currentImgLoadTask = new InstreamImageLoadTask(this, "IMAGE");
                    currentImgLoadTask.execute(imageUrl);
                    break;
                case HEADLINE:
                    headline = value;
                    break;
                case DESTINATION_URL:
                    destinationUrl = value;
                    break;
                case TRACKERS:
                    JSONArray trackersObj = new JSONArray(value);
                    // Only entries whose type is impression are kept, and each starts at state 0.
                    // A repeated URL collapses to one entry. An empty array leaves the map empty,
                    // which impressionsTracked treats as all tracked.
                    for (int i = 0; i < trackersObj.length(); i++) {
                        if (trackersObj.getJSONObject(i).getString("type").equals("impression")) {
                            impressionTrackers.put(trackersObj.getJSONObject(i).getString("url"), 0);
                        }
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // Any parse or cast error in a value is rethrown with the raw value in the
                // message, and it escapes the constructor.
                throw new IllegalArgumentException("JSONObject key (" + value + ") has an invalid value.");
            }
        }
    }

    private void extractPlacementStyle(JSONObject placement) {

        try {
            // Reads stop at the first missing key: colors read before it stay set, and the rest
            // stay null.
            colorCTA = placement.getString("ctaColor");
            colorCTAText = placement.getString("ctaTextColor");
            colorBackground = placement.getString("backgroundColor");
            colorBorder = placement.getString("borderColor");
            colorHeadlineText = placement.getString("headerTextColor");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change the tracking state.
     */
    public HashMap getImpressionUrls() {
        return this.impressionTrackers;
    }

    public boolean impressionsTracked() {
        for (Map.Entry<String, Integer> map : this.impressionTrackers.entrySet()) {
            // True only when every URL is at 2. For example, states {2, 1} give false, and an
            // empty map gives true.
            if (map.getValue() == 0 || map.getValue() == 1) {
                return false;
            }
        }
        return true;
    }

    public boolean trackingImpressions() {
        for (Map.Entry<String, Integer> map : this.impressionTrackers.entrySet()) {
            // True if any URL is at 1, meaning a request was started but has not yet reported
            // back.
            if (map.getValue() == 1) {
                return true;
            }
        }
        return false;
    }

    public void registerTrackingImpression(String url) {
        this.impressionTrackers.put(url, 1);
    }

    public void registerTimeOutImpression(String url) {
        // Marks the URL finished without a server result, which lets impressionsTracked become
        // true.
        this.impressionTrackers.put(url, 2);
    }

    public void registerAppearance() {
        cellWasShown = true;
    }

    public void registerImageShown() {
        imageIsShown = true;
    }

    public String getHeadlineColor() {
        return this.colorHeadlineText;
    }

    public String getBorderColor() {
        return this.colorBorder;
    }

    public String getBackgroundColor() {
        return this.colorBackground;
    }

    public String getCTATextColor() {
        return this.colorCTAText;
    }

    public String getCTAColor() {
        return this.colorCTA;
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

    public boolean cellWasShown() {
        return this.cellWasShown;
    }

    public boolean imageIsShown() {
        return this.imageIsShown;
    }

    public boolean isImageReady() {
        // False both while loading and when the ad had no image key, because the status is then
        // still null.
        if (this.imageStatus == ControllerStatus.READY) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isIconReady() {
        if (this.iconStatus == ControllerStatus.READY) {
            return true;
        } else {
            return false;
        }
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public int getImageHeight() {
        return this.imageHeight;
    }

    public int getIconWidth() {
        return this.iconImageWidth;
    }

    public int getIconHeight() {
        return this.iconImageHeight;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public ImpressionLoadListener getImpressionListener() {
        return this.mImpressionListener;
    }

    public ImageLoadListener getImageListener() {
        return this.mImageListener;
    }

    @Override
    public void imageHasLoaded(Bitmap bmp, String type) {
        // The tag decides which slot is filled. Any other tag changes nothing but still triggers
        // the refresh.
        if (type.equals("IMAGE")) {
            image = bmp;
            this.imageStatus = ControllerStatus.READY;
        } else if (type.equals("ICON")) {
            icon = bmp;
            this.iconStatus = ControllerStatus.READY;
        }
        // Refreshes the shared list adapter so rows for this ad redraw with the new bitmap.
        InstreamAdapter.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void impressionResult(Boolean result, String url) {

        // Success moves the URL to 2, and failure resets it to 0 so it counts as untracked again.
        if (result) {
            impressionTrackers.put(url, 2);
        } else {
            impressionTrackers.put(url, 0);
        }
    }

    /**
     * Maps JSON keys to ad fields. The flag marks the keys that isValid insists on.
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

        Fields(String keyName, Boolean isRequired) {
            this.key = keyName;
            this.required = isRequired;
        }

        /**
         * Linear, exact, case-sensitive match on the key, returning null when nothing matches.
         */
        static Fields getValidField(String keyName) {
            for (Fields field : Fields.values()) {
                if (field.key.equals(keyName)) {
                    return field;
                }
            }
            return null;
        }

        static {
            // Static initializers run in text order, so this runs after all constants exist and
            // requiredFields is created. It leaves the set holding image, headline, destinationUrl
            // and trackers.
            for (Fields field : Fields.values()) {
                if (field.required) {
                    requiredFields.add(field.key);
                }
            }
        }
    }

}

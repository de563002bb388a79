/*
 * Wraps a raw HTTP reply and, once processResponse has run, exposes the parsed fields of the ad
 * server's JSON body. The factory only stores the HttpResponse, so every getter returns null,
 * false or zero until processResponse reads the body. AdLoadTask calls the factory and then
 * processResponse, in that order.
 */
package com.belbelix.androidsdk.common;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {

    private static final String ENCODING = "UTF-8";
    private boolean mIsValid = false;
    private boolean mIsFilled = false;
    private String mHtmlAd;
    private int mStatusCode;
    private String mServerMessage;
    private String mRequestID;
    private HttpResponse mResponse;
    private JSONArray mJSONSlots;
    private JSONObject mPlacementDetails;

    private AdResponse(HttpResponse response) {
        mResponse = response;
    }

    public static AdResponse createFromHttpResponse(HttpResponse response) {
        return new AdResponse(response);
    }

    public void processResponse() throws Exception {
        String sResponse = EntityUtils.toString(mResponse.getEntity(), ENCODING);
        // An empty body becomes an exception carrying the HTTP status line, which AdLoadTask
        // reports as a load failure.
        if (sResponse.isEmpty()) {
            throw new UnsupportedOperationException(mResponse.getStatusLine().toString());
        }

        JSONObject tempResponse = new JSONObject(sResponse);
        StatusLine status = mResponse.getStatusLine();

        // The body is parsed before the status is checked, so message and code are read for any
        // status and must be present in error replies too.
        mIsValid = status.getStatusCode() == 200 ? true : false;
        mServerMessage = tempResponse.getString("message");
        // This holds the server's code field from the body, not the HTTP status.
        mStatusCode = tempResponse.getInt("code");

        if (mIsValid) {
            mIsFilled = tempResponse.getBoolean("isFilled");
            mRequestID = tempResponse.getString("requestId");
            // For a filled reply, only the first ad's html goes into mHtmlAd, while all slots stay
            // available through getJSONSlots. An empty ads array throws here.
            if (mIsFilled) {
                mPlacementDetails = tempResponse.getJSONObject("placement");
                mJSONSlots = tempResponse.getJSONArray("ads");
                mHtmlAd = mJSONSlots.getJSONObject(0).getString("html");
            }
        }
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isFilled() {
        return mIsFilled;
    }

    public String getHtmlAd() {
        return mHtmlAd;
    }

    /**
     * The server's id for this request, read only on HTTP 200.
     */
    public String getRequestID() {
        return mRequestID;
    }

    public JSONObject getPlacementDetails() {
        return mPlacementDetails;
    }

    public String getMessage() {
        return mServerMessage;
    }

    public int getCode() {
        return mStatusCode;
    }

    public JSONArray getJSONSlots() {
        return mJSONSlots;
    }
}

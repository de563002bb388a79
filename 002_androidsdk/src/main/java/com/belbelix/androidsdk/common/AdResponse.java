/*
 * Wraps one HTTP reply from the ad server and, once processResponse has run, exposes its parsed
 * fields through getters; before that call every getter returns its default. The body is read as
 * UTF-8 JSON, and which fields get filled depends on the HTTP status and the isFilled flag.
 */
package com.belbelix.androidsdk.common;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processes Fetch Ad Response received from the Belbelix Server
 *
 */
public class AdResponse {

    private JSONArray mJSONSlots = null;
    private JSONObject mPlacementDetails = null;
    private String mRequestID = null;
    private int mStatusCode = 0;
    private boolean mIsValid = false;
    private boolean mIsFilled = false;
    private String mServerMessage = null;
    private JSONObject mDynamicLayout = null;
    private HttpResponse mResponse = null;

    private static final String ENCODING = "UTF-8";

    private AdResponse(HttpResponse response) {
        mResponse = response;
    }

    public static AdResponse createFromHttpResponse(HttpResponse response){
        return new AdResponse(response);
    }

    //Process final response
    public void processResponse() throws Exception{
        String sResponse = EntityUtils.toString(mResponse.getEntity(), ENCODING);

        // An empty body, such as from an error reply with no content, throws with the status line
        // text, and AdLoadTask reports that as a failure.
        if(sResponse.isEmpty()){
            throw  new UnsupportedOperationException(mResponse.getStatusLine().toString());
        }

        JSONObject tempResponse = new JSONObject(sResponse);
        StatusLine status = mResponse.getStatusLine();

        // message and code are read for any status, so a non-200 reply must still carry both keys,
        // or getString or getInt throws.
        mIsValid = status.getStatusCode() == 200;
        mServerMessage = tempResponse.getString("message");
        mStatusCode = tempResponse.getInt("code");

        // Example: status 200 with isFilled false sets the request ID but leaves placement,
        // dynamic layout and slots null.
        if(mIsValid){
            mIsFilled = tempResponse.getBoolean("isFilled");
            mRequestID = tempResponse.getString("requestId");
            if(mIsFilled){
                mPlacementDetails = tempResponse.getJSONObject("placement");
                // A malformed dynamicLayout is ignored and leaves mDynamicLayout null, while a
                // missing ads array below still throws.
                try{
                    if(mPlacementDetails.has("dynamicLayout")) {
                        mDynamicLayout = mPlacementDetails.getJSONObject("dynamicLayout");
                    }
                } catch (Exception e){
                }
                mJSONSlots = tempResponse.getJSONArray("ads");
            }
        }
    }

    //Getters & Setters
    public boolean isValid(){
        return mIsValid;
    }

    public boolean isFilled(){
        return mIsFilled;
    }

    public String getRequestID(){
        return mRequestID;
    }

    public JSONObject getPlacementDetails(){
        return mPlacementDetails;
    }

    public String getMessage(){
        return mServerMessage;
    }

    public int getCode(){ return mStatusCode; }

    public JSONArray getJSONSlots(){
        return mJSONSlots;
    }

    public JSONObject getDynamicLayout() {
        return mDynamicLayout;
    }

}

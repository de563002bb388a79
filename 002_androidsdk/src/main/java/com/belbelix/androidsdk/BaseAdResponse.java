/*
 * Parses a server ad response into fields that the controller reads through getters. The
 * constructor uses opt* lookups, so missing keys leave the JSON fields null, and missing strings
 * become empty. It then passes the configuration section on to DynamicConfiguration. The dynamic
 * layout is read only from inside the placement object.
 */
package com.belbelix.androidsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAdResponse {

	JSONArray jsonSlots = null;
	JSONObject placement = null;
	String requestId = null;
	String serverMessage = null;
	JSONObject dynamicLayout = null;
	JSONObject configuration = null;

    /*package*/ BaseAdResponse(JSONObject response) throws Exception {

        // optString returns an empty string for a missing key, so message and requestId are not
        // null after construction.
        this.serverMessage = response.optString("message");
        this.requestId = response.optString("requestId");
        this.placement = response.optJSONObject("placement");
        if ((this.placement != null) && this.placement.has("dynamicLayout")) {
            this.dynamicLayout = this.placement.optJSONObject("dynamicLayout");
        }
        this.configuration = response.optJSONObject("configuration");
        this.jsonSlots = response.optJSONArray("ads");

        // This is called even when configuration is null.
        DynamicConfiguration.update(this.configuration);

    }

				
	public boolean isFilled(){
		
		// A missing "ads" array and an empty one both count as unfilled.
		return (this.jsonSlots != null) && (this.jsonSlots.length() > 0);
	}
	
	public String getRequestId(){
		return this.requestId;
	}
	
	public JSONObject getPlacement(){
		return this.placement;
	}
	
	public String getMessage(){
		return this.serverMessage;
	}
	
	public JSONArray getJSONSlots(){
		return this.jsonSlots;
	}

    public JSONObject getDynamicLayout() {
        return dynamicLayout;
    }

    /**
     * This overwrites any layout parsed from the server response.
     */
    public void setCachedDynamicLayout(JSONObject layout) {
        this.dynamicLayout = layout;
    }

    public JSONObject getConfiguration() {
        return this.configuration;
    }
}

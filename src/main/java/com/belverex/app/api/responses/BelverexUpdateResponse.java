/*
 * Reads the update-check reply: a required "should" flag and, only when it is true, the store
 * link. No status field is checked here.
 */
package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BelverexUpdateResponse extends BelverexApiResponse {
	
	protected String playUrl;
	protected boolean shouldUpdate;

	public BelverexUpdateResponse(int code, String response) {
		super(code, response);
	}
	
	@Override 
	public void parseResponse() throws BelverexApiException {
		JSONObject jsonResponse;
		try {
			jsonResponse = new JSONObject(rawResponse);
			shouldUpdate = jsonResponse.getBoolean("should");
			// When "should" is false, playUrl stays null, so getPlayUrl is meaningful only after
			// shouldUpdate returns true.
			if (shouldUpdate) {
				playUrl = jsonResponse.getString("playstore_url");
			}
		} catch (JSONException e) {
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
	}
	
	public String getPlayUrl() {
		return playUrl;
	}
	
	public boolean shouldUpdate() {
		return shouldUpdate;
	}

}

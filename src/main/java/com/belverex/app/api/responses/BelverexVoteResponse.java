/*
 * Records whether a vote went through: success becomes true once the body parses and passes the
 * status check.
 */
package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BelverexVoteResponse extends BelverexApiResponse {

	public boolean success;

	public BelverexVoteResponse(int statusCode, String rawResponse) {
		super(statusCode, rawResponse);
	}
	
	@Override
	public void parseResponse() throws BelverexApiException {
		JSONObject response;
		try {
			response = new JSONObject(rawResponse);
			checkResponse(response);
			// A non-ok status throws from checkResponse before this line and is not caught below,
			// so success keeps its earlier value.
			success = true;
		} catch (JSONException e) {
			success = false;
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
		
	}

}

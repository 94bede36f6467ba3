/*
 * Parses the upload reply after the shared status check and keeps the new photo's numeric ID for
 * getPhotoId.
 */
package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BelverexUploadResponse extends BelverexApiResponse {
	
	/**
	 * Stays 0 until parseResponse reaches the "photo_id" read, so any earlier failure leaves it at
	 * 0.
	 */
	protected long photoId;

	public BelverexUploadResponse(int code, String response) {
		super(code, response);
	}
	
	@Override
	public void parseResponse() throws BelverexApiException {
		JSONObject jsonResponse;
		try {
			jsonResponse = new JSONObject(rawResponse);
			checkResponse(jsonResponse);
			// Read only after status "ok". A missing or non-numeric "photo_id" raises
			// BelverexApiException.
			photoId = jsonResponse.getLong("photo_id");
		} catch (JSONException e) {
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
	}
	
	
	public long getPhotoId() {
		return photoId;
	}

}

package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base response holding the HTTP status code and raw body. Subclasses override parseResponse to
 * read their own fields.
 */
public class BelverexApiResponse {
	
	public static final String STATUS_OK = "ok";
	
	/**
	 * Set by BelverexResponseFactory after construction. Subclasses read it to pick JSON keys.
	 */
	protected int requestId;
	protected int statusCode;
	protected String rawResponse;
	
	
	public BelverexApiResponse(int code, String response) {
		statusCode = code;
		rawResponse = response;
	}
	
	
	/**
	 * Throws BelverexApiException, carrying the status code and this response, when the body is not
	 * JSON or its status is not "ok".
	 */
	public void parseResponse() throws BelverexApiException {
		JSONObject jsonResponse;
		try {
			jsonResponse = new JSONObject(rawResponse);
			checkResponse(jsonResponse);
		} catch (JSONException e) {
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
		
	}
	
	protected void checkResponse(JSONObject jsonResponse) throws BelverexApiException {
		String status = jsonResponse.optString("status", null);
		String error;
		if (status != null) {
			// Any status other than exactly "ok" raises, using the "message" field as the error
			// text.
			if (status.contentEquals(STATUS_OK)){
				return;
			} else {
				error = jsonResponse.optString("message");
			}
		} else {
			error = "Response does not contain status field";
		}
		throw new BelverexApiException(statusCode, error, this);
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getRawResponse() {
		return rawResponse;
	}

	public void setRawResponse(String rawResponse) {
		this.rawResponse = rawResponse;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

}

package com.belverex.app.api;

import com.belverex.app.api.responses.BelverexApiResponse;

/**
 * A failed API request: the HTTP status code (0 when none was received), the error message and
 * the response, which is null when nothing could be parsed.
 */
public class BelverexApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;
	private BelverexApiResponse mResponse;

	public BelverexApiException(int statusCode, String message, BelverexApiResponse response) {
		super(message);
		mStatusCode = statusCode;
		mResponse = response;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}

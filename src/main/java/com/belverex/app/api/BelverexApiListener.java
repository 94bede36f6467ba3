/*
 * Callback for API requests: a success with the parsed response, or an error.
 */
package com.belverex.app.api;

import com.belverex.app.api.responses.BelverexApiResponse;

public interface BelverexApiListener {
	
	public void onSuccess(BelverexApiResponse response);
	public void onError(BelverexApiException exception);

}

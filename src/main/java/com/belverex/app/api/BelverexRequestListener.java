/*
 * Notified by a request when it starts and when it finishes.
 */
package com.belverex.app.api;

public interface BelverexRequestListener {
	public void requestDidStart(BelverexApiRequest request);
	
	public void requestDidFinish(BelverexApiRequest request);
}

/*
 * Runs one call to the photo API as an AsyncTask. start() turns the request id into a path under
 * BASE_URL and executes the task. doInBackground() opens an HttpURLConnection, sends the shared
 * standard parameters in the query string and the request's own params (in the query for GET, in a
 * form body for POST), then builds a response through BelverexResponseFactory. onPostExecute()
 * parses 2xx responses and reports success or an error to the BelverexApiListener. A Timer armed
 * for DEFAULT_TIMEOUT cuts off a hanging request, while the cookie manager supplies and collects
 * cookies.
 */
package com.belverex.app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.belverex.app.BelverexApplication;
import com.belverex.app.api.cookies.CookieManager;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexResponseFactory;
import com.belverex.app.helpers.EnvironmentUtils;
import com.belverex.app.helpers.Logger;
import com.belverex.app.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

/**
 * The single execute argument is the URL without a query; the result is the factory's response, or
 * null when the connection failed.
 */
public class BelverexApiRequest extends AsyncTask<String, Void, BelverexApiResponse>{

	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	
	// REQUEST TYPES
	public static final int REQUEST_AUTHORIZE = 1;
    public static final int REQUEST_MY_PHOTOS = 2;
    public static final int REQUEST_SLIDESHOW = 3;
    public static final int REQUEST_VOTE_ID = 4;
    public static final int REQUEST_VOTE_OID = 5;
    public static final int REQUEST_USER_PHOTOS = 6;
    public static final int REQUEST_PHOTO_LIKERS = 7;
    public static final int REQUEST_UPDATE_PHOTO = 8;
    public static final int REQUEST_UPLOAD_PHOTO = 9;
    public static final int REQUEST_DELETE_PHOTO = 10;
    public static final int REQUEST_REGISTER_GCM = 11;
    public static final int REQUEST_SHOULD_UPDATE = 12;
    public static final int REQUEST_NOTIFICATION_PHOTOS = 13;
    
    protected static final String BASE_URL = "http://photo-api.example";
	protected static final String USER_AGENT = "belverex-android";
	
	/**
	 * Used alike for the connect timeout, the read timeout and the whole-request Timer, so a
	 * stalled request can be stopped by any of the three.
	 */
	protected static final int DEFAULT_TIMEOUT = 30 * 1000;    // 30 secs
	
	protected String httpMethod;
	
	protected BelverexApiListener listener;
	protected BelverexRequestListener requestListener;
	
	protected int requestId;
	
	/** GET and POST params */
	protected Bundle params;
	
	protected User currentUser;
	
	protected CookieManager cookieManager;
	
	protected Timer timeoutTimer;
	
	protected HttpURLConnection connection;
	
	protected Exception exception;
	
	/**
	 * Shared by every request in the process: it is built once on first use, and afterwards only
	 * its current_user_id and scce entries are rewritten per call.
	 */
	protected static Bundle standardParams;
	
	/**
	 * Set in doInBackground from the response and read in onPostExecute's error log; it stays 0
	 * when no status line was received.
	 */
	private int statusCode;
	
	/**
	 * Created on the constructing thread, so the timeout callback runs on that thread's looper
	 * rather than on the Timer thread; requests therefore have to be constructed on a thread with
	 * a Looper.
	 */
	private Handler handler = new Handler();
	
	public BelverexApiRequest(int requestId, String httpMethod) {
		// Static setting that turns on redirect following for every HttpURLConnection in the
		// process, not only for this request.
		HttpURLConnection.setFollowRedirects(true);
		
		this.httpMethod = httpMethod;
		this.requestId = requestId;
	}
	
	public void start() {
		// An unknown id throws IllegalArgumentException before execute is reached, so no task runs
		// and requestDidStart is not called; REQUEST_MY_PHOTOS gives BASE_URL followed by
		// /user/my_photos.
		final String url = String.format("%s%s", BASE_URL, getMethodForRequestId(requestId));
		
		execute(url);
		
		// Sent after execute has already queued the background work, so the start notification can
		// arrive while the request is running.
		if (requestListener != null) {
			requestListener.requestDidStart(this);
		}
	}
	
	protected final String urlWithParams(final String url, final Bundle params) {
		// Always inserts '?', so an empty bundle yields the URL with a bare trailing '?'.
		return String.format("%s?%s", url, getQueryString(params));		
	}
	
	protected final String getQueryString(final Bundle params) {
		final Set<String> keys = params.keySet();
		
		String queryString;
		
		if (keys == null) {
			queryString = "";
			
		} else {
			final StringBuilder sb = new StringBuilder();
			
			for (final String key : keys) {
				final String value = params.getString(key);
				
				sb.append(String.format("%s=%s&", key, value));
			}
			
			final int length = sb.length();
			
			// Cuts the last '&': a bundle holding a=1 and b=2 first builds 'a=1&b=2&' in the
			// bundle's key order, and becomes 'a=1&b=2'; an empty bundle gives "".
			queryString = sb.length() > 0 ? sb.substring(0, length - 1) : "";
		}
		
		return queryString;
	}
	
	protected String getMethodForRequestId(final int requestId) {
		String method;
		
		switch(requestId) {
		case REQUEST_AUTHORIZE:
			method = "/auth/android_hello";
			break;
			
		case REQUEST_MY_PHOTOS:
			method = "/user/my_photos";
			break;
			
		case REQUEST_SLIDESHOW:
			method = "/slideshow/facebook_photos";
			break;
			
		case REQUEST_VOTE_ID:
			method = "/submit/vote_with_photo_id";
			break;
			
		case REQUEST_VOTE_OID:
			method = "/submit/vote_with_oid";
			break;
			
		case REQUEST_USER_PHOTOS:
			method = "/user/photos";
			break;
			
		case REQUEST_PHOTO_LIKERS:
			method = "/photo/likers";
			break;
			
		case REQUEST_UPDATE_PHOTO:
			method = "/submit/update_photo";
			break;
			
		case REQUEST_UPLOAD_PHOTO:
			method = "/submit/upload_photo";
			break;
			
		case REQUEST_DELETE_PHOTO:
			method = "/submit/delete_photo";
			break;
			
		case REQUEST_REGISTER_GCM:
			method = "/auth/set_android_notif_token";
			break;
			
		case REQUEST_SHOULD_UPDATE:
			method = "/system/should_update";
			break;
		
		case REQUEST_NOTIFICATION_PHOTOS:
			method = "/photo/get_multiple_with_id";
			break;
			
		default:
			throw new IllegalArgumentException("Invalid request id");
		}
		
		return method;
	}
	
	protected Bundle getStandardGetParams() {
		String userId = "(null)";
		String scce = "(null)";

		// only create this if it not loaded yet
		if (standardParams == null) {
			final Context context = BelverexApplication.getContext();
			
			final boolean debug = EnvironmentUtils.isDebuggable(context);
			
			standardParams = new Bundle();
			standardParams.putString("build", String.valueOf(EnvironmentUtils.getVersionCode(context)));
			standardParams.putString("sysv", String.valueOf(EnvironmentUtils.getSystemVersion()));
			// URL-encoded because getQueryString inserts values as they are, and model names can
			// contain spaces.
			standardParams.putString("mdla", URLEncoder.encode(EnvironmentUtils.getPhoneModel()));
			standardParams.putString("screen", EnvironmentUtils.getScreenDimensions(context));
			standardParams.putString("mob", "1"); // mobile flag
			standardParams.putString("dbg", String.valueOf(debug));
			standardParams.putString("ver", EnvironmentUtils.getVersionName(context));
		}
		
		// Rewritten on every call, with the literal "(null)" when no user is set, because the
		// cached bundle would otherwise keep the previous request's user.
		if (currentUser != null) {
			userId = String.valueOf(currentUser.getActiveUser().getUserId());
			scce = currentUser.getScce();
		}
		
		standardParams.putString("current_user_id", userId);
		standardParams.putString("scce", scce);
		
		// Returns the shared instance itself; callers that add entries copy it first, as the GET
		// path in doInBackground does.
		return standardParams;
	}
	
	protected void setupTimeoutTimer(final int millis) {
		// After millis, the Timer thread posts to the handler. The handler disconnects the
		// connection so a blocked background read fails, reports 'Request timed out' with code 0,
		// and cancels the task with interruption.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable () {
					@Override
					public void run() {
						final BelverexApiException exception = new BelverexApiException(0, "Request timed out", null);
						
						if (connection != null) {
							connection.disconnect();
						}
						
						if (listener != null) {
							listener.onError(exception);
						}
						
						BelverexApiRequest.this.cancel(true);
					}
				});				
			}
			
		}, millis);
	}
	
	protected void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			// Nulling the field makes repeat calls harmless; doInBackground calls this after
			// reading the response and again in finally.
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}
	
	/** The response body: an error status brings it on the error stream, which may be absent. */
	protected final byte[] readResponse(final int statusCode) throws IOException {
		// Example: status 404 reads the error stream, while 200 or 302 read the input stream.
		final InputStream responseStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return responseStream != null ? IOUtils.toByteArray(responseStream) : new byte[0];
	}
	
	protected void notifyListenerWithException(final Exception exception) {
		// Any exception becomes code 0 with the exception's own message and no response attached.
		final BelverexApiException apiException = new BelverexApiException(0, exception.getMessage(), null);
		
		if (listener != null) {
			listener.onError(apiException);
		}
	}
	
	@Override
	protected BelverexApiResponse doInBackground(String... params) {
		BelverexApiResponse response;
		
		final BelverexApi belverexApi = BelverexApplication.getApi();
		final boolean isLogging = belverexApi.isLogging();
		final Bundle standardParams = getStandardGetParams();
		
		// make the URL
		String url = params[0];
		
		// append the standard get params
		url = urlWithParams(url, standardParams);
		
		// if the request is a get request, append the params
		if (httpMethod.contentEquals(REQUEST_METHOD_GET)) {
			// Copied so that merging this.params never writes request-specific keys into the
			// shared standardParams; a request param with the same key as a standard one overrides
			// it.
			final Bundle queryParams = new Bundle(standardParams);
			
			if (this.params != null) {
				queryParams.putAll(this.params);
			}
			
			// Rebuilds from the bare URL, replacing the standard-only query built above; a POST
			// keeps that standard-only query and sends this.params in the body.
			url = urlWithParams(params[0], queryParams);
		}
		
		if (isLogging) {
			Logger.logI(httpMethod + " " + url);
		}
		
		
		try {
			final URL belverexUrl = new URL(url);
			
			connection = (HttpURLConnection) belverexUrl.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod(httpMethod);
			connection.setDefaultUseCaches(true);
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// cookieManager must be set before start(), because it is dereferenced here.
			connection.setRequestProperty("Cookie", cookieManager.getCookiesString());
			connection.setDoInput(true);
			
			// in case of timeout is has to be canceled manually
			setupTimeoutTimer(DEFAULT_TIMEOUT);
				
			// if POSTing we'll need to send content
			if (httpMethod.contentEquals(REQUEST_METHOD_POST)) {
				// A POST whose params are null sends no body at all.
				if (this.params != null) {
					final String bodyParams = getQueryString(this.params);
						
					if (isLogging) {
						Logger.logI("Body -> " + bodyParams);
					}
						
					// The body uses the same key=value&... form as a query string, encoded as
					// UTF-8.
					final byte[] postData = bodyParams.getBytes("utf-8");
						
					connection.setDoOutput(true);
					
					OutputStream os = null;
						
					try {
						os = connection.getOutputStream();
						os.write(postData);
						
					} finally {
						IOUtils.closeQuietly(os);
					}
						
				} 
			}
				
			// if this request is cancelled return a null
			if (isCancelled()) {
				// Cancellation by this point, for example by the timeout firing during the body
				// write, drops the listener so nothing more is reported for this request.
				listener = null;
				response = null;
				
			} else {
					
				// Blocks until the status line arrives; the timer is still armed, so a stalled
				// server can still be cut off.
				statusCode = connection.getResponseCode();
					
				final byte[] responseBytes = readResponse(statusCode);
					
				final String responseString = new String(responseBytes);
					
				Logger.log(responseString);
					
				// Disarmed once the body has been read, so the timer cannot cancel a request that
				// already has its answer.
				cancelTimeoutTimer();
					
				if (isLogging) {
					Logger.logI(statusCode + " - " + url);
				}
					
				// fetch cookies from response, except for notification photo requests
				if (requestId != REQUEST_NOTIFICATION_PHOTOS) {
					cookieManager.fetchCookies(connection);
				}
					
				// parse the response
				response = BelverexResponseFactory.responseForRequest(this, statusCode, responseString);
			}
			
		} catch (MalformedURLException e) {
			response = null;
			// On failure the response stays null and the exception is kept, so onPostExecute can
			// report it by its message.
			exception = e;
			
		} catch (SocketTimeoutException e) {
			response = null;
			exception = e;
			
		} catch (IOException e) {
			response = null;
			exception = e;
			
		} finally {
			// a failed request reports its own error, so the timeout must not report a second one
			cancelTimeoutTimer();
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}
	
	@Override
	protected void onPostExecute(BelverexApiResponse response) {
		// Sent first for every request that reaches this method, whatever its outcome.
		if (requestListener != null) {
			requestListener.requestDidFinish(this);
		}
		
		if (isCancelled()) {
			// if the request was cancelled simply exit
		}
		else if (response != null) {
				
			// check if status code is from successful range			
			int statusCode = response.getStatusCode();
			
			// Example: 204 goes on to parseResponse; 404 becomes 'Server responded with 404'
			// carrying the response; 302 also counts as an error here.
			if (200 <= statusCode && statusCode < 300) {
				try {
					// A parse failure is reported through onError and returns early, so onSuccess
					// is only sent for a response that parsed.
					response.parseResponse();
					
				} catch (BelverexApiException exception) {
					if (listener != null) {
						listener.onError(exception);
					}
					return;
				}
				
				if (listener != null) {
					listener.onSuccess(response);
				}
				
			} else {
				if (exception != null) {
					notifyListenerWithException(exception);
				
				} else {
					final String message = String.format("Server responded with %d", statusCode);
					final BelverexApiException exception = new BelverexApiException(statusCode, message, response);
					
					if (listener != null) {
						listener.onError(exception);
					}
				}
			}
			
		} else {
			// Reached when doInBackground returned no response; statusCode is 0 unless a status
			// line was read before the failure.
			Logger.logI("ERROR - " + statusCode + " requestId = " + requestId);
			
			if (exception != null) {
				notifyListenerWithException(exception);
				
			} else {
				// No response and no stored exception: reported with code 0 and a generic message.
				final BelverexApiException exception = new BelverexApiException(0, "Unknown error", null);
				if (listener != null) {
					listener.onError(exception);
				}
			}
		}
		
	}
	
	@Override
	protected void onCancelled() {
		// a cancelled request skips onPostExecute, yet it has finished all the same
		if (requestListener != null) {
			requestListener.requestDidFinish(this);
		}
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String method) {
		this.httpMethod = method;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public Bundle getParams() {
		return params;
	}

	public void setParams(Bundle params) {
		this.params = params;
	}

	public BelverexApiListener getListener() {
		return listener;
	}

	/**
	 * Receives onSuccess or onError; a null listener makes every report a no-op, and
	 * doInBackground nulls it when the task is cancelled.
	 */
	public void setListener(BelverexApiListener listener) {
		this.listener = listener;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	/**
	 * Needed before start(), because both doInBackground implementations read cookies from it
	 * unconditionally.
	 */
	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}

	public BelverexRequestListener getRequestListener() {
		return requestListener;
	}

	public void setRequestListener(BelverexRequestListener requestListener) {
		this.requestListener = requestListener;
	}
}

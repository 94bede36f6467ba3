/*
 * Sends a photo upload as a multipart/form-data POST. The standard parameters go in the query
 * string, each entry of params becomes a text part, and the image file is decoded and re-encoded
 * as a JPEG part before the closing delimiter. The response is read, its cookies kept and turned
 * into a response as in the parent, whose onPostExecute then reports the result. No Timer is armed
 * here, so only the connection's connect and read timeouts bound the request.
 */
package com.belverex.app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belverex.app.BelverexApplication;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexResponseFactory;
import com.belverex.app.helpers.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class BelverexUploadRequest extends BelverexApiRequest {
	
	/**
	 * Each part starts with a line of '--' plus this value, and the body ends with the same value
	 * followed by '--'.
	 */
	private static final String BOUNDARY = "vCk71v7D82Y8sGw";
	
	private File mImageFile;
	
	public BelverexUploadRequest(final int requestId, final File imageFile) {
		super(requestId, REQUEST_METHOD_POST);
		
		mImageFile = imageFile;
	}

	@Override
	protected BelverexApiResponse doInBackground(String... params) {
		final BelverexApi belverexApi = BelverexApplication.getApi();
		final boolean isLogging = belverexApi.isLogging();
		
		// Only the standard parameters go in the URL; the request's own params are sent as form
		// parts.
		final String url = urlWithParams(params[0], getStandardGetParams());
		
		if (isLogging) {
			Logger.logI("MULTIPART " + url);
		}
		
		BelverexApiResponse response;
		
		try {
			final URL belverexUrl = new URL(url);
			
			connection = (HttpURLConnection) belverexUrl.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setRequestMethod(httpMethod);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			connection.setRequestProperty("Cookie", cookieManager.getCookiesString());
			connection.setConnectTimeout(DEFAULT_TIMEOUT);
			connection.setReadTimeout(DEFAULT_TIMEOUT);
			connection.setDoOutput(true);
			
			DataOutputStream os = null;
			
			try {
				os = new DataOutputStream(connection.getOutputStream());
				
				// add the params
				final Set<String> keys = this.params.keySet();
				
				if (keys != null) {
					for (final String key : keys) {
						final String value = this.params.getString(key);
						
						appendValue(os, value, key);
					}
				}
				
				// add the image
				appendImage(os, "image/jpg", "image.jpg", mImageFile);
				
				// Closing delimiter, written after the image part, so the image is the last part
				// the server reads.
				os.write(("--" + BOUNDARY + "--\r\n").getBytes());
				
			} finally {
				if (os != null) {
					IOUtils.closeQuietly(os);
				}
			}
			
			// Asked for only after the output stream is closed, so the body is complete before the
			// status is read.
			int statusCode = connection.getResponseCode();
			
			if (isLogging) {
				Logger.log("upload http response: " + statusCode);
			}
			
			final byte[] responseBytes = readResponse(statusCode);
			
			final String responseDataStr = new String(responseBytes);
			
			if (isLogging) {
				Logger.log("Upload raw response: " + responseDataStr);
			}
			
			// Unlike the parent, this takes cookies from every upload response whatever the
			// request id.
			cookieManager.fetchCookies(connection);
			
			// parse the response
			response = BelverexResponseFactory.responseForRequest(this, statusCode, responseDataStr);
			
		} catch (MalformedURLException e) {
			response = null;
			exception = e;
			
		} catch (SocketTimeoutException e) {
			response = null;
			exception = e;
			
		} catch (IOException e) {
			response = null;
			exception = e;
			
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return response;
	}
	
	private void appendValue(final DataOutputStream os, final String value, final String key) throws IOException {
		// Example: key caption with value hi gives the boundary line, then Content-Disposition:
		// form-data; name="caption", a blank line, then hi and a CRLF.
		final String formattedString = String.format(
				"--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", 
				BOUNDARY, key, value);			
			
		os.write(formattedString.getBytes());
		
		Logger.logI(formattedString);
	}
	
	private void appendImage(final DataOutputStream os, final String type, final String filename, final File file) throws IOException {
		// re-encode the image as JPEG first, so the part declares the length of what is sent
		final Bitmap bmp = BitmapFactory.decodeFile(mImageFile.getAbsolutePath());
		
		// A file that is unreadable or not an image decodes to null; the IOException is caught in
		// doInBackground, so the listener gets its message.
		if (bmp == null) {
			throw new IOException("Could not read the image " + file);
		}
		
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 80 of 100, whatever format the file had; the encoded bytes stay in memory until
		// they are written below.
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		
		final String formattedString = String.format(
				"--%s\r\nContent-Disposition: form-data; name=\"image\"; filename=\"%s\"\r\nContent-Type: %s\r\nContent-Length: %d\r\n\r\n",
				BOUNDARY, filename, type, jpeg.size());		
		
		os.write(formattedString.getBytes());
		
		jpeg.writeTo(os);
		
		// add a trailing \r\n
		os.write("\r\n".getBytes());
		
		Logger.logI(formattedString + "\n<data>");
	}	
}

/*
 * Turns a raw authorize body into model objects. org.json finds and checks the parts, and Gson
 * maps them. The getters return null until parseResponse succeeds, unless the setters were called.
 */
package com.belverex.app.api.responses;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response for the authorize request: passes the status check, then reads a "user" object and a
 * "photos" array.
 */
public class BelverexAuthResponse extends BelverexApiResponse {

	
	
	protected User 			user;
	protected List<Photo> 	photos;

	public BelverexAuthResponse(int code, String response) {
		super(code, response);
	}

	@Override
	public void parseResponse() throws BelverexApiException {
		Gson gson = new Gson();
		JSONObject jsonResponse;
		JSONObject userJsonObject;
		JSONArray  photosJsonArray;
		// A missing "user" or "photos" raises BelverexApiException, leaving both fields unset.
		try {
			jsonResponse = new JSONObject(rawResponse);
			checkResponse(jsonResponse);
			userJsonObject = jsonResponse.getJSONObject("user");
			photosJsonArray = jsonResponse.getJSONArray("photos");
		} catch (JSONException e) {
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
		
		// The anonymous TypeToken subclass keeps the generic List<Photo> type, which erasure would
		// drop from a class literal, so Gson builds Photo elements rather than maps.
		Type photoListType = new TypeToken<List<Photo>>() {}.getType();
		photos = gson.fromJson(photosJsonArray.toString(), photoListType);
		// The user goes through User.fromJson with the same Gson instance. The photo list is
		// already assigned when this runs.
		user = User.fromJson(gson, userJsonObject);
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

}

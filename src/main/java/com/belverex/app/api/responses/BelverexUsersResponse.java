/*
 * Holds the users who liked a photo. The "likers" array is pulled out with org.json, then mapped
 * by Gson into User objects that getUsers returns.
 */
package com.belverex.app.api.responses;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.model.User;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelverexUsersResponse extends BelverexApiResponse {
	
	/**
	 * Null until parseResponse succeeds or setUsers is called.
	 */
	protected List<User> users;

	public BelverexUsersResponse(int code, String response) {
		super(code, response);
	}
	
	/**
	 * Skips the status check and reads the list from the "likers" array. A missing key raises
	 * BelverexApiException.
	 */
	@Override
	public void parseResponse() throws BelverexApiException {
		Gson gson = new Gson();
		try {
			JSONObject jsonObject = new JSONObject(rawResponse);
			JSONArray jsonUsers = jsonObject.getJSONArray("likers");
			// The TypeToken keeps the List<User> element type through erasure, so Gson creates
			// User instances instead of generic maps.
			Type usersListType = new TypeToken<List<User>>() {}.getType();
	        users = gson.fromJson(jsonUsers.toString(), usersListType);
		} catch (JSONException e) {
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

}

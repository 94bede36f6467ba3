package com.belverex.app.api.responses;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.model.Photo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo list response for requests 2, 3, 6, 8 and 13. The request ID must be set before
 * parseResponse, since it picks both the key and the JSON shape.
 */
public class BelverexPhotoResponse extends BelverexApiResponse {
	
	protected List<Photo> photos;

	public BelverexPhotoResponse(int code, String response) {
		super(code, response);
	}

	@Override
	public void parseResponse() throws BelverexApiException {
		Gson gson = new Gson();
		JSONObject jsonResponse;
		Type photoListType;
		
		String photoKey = getPhotoKey();
		
		try {
			jsonResponse = new JSONObject(rawResponse);
			// Request 13 responses carry no status field to check
			if (getRequestId() != 13)
				checkResponse(jsonResponse);
			
			// Request 8 returns a single photo object instead of a list
			if (requestId != 8) {
				JSONArray photosJsonArray = jsonResponse.getJSONArray(photoKey);
				photoListType = new TypeToken<List<Photo>>(){}.getType();
				photos = gson.fromJson(photosJsonArray.toString(), photoListType);
			} else {
				JSONObject photoJsonObject = jsonResponse.getJSONObject(photoKey);
				Photo photo = gson.fromJson(photoJsonObject.toString(), Photo.class);
				// The single photo is wrapped in a one-element list, so callers always read
				// getPhotos.
				photos = new ArrayList<Photo>();
				photos.add(photo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new BelverexApiException(statusCode, e.getMessage(), this);
		}
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}
	
	/**
	 * Maps the request ID to the JSON key: 2 gives "my_photos", 8 and 9 give "photo", and all
	 * others give "photos".
	 */
	private String getPhotoKey() {
		String key;
		switch (getRequestId()) {
		case 2:
			key = "my_photos";
			break;
		case 8:
			key = "photo";
			break;
		case 9:
			key = "photo";
			break;
		default:
			key = "photos";
			break;
		}
		return key;
	}

}

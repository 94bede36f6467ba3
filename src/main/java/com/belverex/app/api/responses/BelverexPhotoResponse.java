package com.belverex.app.api.responses;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiRequest;
import com.belverex.app.model.Photo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo list response for the my photos, slideshow, user photos, update photo and notification
 * photos requests. The request ID must be set before parseResponse, since it picks both the key and
 * the JSON shape.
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
			// Notification photo responses carry no status field to check
			if (getRequestId() != BelverexApiRequest.REQUEST_NOTIFICATION_PHOTOS)
				checkResponse(jsonResponse);
			
			// The update photo request returns a single photo object instead of a list
			if (requestId != BelverexApiRequest.REQUEST_UPDATE_PHOTO) {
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
	 * Maps the request ID to the JSON key: my photos gives "my_photos", update and upload photo give
	 * "photo", and all others give "photos".
	 */
	private String getPhotoKey() {
		String key;
		switch (getRequestId()) {
		case BelverexApiRequest.REQUEST_MY_PHOTOS:
			key = "my_photos";
			break;
		case BelverexApiRequest.REQUEST_UPDATE_PHOTO:
			key = "photo";
			break;
		case BelverexApiRequest.REQUEST_UPLOAD_PHOTO:
			key = "photo";
			break;
		default:
			key = "photos";
			break;
		}
		return key;
	}

}

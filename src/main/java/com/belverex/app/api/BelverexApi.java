/*
 * Wraps the server's numbered actions behind one object that also holds the signed-in user.
 * authorize stores the user returned by the server. writeCurrentUser and readUserFromDisk keep
 * that user between launches as a serialized object in private app storage. Most other calls first
 * require the user through checkCurrentUser, then fill a Bundle of string parameters and start a
 * POST request from obtainPostRequest. The caller's BelverexApiListener receives the result, in
 * some calls wrapped to add a check or to undo a local change.
 */
package com.belverex.app.api;

import android.content.Context;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.google.gson.Gson;
import com.belverex.app.BelverexApplication;
import com.belverex.app.api.cookies.CookieManager;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexAuthResponse;
import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.helpers.Logger;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the numbered server actions. Each call builds a request carrying the current user and
 * the shared cookie manager, and reports back through a BelverexApiListener. Requests built by
 * obtainRequest report their start and finish here, which keeps mRequests current for
 * cancelAllRequests.
 */
public class BelverexApi implements BelverexRequestListener {
	
	/**
	 * Name of the private file in app storage that holds the serialized current user.
	 */
	private static final String USER_FILE = "current_user";
	
	public static final String SOURCE_CAMERA = "camera";
	public static final String SOURCE_LIBRARY = "library";
	
	/**
	 * Public vote codes passed to vote(); each maps to one of the wire strings below.
	 */
	public static final int VOTE_TYPE_PASS = 0;
	public static final int VOTE_TYPE_NICE = 1;
	
	private static final String VOTE_PASS = "pass";
	private static final String VOTE_NICE = "nice";
	
	private CookieManager mCookieManager;
	/**
	 * Null until authorize succeeds or readUserFromDisk loads a saved user; clearCurrentUser sets
	 * it back to null. Calls that run checkCurrentUser throw while it is null.
	 */
	private User mCurrentUser;
	
	private List<BelverexApiRequest> mRequests;
	
	/**
	 * Only stored here and reported back through isLogging.
	 */
	private boolean mShouldLog;
	
	public BelverexApi() {
		mRequests = new ArrayList<BelverexApiRequest>();
		mCookieManager = new CookieManager();
	}
	
	public void authorize(String accessToken, long expires, final BelverexApiListener listener) {
		// Date(long) reads expires as milliseconds since the epoch. It is sent formatted in the
		// device's locale, so the text differs between devices.
		Date expiryDate = new Date(expires);
		
		Bundle params = new Bundle();
		params.putString("access_token", accessToken);
		params.putString("expiry", expiryDate.toLocaleString());
		params.putString("perms", StringUtils.join(FacebookManager.FB_PERMISSIONS, ","));
		params.putString("with_photos", "1");
		params.putString("already_delivered", "");
		params.putString("num_oid_votes", "0");
		params.putString("num_votes", "0");
		
		BelverexApiRequest request = new BelverexApiRequest(BelverexApiRequest.REQUEST_AUTHORIZE, BelverexApiRequest.REQUEST_METHOD_POST);
		// Wraps the caller's listener. The user from the response is stored before the caller
		// hears of success, and a response without a user is turned into an error that carries the
		// response's status code.
		request.setListener(new BelverexApiListener() {
			@Override
			public void onSuccess(BelverexApiResponse response) {
				mCurrentUser = ((BelverexAuthResponse) response).getUser();
				
				if (mCurrentUser != null) {
					listener.onSuccess(response);
				} else {
					String error = "No user received in response";
					BelverexApiException exception = new BelverexApiException(response.getStatusCode(), error, response);
					listener.onError(exception);
				}
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				listener.onError(exception);
			}
		});
		request.setParams(params);
		// Usually null at this point, since a successful authorization is what sets the user.
		request.setCurrentUser(mCurrentUser);
		request.setCookieManager(mCookieManager);
		request.start();
	}
	
	public void registerGcmToken(String token, BelverexApiListener listener) {
		Bundle params = new Bundle();
		params.putString("token", token);
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_REGISTER_GCM, listener, params);
		request.start();
	}
	
	public void fetchNotificationPhoto(String userId, String photoId, BelverexApiListener listener) {
		// Sends a one-element JSON array of {u, p}; for example, user 7 and photo 9 give
		// [{"u":"7","p":"9"}].
		JSONObject photoJson = new JSONObject();
		JSONArray photoJsons = new JSONArray();
		
		try {
			photoJson.put("u", userId);
			photoJson.put("p", photoId);
			photoJsons.put(photoJson);
		} catch (JSONException e) {
			// A failed put is only printed; the request still goes out with whatever array was
			// built.
			e.printStackTrace();
		}
		
		Bundle params = new Bundle();
		params.putString("ups", photoJsons.toString());
		Logger.log(photoJsons.toString());
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_NOTIFICATION_PHOTOS, listener, params);
		request.start();
	}
	
	public void clearCurrentUser() {
		mCurrentUser = null;
	}
	
	public void checkForUpdates(BelverexApiListener listener) {
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_SHOULD_UPDATE, listener, null);
		request.start();
	}
	
	public boolean isAuthorized() {
		return mCurrentUser != null;
	}
	
	public void writeCurrentUser(Context context) {
		if (mCurrentUser != null) {
			FileOutputStream fileOutputStream = null;
			ObjectOutputStream objectOutputStream = null;
			
			try {
				// MODE_PRIVATE replaces any existing file, so only the latest user is kept.
				fileOutputStream = context.openFileOutput(USER_FILE, Context.MODE_PRIVATE);
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(mCurrentUser);
			} catch(FileNotFoundException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} catch(StreamCorruptedException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} catch(IOException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} finally {
				if (fileOutputStream != null) {
					IOUtils.closeQuietly(fileOutputStream);
				}
				
				if (objectOutputStream != null) {
					IOUtils.closeQuietly(objectOutputStream);
				}
			}
		}
	}
	
	/**
	 * Nothing changes if the file is absent or unreadable; any earlier mCurrentUser is then kept.
	 */
	public void readUserFromDisk(Context context) {
		String[] files = context.fileList();
		boolean contains = false;
		
		// Checking the file list first avoids an exception on first launch, when no user has ever
		// been saved.
		for (String fileName : files) {
			contains = fileName.contentEquals(USER_FILE);
			
			if (contains) {
				break;
			}
		}
		
		if (contains) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = context.openFileInput(USER_FILE);
				ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
				// mCurrentUser is replaced only if readObject returns without throwing.
				mCurrentUser = (User) objectInputStream.readObject();
			} catch (FileNotFoundException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} catch (IOException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
			} finally {
				// Closing the file stream is enough: the object stream holds nothing else.
				IOUtils.closeQuietly(fileInputStream);
			}
		}
	}
	
	public User getCurrentUser() {
		return mCurrentUser;
	}
	
	@Override
	public void requestDidStart(BelverexApiRequest request) {
		mRequests.add(request);
	}
	
	@Override
	public void requestDidFinish(BelverexApiRequest request) {
		mRequests.remove(request);
	}
	
	/**
	 * Passes true to cancel on each tracked request; entries leave the list only through
	 * requestDidFinish.
	 */
	public void cancelAllRequests() {
		for (BelverexApiRequest request : mRequests) {
			request.cancel(true);
		}
	}
	
	public void fetchPhotos(List<Photo> deliveredPhotos, BelverexApiListener listener) {
		checkCurrentUser();
		
		Bundle params = new Bundle();
		// checkCurrentUser has already run, so mCurrentUser is not null when its scce is read
		// here.
		params.putString("scce", mCurrentUser.getScce());
		params.putString("already_delivered", BelverexApplication.getPhotoManager().getAlreadyDelivered());

		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_SLIDESHOW, listener, params);
		request.start();
	}
	
	public void vote(Photo photo, int voteType, BelverexApiListener listener) {
		checkCurrentUser();
		
		String vote;
		
		// Any voteType other than VOTE_TYPE_NICE counts as a pass, so for example 5 sends "pass".
		if (voteType == VOTE_TYPE_NICE) {
			vote = VOTE_NICE;
		} else {
			vote = VOTE_PASS;
		}
		
		List<String> tags = photo.getTags();
		
		String feedName;
		if (photo.getFeedName() != null) {
			feedName = photo.getFeedName();
		} else {
			feedName = "";
		}
		
		Bundle params = new Bundle();
		params.putString("vote", vote);
		
		int action;
		
		// A photo with a positive id is voted by id, together with its type, its owner and the
		// optional tags and feed name. Otherwise (id 0 or negative) the whole photo is sent as
		// JSON from toJson() under the other action.
		if (photo.getId() > 0) {
			action = BelverexApiRequest.REQUEST_VOTE_ID;
			
			params.putString("photo_id", String.valueOf(photo.getId()));
			params.putString("type", photo.getType());
			params.putString("owner_user_id", String.valueOf(photo.getUserId()));
			
			if (tags != null) {
				// Tags are sent comma-joined; for example, ["sun","sea"] becomes "sun,sea".
				params.putString("tags", StringUtils.join(tags, ","));
			}
			
			if (feedName != null) {
				params.putString("feed_name", feedName);
			}
		} else {
			action = BelverexApiRequest.REQUEST_VOTE_OID;
			params.putString("photo", photo.toJson());
		}
		
		BelverexApiRequest request = obtainPostRequest(action, listener, params);
		request.start();
	}
	
	public void fetchAuthorizedUserPhotos(BelverexApiListener listener) {
		checkCurrentUser();
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_MY_PHOTOS, listener, null);
		request.start();
	}
	
	public void fetchUserPhotos(long userId, BelverexApiListener listener) {
		checkCurrentUser();
		
		Bundle params = new Bundle();
		params.putString("user_id", String.valueOf(userId));
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_USER_PHOTOS, listener, params);
		request.start();
	}
	
	public void fetchPhotoLikers(Photo photo, BelverexApiListener listener) {
		checkCurrentUser();
		
		// Falls back to the oid when the id is not positive: id 0 with oid 42 sends photo_id "42".
		long photoId = photo.getId() > 0 ? photo.getId() : photo.getOid();
		
		Bundle params = new Bundle();
		params.putString("user_id", String.valueOf(photo.getUserId()));
		params.putString("photo_id", String.valueOf(photoId));
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_PHOTO_LIKERS, listener, params);
		request.start();
	}
	
	public void editPhotoCaption(final Photo photo, String newCaption, final BelverexApiListener listener) {
		checkCurrentUser();
		
		Gson gson = new Gson();
		// The caption is changed before serializing so that the JSON carries the new text; the old
		// caption is kept to restore on failure.
		final String previousCaption = photo.getCap();
		photo.setCap(newCaption);
		
		Bundle params = new Bundle();
		params.putString("photo", gson.toJson(photo));
		
		BelverexApiListener proxyListener = new BelverexApiListener() {
			
			@Override
			public void onSuccess(BelverexApiResponse response) {
				listener.onSuccess(response);
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				// Rolls the shared Photo back to its previous caption, so callers holding it see
				// the unedited text after a failure.
				photo.setCap(previousCaption);
				listener.onError(exception);
			}
		};
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_UPDATE_PHOTO, proxyListener, params);
		request.start();
	}
	
	public void deletePhoto(Photo photo, BelverexApiListener listener) {
		checkCurrentUser();
		
		// Same id-or-oid choice as in fetchPhotoLikers.
		long photoId = photo.getId() > 0 ? photo.getId() : photo.getOid();
		
		Bundle params = new Bundle();
		params.putString("photo_id", String.valueOf(photoId));
		
		BelverexApiRequest request = obtainPostRequest(BelverexApiRequest.REQUEST_DELETE_PHOTO, listener, params);
		request.start();
	}
	
	public void uploadPhoto(String photo, File photoFile, String source, BelverexApiListener listener) {
		checkCurrentUser();
		
		Bundle params = new Bundle();
		params.putString("photo", photo);
		
		// Uploads use their own request type, which carries the file; the photo string goes in the
		// params under "photo".
		BelverexUploadRequest request = new BelverexUploadRequest(BelverexApiRequest.REQUEST_UPLOAD_PHOTO, photoFile);
		request.setCookieManager(mCookieManager);
		request.setCurrentUser(mCurrentUser);
		request.setParams(params);
		request.setListener(listener);
		request.start();
	}
	
	/**
	 * Returns the request unstarted; each caller calls start() once it is built.
	 */
	private BelverexApiRequest obtainPostRequest(int action, BelverexApiListener listener, Bundle params) {
		return obtainRequest(BelverexApiRequest.REQUEST_METHOD_POST, action, listener, params);
	}
	
	private BelverexApiRequest obtainRequest(String method, int action, BelverexApiListener listener, Bundle params) {
		BelverexApiRequest request = new BelverexApiRequest(action, method);
		request.setCurrentUser(mCurrentUser);
		request.setCookieManager(mCookieManager);
		request.setParams(params);
		request.setRequestListener(this);
		request.setListener(listener);
		
		return request;
	}
	
	/**
	 * Throws at once, on the caller's thread and before any request is built, so no listener
	 * callback follows.
	 */
	private void checkCurrentUser() {
		if (mCurrentUser == null) {
			throw new IllegalStateException("Current user must not be null for this");
		}
	}
	
	public void setShouldLog(boolean shouldLog) {
		mShouldLog = shouldLog;
	}
	
	public boolean isLogging() {
		return mShouldLog;
	}

}

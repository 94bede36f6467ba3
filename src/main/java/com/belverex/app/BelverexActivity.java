/*
 * Base activity for the app's screens. It signs in through Facebook and the Belverex API, lets the
 * user choose a camera or gallery source for a photo, uploads the photo, and opens photos named by
 * push notifications. A chosen photo goes through showUploadActivity to NewPhotoActivity, and the
 * edited result comes back through onActivityResult into uploadPhoto, which reloads the user's
 * photos and opens the new one in PhotoActivity. mImageFile, photoSource and the notification ids
 * are state shared between these steps. Subclasses must override onAuthorizationComplete and, when
 * notifications are used, the three notification hooks, because the base versions throw
 * IllegalStateException.
 */
package com.belverex.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crittercism.app.Crittercism;
import com.google.android.gcm.GCMRegistrar;
import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexAuthResponse;
import com.belverex.app.api.responses.BelverexPhotoResponse;
import com.belverex.app.api.responses.BelverexUpdateResponse;
import com.belverex.app.api.responses.BelverexUploadResponse;
import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.facebook.FacebookManagerListener;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public abstract class BelverexActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {
	/**
	 * Kinds of push notification. checkIntentForNotification reads one from the NOTIFICATION_TYPE
	 * extra as a serialized enum value, and it is passed unchanged to onNotificationPhotos.
	 */
	public enum NotificationType {
		NotificationTypeNewPhoto,
		NotificationTypeLike,
		NotificationTypeTag,
		NotificationTypeTagLike
	}
	
	/**
	 * Extra keys a notification intent carries. checkIntentForNotification treats an intent as a
	 * notification only when both the user id and the photo id strings are present.
	 */
	public static final String NOTIFICATION_USER_ID = "user_id";
	public static final String NOTIFICATION_PHOTO_ID = "photo_id";
	public static final String NOTIFICATION_TYPE = "notification_type";
	
	/**
	 * Item positions in the R.array.photo_sources chooser list, matched against the index the
	 * dialog reports in startCamera.
	 */
	public static final int GALLERY_ITEM = 1;
	public static final int CAMERA_ITEM = 0;
	/**
	 * Request code for the camera capture. Its result is judged by the output file's length, not
	 * by the result code.
	 */
	private static final int PHOTO_ACTION = 33;
	private static final String IMAGE_FILE_KEY = "ImageFile";
	/**
	 * Sender id handed to GCMRegistrar.register when the device has no stored registration id.
	 */
	private static final String GCM_SENDER_ID = "134946960279";
	private static final int GALLERY_ACTION = 34;
	private static final int EDIT_PHOTO_ACTION = 34;
	
	/**
	 * Target file for the camera image or the copied gallery image. Another app writes it between
	 * requests, so it is saved in onSaveInstanceState and restored in onCreate.
	 */
	private File mImageFile;
	/**
	 * Source constant, camera or library, chosen in startCamera and sent along with the upload.
	 */
	protected String photoSource;
	/**
	 * Pending notification ids. checkIntentForNotification sets them and fetchNotificationPhoto
	 * clears them, so non-null values mean a notification photo still waits to be fetched.
	 */
	protected String notificationPhoto;
	protected String notificationUser;
	protected NotificationType notificationType;
	
	/**
	 * Called after the upload request fails, once mImageFile has been cleared. onPhotoUploaded is
	 * called as soon as the upload succeeds, before the user's photos are reloaded.
	 */
	protected abstract void onPhotoUploadFail(BelverexApiException exception);
	protected abstract void onPhotoUploaded();
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // The camera app can cause this activity to be destroyed while it runs. Without this, the
	  // result handler would find mImageFile null and open nothing.
	  outState.putSerializable(IMAGE_FILE_KEY, mImageFile);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// we're a little picky with our themes at belverex.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// Only on re-creation: restore the capture target, and re-read the launch intent's
		// notification ids so that authorize() fetches them once the sign-in succeeds.
		if (savedInstanceState != null) {
			mImageFile = (File)savedInstanceState.get(IMAGE_FILE_KEY);
			this.checkIntentForNotification(getIntent());
		}
		
		// The list entries come from R.array.action_list, styled with the action bar's themed
		// context; selections go to onNavigationItemSelected.
		SpinnerAdapter adapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(), 
				R.array.action_list, R.layout.action_textview);
		
		// setup action bar for list navigation
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(adapter, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to the Facebook manager first, so a Facebook sign-in result is handled
		// whatever the request code.
		BelverexApplication.getFacebookManager().authorizeCallback(this, requestCode, resultCode, data);

		if (requestCode == PHOTO_ACTION) {
			// The result code is not checked here. The camera writes straight to mImageFile, and
			// File.length() is 0 when nothing was written or the file doesn't exist, so a
			// cancelled capture opens nothing.
			if(mImageFile != null && mImageFile.length() > 0) {
				showUploadActivity(mImageFile);
			} 
		} else if(requestCode == EDIT_PHOTO_ACTION && resultCode == NewPhotoActivity.RESULT_OK ) {
			//this is a case where a photo has been edited send the result w/ caption to the upload method
			String photoJson = data.getStringExtra("photo");
			uploadPhoto(photoJson, photoSource, mImageFile);
			
		} else if (requestCode == WelcomeActivity.REQUEST_AUTHORIZE) {
			// The welcome screen's authorization result: anything but WelcomeActivity.RESULT_OK
			// closes the activity.
			if (resultCode != WelcomeActivity.RESULT_OK)
				finish();  //if we cant authorize than nobody must want to use the app
			else
				authorize();
			
		} else if( requestCode == GALLERY_ACTION && resultCode == RESULT_OK) {
			Uri imageUri = data.getData();
			if(imageUri != null) {
				//this photo is in the gallery now create an actual file
				mImageFile = createImageFile(imageUri);
				if(mImageFile != null && mImageFile.length() > 0) {
					showUploadActivity(mImageFile);
				}
			} 
		} 
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Load the notification photo when opened from a push notification. Before the sign-in its
		// ids stay pending, and authorize() fetches them.
		if (checkIntentForNotification(intent) && BelverexApplication.getApi().isAuthorized()) {
			fetchNotificationPhoto(notificationUser, notificationPhoto, notificationType);
		}
	}
	
	protected void startCamera() {
        // The target file is made before the chooser opens. When no file can be made, the chooser
        // isn't shown at all.
        mImageFile = createImageFile();
        
        if (mImageFile == null) {
        	String msg = getResources().getString(R.string.no_image_file);
        	Toast.makeText(BelverexActivity.this, msg, Toast.LENGTH_SHORT).show();
        } else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(BelverexActivity.this);
	        builder.setTitle(R.string.choose_source);
			builder.setItems(R.array.photo_sources, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item) {
						case CAMERA_ITEM: {
							photoSource = BelverexApi.SOURCE_CAMERA;
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        // EXTRA_OUTPUT makes the camera app write the full image into
					        // mImageFile; onActivityResult then checks that file's length.
					        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
							startActivityForResult(intent, PHOTO_ACTION);
							break;
						} 
						case GALLERY_ITEM: {
							photoSource = BelverexApi.SOURCE_LIBRARY;
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, GALLERY_ACTION);
							break;
						}
					}
				}
			});
			builder.show();
        }
	}
	
	/**
	 * Exchanges the Facebook access token and expiry for a Belverex API session, behind a progress
	 * dialog. On success it fetches any pending notification photo and registers for GCM. It then
	 * loads either the launch notification's photo or the feed photos from the auth response,
	 * calls onAuthorizationComplete and checks for updates. On failure the user can retry or close
	 * the activity.
	 */
	protected void authorize() {
		FacebookManager facebookManager = BelverexApplication.getFacebookManager();
		final BelverexApi api = BelverexApplication.getApi();
		long expiry = facebookManager.getExpiry();
		String accessToken = facebookManager.getAccessToken();
		String loadingMessage = getResources().getString(R.string.authorizing);
		final ProgressDialog dialog = ProgressDialog.show(BelverexActivity.this, "", loadingMessage);

		api.authorize(accessToken, expiry, new BelverexApiListener() {
			@Override
			public void onSuccess(BelverexApiResponse response) {
				dialog.dismiss();
				
				// Pending notification ids, from a restored state or a notification that came before
				// the sign-in, are fetched before anything else.
				final String pendingPhoto = notificationPhoto;
				if (notificationPhoto != null && notificationUser != null) {
					fetchNotificationPhoto(notificationUser, notificationPhoto, notificationType);
				}
				
				PhotoManager photoManager = BelverexApplication.getPhotoManager();
				
				// Runs after each successful sign-in, so a stored registration id is sent to the
				// server again each time.
				registerGcm();
				
				// When the launch intent holds a notification, that photo is loaded instead of
				// adding the feed photos from the auth response. A restored state read the same
				// intent, so its photo is already on the way.
				if (checkIntentForNotification(getIntent())) {
					// When no id was pending, pendingPhoto is null and equals returns false, so
					// the photo is fetched here.
					if (!notificationPhoto.equals(pendingPhoto)) {
						fetchNotificationPhoto(notificationUser, notificationPhoto, notificationType);
					}
				} else {
					// The feed photos are added only when no notification photo is being loaded.
					photoManager.addPhotos(((BelverexAuthResponse) response).getPhotos());
				}
				
				// Called after the photos have gone to the PhotoManager and before the update
				// check starts.
				onAuthorizationComplete();
				checkForUpdates();
			}

			@Override
			public void onError(BelverexApiException exception) {
				dialog.dismiss();
				
				// The failure is reported to Crittercism as a handled exception before the user
				// chooses to retry or quit.
				Crittercism.logHandledException(exception);
				
				String failedMessage = "Failed to authorize: " + exception.getErrorMessage();
				AlertDialog.Builder builder = new AlertDialog.Builder(BelverexActivity.this);
				builder.setMessage(failedMessage);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retries the whole sign-in, progress dialog included, reading the
						// Facebook token and expiry again.
						authorize();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Called after every successful sign-in. The base version throws, so any subclass that calls
	 * authorize() must override it.
	 */
	protected void onAuthorizationComplete() {
		throw new IllegalStateException("This method needs to be overriden when using authorization");
	}
	
	/**
	 * Notification hooks called by fetchNotificationPhoto: loading before the request, then either
	 * the photos or the error. The base versions throw, so subclasses that handle notifications
	 * must override all three.
	 */
	protected void onLoadingNotificationPhotos() {
		throw new IllegalStateException("This method needs to be overriden when using notifications");
	}
	
	protected void onNotificationPhotos(List<Photo> photos, NotificationType type) {
		throw new IllegalStateException("This method needs to be overriden when using notifications");
	}
	
	protected void onLoadingNotificationPhotosError(BelverexApiException exception) {
		throw new IllegalStateException("This method needs to be overriden when using notifications");
	}

	/**
	 * Runs the Facebook sign-in and, once it succeeds, the Belverex sign-in through authorize(). A
	 * failure offers exit or another Facebook attempt.
	 */
	protected void authorizeFacebook() {
		BelverexApplication.getFacebookManager().authorize(this, new FacebookManagerListener() {
			@Override
			public void didAuthorize() {
				authorize();
			}

			@Override
			public void didFailToAuthorize() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BelverexActivity.this);
				builder.setMessage(R.string.fb_auth_failed);
				builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						authorizeFacebook();
					}
				});
				builder.show();
			}
		});
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// Returning true marks every list navigation selection as handled; nothing else happens
		// here.
		return true;
	}

	/**
	 * Asks the API whether a newer app version exists and, if so, offers to open its store page.
	 * Errors are only logged.
	 */
	protected void checkForUpdates() {
		BelverexApi api = BelverexApplication.getApi();
		api.checkForUpdates(new BelverexApiListener() {
			@Override
			public void onSuccess(BelverexApiResponse response) {
				boolean shouldUpdate = ((BelverexUpdateResponse) response).shouldUpdate();
				final String url = ((BelverexUpdateResponse) response).getPlayUrl();
				
				if (shouldUpdate) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BelverexActivity.this);
					builder.setMessage(R.string.new_version);
					// A null listener lets Later simply close the dialog.
					builder.setNegativeButton(R.string.later, null);
					builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no URL in the response, Update only closes the dialog.
							if (url != null) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						}
					});
					builder.show();
				}
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				Crittercism.logHandledException(exception);
			}
		});
	}
	
	protected void registerGcm() {
        // Both checks throw when the device or the manifest can't use GCM, so registration stops
        // before it starts.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        
        // With no stored registration id, the device registers with the sender id, and the new id
        // arrives asynchronously rather than here. Otherwise the stored id is sent to the Belverex
        // server with no listener, so the outcome of that call is ignored.
        if (StringUtils.isEmpty(regId)) {
            GCMRegistrar.register(this, GCM_SENDER_ID);
        } else {
        	BelverexApi belverexApi = BelverexApplication.getApi();
            belverexApi.registerGcmToken(regId, null);
        }
	}
	
	/**
	 * Opens NewPhotoActivity with mImageFile's path and the chosen source. Its result comes back
	 * under EDIT_PHOTO_ACTION and leads to uploadPhoto.
	 */
	protected void showUploadActivity(File imageFile) {
		Intent intent = new Intent(this, NewPhotoActivity.class);
        intent.putExtra("photo_path",  mImageFile.toString());
        intent.putExtra("source", photoSource);
        startActivityForResult(intent, EDIT_PHOTO_ACTION);
	}
	
	/**
	 * Copies the notification extras from the intent into the shared fields. Returns true only
	 * when both ids are present: an intent with a photo id but no user id returns false.
	 */
	protected final boolean checkIntentForNotification(Intent intent) {
		final Bundle extras = intent.getExtras();
		
		// Cleared first so ids from an earlier intent never survive an intent without extras.
		notificationPhoto = null;
		notificationUser = null;
		
		/**
		 * The photo and user IDs get appended to the Belverex Activity
		 * so when those are NOT null, that means that we've just 
		 * been opened from a notification.
		 */
		if (extras != null) {
			notificationUser = extras.getString(NOTIFICATION_USER_ID);
			notificationPhoto = extras.getString(NOTIFICATION_PHOTO_ID);
			notificationType = (NotificationType) extras.get(NOTIFICATION_TYPE);
		}

		
		return notificationPhoto != null && notificationUser != null;
	}
    
	/**
	 * Builds a new image file named from the current time in milliseconds followed by .jpg, or
	 * returns null when the older temp-file path fails.
	 */
	protected File createImageFile() {
		String fileName = (new Date()).getTime() + ".jpg";
		File file = null;

        if(Build.VERSION.SDK_INT >= 9 ) {
        	// Use newer API
        	File parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        // new File only names the path; the camera app or the gallery copy creates the file.
	        file = new File(parentDirectory, fileName);  
        } else {
			// Use the old API
			try {
		        // createTempFile creates the file in the default temporary directory, using
		        // fileName as the prefix.
		        file = File.createTempFile(fileName, "jpg", null);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		return file;
	}
	
	
	/**
	 * Copies the image behind a content URI into a new file from createImageFile(), returning null
	 * when opening or copying fails.
	 */
	protected File createImageFile(Uri contentUri) {
		ContentResolver cr = getContentResolver();
		File photo = createImageFile();
		
		InputStream imageStream = null;
		FileOutputStream output = null;

		try {
			output = new FileOutputStream(photo);
			imageStream = cr.openInputStream(contentUri);
			IOUtils.copy(imageStream, output);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			photo = null;
		} catch (IOException e) {
			e.printStackTrace();
			photo = null;
		} finally {
			// Both streams are closed whether or not the copy worked, and closeQuietly ignores
			// errors on close.
			if(output != null) {
				IOUtils.closeQuietly(output);
			}
			
			if(imageStream != null) {
				IOUtils.closeQuietly(imageStream);
			}
		}
		
		return photo;
	}
	
	protected final void fetchNotificationPhoto(String userId, String photoId, final NotificationType type) {
		// Clearing the pending ids first keeps authorize() from fetching the same photo again.
		// When the API isn't authorized, only the loading hook runs.
		notificationPhoto = null;
		notificationUser = null;
		
		onLoadingNotificationPhotos();
		
		BelverexApi api = BelverexApplication.getApi();
		
		if (api.isAuthorized()) {
			api.fetchNotificationPhoto(userId, photoId, new BelverexApiListener() {

				@Override
				public void onSuccess(BelverexApiResponse response) {
					List<Photo> photos = ((BelverexPhotoResponse)response).getPhotos();
					
					// An empty result becomes a BelverexApiException carrying the response's
					// status code and the no_photos message, so the subclass sees it through the
					// same error hook as a failed request.
					if(photos.size() > 0) {
						onNotificationPhotos(photos, type);
					} else {
						String msg = getResources().getString(R.string.no_photos);
						BelverexApiException exception = new BelverexApiException(response.getStatusCode(), msg, response);
						onLoadingNotificationPhotosError(exception);
						Toast.makeText(BelverexActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(BelverexApiException exception) {
					onLoadingNotificationPhotosError(exception);
				}
			});
		}
	}
	
	/**
	 * Uploads the edited photo JSON and the image file, then reloads the current user's photos and
	 * opens the new photo in PhotoActivity. Each network step shows its own progress dialog.
	 */
	protected final void uploadPhoto(String photo, String photoSource, File photoFile) {
		String msg = getResources().getString(R.string.loading);
		final String photoMsg = getResources().getString(R.string.loading_photos);
		//Pull up the global Api instance
		final BelverexApi api = BelverexApplication.getApi();
		final ProgressDialog progressDialog = ProgressDialog.show(BelverexActivity.this, "", msg);
		
		//Upload the photo
		api.uploadPhoto(photo, photoFile, photoSource, new BelverexApiListener() {
			
			@Override
			public void onSuccess(BelverexApiResponse response) {
				progressDialog.dismiss();
				onPhotoUploaded();
				// The id the server gave the upload, used below to find the photo in the reloaded
				// list.
				final long photoId = ((BelverexUploadResponse)response).getPhotoId();
				long currentUserId = api.getCurrentUser().getId();
				
				//Show dialog while we re-load photos and update user
				final ProgressDialog photoDialog = ProgressDialog.show(BelverexActivity.this, "", photoMsg);
				//Fetch photos again
				api.fetchUserPhotos(currentUserId, new BelverexApiListener() {
					@Override
					public void onSuccess(BelverexApiResponse response) {
						photoDialog.dismiss();
						List<Photo> photos = ((BelverexPhotoResponse)response).getPhotos();
						//Get the newly loaded photo
						Photo newPhoto = null;
						
						// Linear search by id; if the new photo isn't in the list, no screen is
						// opened.
						for(Photo p : photos) {
							if(p.getId() == photoId) {
								newPhoto = p;
								break;
							}
						}
						if(newPhoto != null) {
							Intent intent = new Intent(BelverexActivity.this, PhotoActivity.class);
							// PhotoActivity gets the whole list plus the photo to show first.
							intent.putExtra(PhotoActivity.EXTRA_PHOTOS, photos.toArray());
							intent.putExtra(PhotoActivity.EXTRA_DISPLAY_PHOTO, newPhoto );
							startActivity(intent);
						}
						
						
					}

					@Override
					public void onError(BelverexApiException exception) {
						photoDialog.dismiss();
						String msg = getResources().getString(R.string.photos_failed);
						Toast.makeText(BelverexActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
					
				});
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				// With the file cleared, a later camera result finds mImageFile null and opens
				// nothing.
				mImageFile = null;
				progressDialog.dismiss();
				//Fail the photo uploaded
				onPhotoUploadFail(exception);
			}
		});	
	}

}

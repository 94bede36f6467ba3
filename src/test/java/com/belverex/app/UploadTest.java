/*
 * Covers adding a photo: choosing the camera or the library from the slideshow menu, captioning
 * and placing it in NewPhotoActivity, and uploading it. chooseSource and share act for the user
 * between activities. Each takes the intent the app started for a result, builds or answers the
 * next activity, and feeds the result back through receiveResult. MediaScanner answers the media
 * provider's call so the camera path can finish. The saved JPEG ends with its shorter side at 500
 * pixels: 1200×900 gets a height of 500, 900×1500 a width of 500.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belverex.app.model.Photo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A new photo: its source, the screen that captions and places it, and the upload.
 */
public class UploadTest extends BackendTestCase {

	/** Takes a photo from the slideshow's menu with the source at that index of the chooser. */
	private static Intent chooseSource(MainActivity main, int source) {
		// Chooser index 0 starts the camera capture and index 1 starts ACTION_PICK, as the tests
		// below check by action.
		selectMenuItem(main, R.id.takePhoto);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** Shares the photo on the NewPhotoActivity that the activity started, with the caption. */
	private static NewPhotoActivity share(Activity activity, String caption) {
		// Builds the NewPhotoActivity the caller started, types the caption, and after the share
		// click returns its result code and intent to the caller.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		NewPhotoActivity newPhoto = Robolectric.buildActivity(NewPhotoActivity.class, intent).setup().get();
		((EditText) newPhoto.findViewById(R.id.captionEditText)).setText(caption);
		newPhoto.findViewById(R.id.shareButton).performClick();
		shadowOf(activity).receiveResult(intent, shadowOf(newPhoto).getResultCode(), shadowOf(newPhoto).getResultIntent());
		return newPhoto;
	}

	/** The first view of the type in the hierarchy, depth first. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Checks the view itself first, then each child in order; non-group views end the loop at
		// its condition, and null means no match.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The device's media scanner, which the platform asks about a camera's output file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Whatever the method, the path comes back as a file URI under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// The remaining overrides do nothing: null or 0.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aCameraPhotoIsUploadedAndShown() throws Exception {
		// Registered under MediaStore.AUTHORITY, so calls to the media provider reach
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		MainActivity main = signIn();
		Intent capture = chooseSource(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Acts as the camera: writes a 1200×900 JPEG to the path the capture intent named, then
		// returns RESULT_OK with no data.
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		makeJpeg(shot, 1200, 900);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

		share(main, "at the beach");
		Intent[] shown = new Intent[1];
		// Started activities are polled until one targets PhotoActivity; the array slot lets the
		// lambda keep the intent it found.
		waitFor(() -> (shown[0] = shadowOf(main).getNextStartedActivity()) != null && shown[0].getComponent() != null
				&& shown[0].getComponent().getClassName().equals(PhotoActivity.class.getName()));
		assertEquals("at the beach", ((Photo) shown[0].getSerializableExtra(PhotoActivity.EXTRA_DISPLAY_PHOTO)).getCap());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), bounds);
		// The file was rewritten in place: its 900-pixel height, the shorter side, is now 500.
		assertEquals(500, bounds.outHeight);
	}

	@Test
	public void aLibraryPhotoThatFailsToUploadSaysSo() throws Exception {
		MainActivity main = signIn();
		Intent pick = chooseSource(main, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = makeJpeg(File.createTempFile("picked", ".jpg"), 300, 200);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// The backend is stopped after the pick and before sharing, so only the upload fails.
		mBackend.stop();
		share(main, "lost");
		waitFor(() -> "The photo could not be uploaded.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewPhotoGetsItsCaptionAndTheNearestPlacePicked() throws Exception {
		File file = makeJpeg(File.createTempFile("new", ".jpg"), 900, 1500);
		Intent intent = new Intent().putExtra("photo_path", file.getPath()).putExtra("source", "camera");
		NewPhotoActivity newPhoto = Robolectric.buildActivity(NewPhotoActivity.class, intent).setup().get();
		newPhoto.findViewById(R.id.placeButton).performClick();
		Intent placesIntent = shadowOf(newPhoto).getNextStartedActivityForResult().intent;
		ActivityController<PlacesActivity> placesController = Robolectric.buildActivity(PlacesActivity.class, placesIntent).setup();
		PlacesActivity places = placesController.get();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// Idling the main looper delivers the simulated location, after which the place list holds
		// three entries.
		location.setLatitude(37.7880);
		location.setLongitude(-122.4075);
		shadowOf((LocationManager) places.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(places.getMainLooper()).idle();
		ListView list = find(places.findViewById(R.id.pickerFragment), ListView.class);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// A second click on the same entry leaves the result OK; destroying the activity must then
		// leave no location listener registered.
		list.performItemClick(null, 0, 0);
		assertEquals(PlacesActivity.RESULT_OK, shadowOf(places).getResultCode());
		LocationManager locationManager = (LocationManager) places.getSystemService(Context.LOCATION_SERVICE);
		placesController.destroy();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// Handing the places result to NewPhotoActivity sets the button text to the chosen place's
		// name.
		shadowOf(newPhoto).receiveResult(placesIntent, PlacesActivity.RESULT_OK, shadowOf(places).getResultIntent());
		assertEquals("Union Square", ((Button) newPhoto.findViewById(R.id.placeButton)).getText().toString());

		((EditText) newPhoto.findViewById(R.id.captionEditText)).setText("downtown");
		newPhoto.findViewById(R.id.shareButton).performClick();
		assertEquals(NewPhotoActivity.RESULT_OK, shadowOf(newPhoto).getResultCode());
		// The result carries the photo as JSON with cap and place.name; the 900-pixel width, the
		// shorter side, has become 500.
		JsonObject photo = JsonParser.parseString(shadowOf(newPhoto).getResultIntent().getStringExtra("photo")).getAsJsonObject();
		assertEquals("downtown", photo.get("cap").getAsString());
		assertEquals("Union Square", photo.getAsJsonObject("place").get("name").getAsString());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		assertEquals(500, bounds.outWidth);

		// Started with no extras and closed with the first button in its picker, PlacesActivity
		// finishes with RESULT_CANCELED.
		PlacesActivity nothingPicked = Robolectric.buildActivity(PlacesActivity.class).setup().get();
		find(nothingPicked.findViewById(R.id.pickerFragment), Button.class).performClick();
		assertTrue(nothingPicked.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(nothingPicked).getResultCode());
	}
}

/*
 * Calls API, Facebook manager and profile-fragment methods directly after signIn(), then checks
 * what a caller would see. Each test reads shared objects through BelverexApplication's static
 * getters. State left by one step carries into the next assertion: the current user on disk, the
 * Facebook session, or the user the grid shows.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.GridView;

import com.belverex.app.api.BelverexApi;
import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.helpers.DateUtils;
import com.belverex.app.helpers.EnvironmentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Public calls that nothing in the app calls yet, made as a caller would.
 */
public class PublicCallsTest extends BackendTestCase {

	@Test
	public void theApiKeepsTheUserOnDiskAndCancelsRequests() throws Exception {
		signIn();
		BelverexApi api = BelverexApplication.getApi();
		Context context = RuntimeEnvironment.getApplication();
		long userId = api.getCurrentUser().getId();
		// The user is written before it is cleared, so readUserFromDisk can restore it; the id
		// read back comes from the active user, not from getId.
		api.writeCurrentUser(context);
		api.clearCurrentUser();
		assertFalse(api.isAuthorized());
		api.readUserFromDisk(context);
		assertEquals(userId, api.getCurrentUser().getActiveUser().getUserId());

		// A one-slot array lets the listener from recordingInto record a result; it stays null
		// unless some response is delivered.
		Object[] outcome = new Object[1];
		api.fetchAuthorizedUserPhotos(recordingInto(outcome));
		api.cancelAllRequests();
		// The half-second pause gives a late response time to arrive, and idling the main looper
		// runs any posted callback, so a null outcome means the cancelled fetch delivered nothing.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(outcome[0]);
	}

	@Test
	public void theFacebookManagerReportsAndEndsTheSession() {
		signIn();
		FacebookManager facebookManager = BelverexApplication.getFacebookManager();
		assertTrue(facebookManager.isAuthorized());
		assertEquals(36, facebookManager.getAccessToken().length());
		// Integer division by DateUtils.DAY drops the fraction, so an expiry 59.9 days ahead still
		// counts as 59.
		assertEquals(59, (facebookManager.getExpiry() - System.currentTimeMillis()) / DateUtils.DAY);
		facebookManager.stop();
		assertFalse(facebookManager.isAuthorized());
		// Calling init again after stop does not bring the session back.
		facebookManager.init(RuntimeEnvironment.getApplication());
		assertFalse(facebookManager.isAuthorized());
	}

	@Test
	public void theProfileGridChangesUserAndReloads() throws Exception {
		signIn();
		uploadOwnPhoto("mine");
		Intent intent = new Intent().putExtra(UserPhotosActivity.USER_ID, 1L);
		UserPhotosActivity userPhotos = Robolectric.buildActivity(UserPhotosActivity.class, intent).setup().get();
		GridView grid = (GridView) userPhotos.findViewById(R.id.photosGridView);
		waitFor(() -> grid.getAdapter().getCount() == FEED_CAPTIONS.length);

		ProfileFragment profile = (ProfileFragment) userPhotos.getSupportFragmentManager().findFragmentById(1925);
		Configuration landscape = new Configuration(userPhotos.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The landscape configuration goes straight to the fragment without rotating the activity,
		// and the grid switches to five columns.
		profile.onConfigurationChanged(landscape);
		waitFor(() -> grid.getNumColumns() == 5);
		// Switching to the signed-in user's id refills the grid with that user's single upload
		// instead of user 1's feed photos.
		profile.setUserId(BelverexApplication.getApi().getCurrentUser().getId());
		waitFor(() -> grid.getAdapter().getCount() == 1);
		// Each cell is a third of the screen width; for example, 1080 pixels gives 360.
		int columnWidth = EnvironmentUtils.getScreenWidth(userPhotos) / 3;
		assertEquals(columnWidth, grid.getAdapter().getView(0, null, grid).getLayoutParams().width);
		uploadOwnPhoto("another");
		// reloadPhotos empties the grid at once, so the count reads 0 before the new request
		// refills it with both uploads.
		profile.reloadPhotos();
		assertEquals(0, grid.getCount());
		waitFor(() -> grid.getAdapter().getCount() == 2);
	}
}

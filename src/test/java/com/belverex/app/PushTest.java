/*
 * Follows a push from registration to display. The registration id must reach the backend for each
 * user who signs in. A received message must become a notification, and tapping it must put the
 * liked photo into MainActivity's pager. The steps run in order because each depends on what the
 * last left behind: the registration, the signed-in user, and the uploaded photo.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.belverex.app.api.BelverexApi;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Push: the registration id reaches the backend, and a notification opens its photo.
 */
public class PushTest extends BackendTestCase {

	/** Hands the intent to the app's GCM service, as the push service does. */
	private static void deliver(Intent intent) {
		// startCommand with flags 0 and start id 1 runs the intent through the service as a single
		// delivery.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void aPushForYourPhotoPutsItIntoTheSlideshow() throws Exception {
		MainActivity main = signIn();
		// Delivers the service intent the app started during sign-in, then waits until the backend
		// holds this device's registration id for the user.
		deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		long userId = BelverexApplication.getApi().getCurrentUser().getId();
		waitFor(() -> GCMRegistrar.getRegistrationId(main).equals(mBackend.getPushToken(userId)));
		BelverexApi api = BelverexApplication.getApi();
		String token = BelverexApplication.getFacebookManager().getAccessToken();
		// A second user signs in and registerGcm must send the same registration id for them; the
		// first user's token is kept so that user can sign back in afterwards.
		call(listener -> api.authorize("another", 0, listener));
		main.registerGcm();
		long anotherId = api.getCurrentUser().getId();
		waitFor(() -> GCMRegistrar.getRegistrationId(main).equals(mBackend.getPushToken(anotherId)));
		call(listener -> api.authorize(token, 0, listener));

		long photoId = uploadOwnPhoto("liked by someone");
		// The extras follow a GCM message: the ids travel as strings and the type names a
		// NotificationType constant.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "Someone likes your photo")
				.putExtra("user_id", String.valueOf(userId))
				.putExtra("photo_id", String.valueOf(photoId))
				.putExtra("type", "NotificationTypeLike"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The content intent is what a tap would launch; it carries the notification type as a
		// serializable extra.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BelverexActivity.NotificationType.NotificationTypeLike,
				tapped.getSerializableExtra(BelverexActivity.NOTIFICATION_TYPE));

		// Handing the tapped intent to the running activity adds the liked photo to the pager, one
		// more than the feed, and makes it the current page.
		main.onNewIntent(tapped);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor(() -> pager.getAdapter().getCount() == FEED_CAPTIONS.length + 1);
		assertEquals(photoId, BelverexApplication.getPhotoManager().getPhoto(pager.getCurrentItem()).getId());

		// A photo id the backend does not know ends in the no-photos toast.
		main.onNewIntent(new Intent(tapped).putExtra(BelverexActivity.NOTIFICATION_PHOTO_ID, "999"));
		waitFor(() -> main.getString(R.string.no_photos).equals(ShadowToast.getTextOfLatestToast()));

		// Restored with the notification's intent, the app fetches its photo once.
		int photos = BelverexApplication.getPhotoManager().allPhotos().size();
		// setup with a Bundle takes the restore path; after an update check the photo count is
		// exactly one higher, not two.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, tapped).setup(new Bundle()).get();
		waitFor(() -> restored.findViewById(R.id.viewPager) != null);
		call(listener -> api.checkForUpdates(listener));
		assertEquals(photos + 1, BelverexApplication.getPhotoManager().allPhotos().size());
	}
}

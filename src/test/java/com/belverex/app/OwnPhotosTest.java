package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.responses.BelverexAuthResponse;
import com.belverex.app.model.Friend;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Your photos: the grid, browsing, caption edits, deletion and likes, each from the screen that
 * offers it.
 */
public class OwnPhotosTest extends BackendTestCase {

	private static View shownPhoto(BelverexActivity activity) {
		return shownFragment(activity).getView();
	}

	private static String shownCaption(BelverexActivity activity) {
		return ((TextView) shownPhoto(activity).findViewById(R.id.infoTextView)).getText().toString();
	}

	private static void typeCaptionAndConfirm(String caption) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(caption);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens "Your photos" from the slideshow's list navigation and waits for the grid. */
	private UserPhotosActivity openYourPhotos(MainActivity main, int expected) {
		main.getSupportActionBar().setSelectedNavigationItem(1);
		UserPhotosActivity userPhotos = startedFrom(main, UserPhotosActivity.class);
		GridView grid = (GridView) userPhotos.findViewById(R.id.photosGridView);
		waitFor(() -> grid.getAdapter().getCount() == expected);
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		return userPhotos;
	}

	private PhotoActivity browse(UserPhotosActivity userPhotos, int position) {
		GridView grid = (GridView) userPhotos.findViewById(R.id.photosGridView);
		grid.performItemClick(null, position, 0);
		return startedFrom(userPhotos, PhotoActivity.class);
	}

	@Test
	public void yourPhotosAreBrowsedEditedAndDeleted() throws Exception {
		MainActivity main = signIn();
		uploadOwnPhoto("first");
		uploadOwnPhoto("second");
		uploadOwnPhoto("third");
		UserPhotosActivity userPhotos = openYourPhotos(main, 3);
		assertEquals(3, ((GridView) userPhotos.findViewById(R.id.photosGridView)).getNumColumns());

		PhotoActivity photoActivity = browse(userPhotos, 1);
		assertEquals("Photo 2 of 3", photoActivity.getSupportActionBar().getTitle());
		assertEquals("second", shownCaption(photoActivity));

		selectMenuItem(photoActivity, R.id.editPhotoItem);
		typeCaptionAndConfirm("renamed");
		waitFor(() -> "renamed".equals(shownCaption(photoActivity)));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());

		selectMenuItem(photoActivity, R.id.deletePhotoItem);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(photoActivity).getResultCode() == PhotoActivity.RESULT_PHOTOS_DELETED);
		assertEquals("Photo 2 of 2", photoActivity.getSupportActionBar().getTitle());
		assertEquals("third", shownCaption(photoActivity));
		Intent result = shadowOf(photoActivity).getResultIntent();

		shadowOf(userPhotos).receiveResult(photoActivity.getIntent(), PhotoActivity.RESULT_PHOTOS_DELETED, result);
		GridView grid = (GridView) userPhotos.findViewById(R.id.photosGridView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("first", ((Photo) grid.getAdapter().getItem(0)).getCap());

		photoActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(photoActivity.isFinishing());
	}

	@Test
	public void photosThatLoadAfterBrowsingYourPhotosReachTheVotingSlideshow() throws Exception {
		MainActivity main = signIn();
		uploadOwnPhoto("mine");
		PhotoActivity photoActivity = browse(openYourPhotos(main, 1), 0);
		selectMenuItem(photoActivity, R.id.deletePhotoItem);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(photoActivity).getResultCode() == PhotoActivity.RESULT_PHOTOS_DELETED);

		BelverexApi api = BelverexApplication.getApi();
		String token = BelverexApplication.getFacebookManager().getAccessToken();
		call(listener -> api.authorize("another", 0, listener));
		uploadOwnPhoto("someone else's");
		call(listener -> api.authorize(token, 0, listener));

		shownFragment(main).getView().findViewById(R.id.voteNiceButton).performClick();
		waitFor(() -> BelverexApplication.getPhotoManager().allPhotos().size() == FEED_CAPTIONS.length + 1);
		assertEquals(FEED_CAPTIONS.length + 1,
				((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void turningOrRestoringKeepsOneSlideshowAndOneGrid() throws Exception {
		MainActivity main = signIn();
		uploadOwnPhoto("mine");
		main.getSupportActionBar().setSelectedNavigationItem(1);
		ActivityController<UserPhotosActivity> userPhotos = Robolectric
				.buildActivity(UserPhotosActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		GridView grid = (GridView) userPhotos.get().findViewById(R.id.photosGridView);
		waitFor(() -> grid.getAdapter().getCount() == 1);

		RuntimeEnvironment.setQualifiers("+land");
		mMainController.configurationChange();
		userPhotos.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(main, mMainController.get());
		assertEquals(1, ((ViewGroup) main.findViewById(MainActivity.ROOT_LAYOUT_ID)).getChildCount());
		assertEquals(FEED_CAPTIONS.length, BelverexApplication.getPhotoManager().allPhotos().size());
		ViewGroup content = (ViewGroup) userPhotos.get().findViewById(android.R.id.content);
		assertEquals(1, ((ViewGroup) content.getChildAt(0)).getChildCount());
		assertEquals(5, grid.getNumColumns());
		assertEquals(1, grid.getAdapter().getCount());

		mMainController.recreate();
		call(listener -> BelverexApplication.getApi().checkForUpdates(listener));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) mMainController.get().findViewById(MainActivity.ROOT_LAYOUT_ID)).getChildCount());
		userPhotos.recreate();
		content = (ViewGroup) userPhotos.get().findViewById(android.R.id.content);
		assertEquals(1, ((ViewGroup) content.getChildAt(0)).getChildCount());
		Photo withNoFriends = BelverexApplication.getPhotoManager().getPhoto(0);
		withNoFriends.friends = new ArrayList<Friend>();
		ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class,
				new Intent().putExtra(PhotoActivity.EXTRA_PHOTOS, new Object[] { withNoFriends })).setup();
		assertEquals(FEED_CAPTIONS[0], shownCaption(photo.get()));
		photo.recreate();
		assertEquals(1, ((ViewGroup) photo.get().findViewById(PhotoActivity.ROOT_LAYOUT_ID)).getChildCount());
		assertEquals(FEED_CAPTIONS[0], shownCaption(photo.get()));
	}

	@Test
	public void aFailedCaptionEditKeepsTheCaptionAndFailedLoadsSaySo() throws Exception {
		MainActivity main = signIn();
		uploadOwnPhoto("kept");
		PhotoActivity photoActivity = browse(openYourPhotos(main, 1), 0);

		selectMenuItem(photoActivity, R.id.editPhotoItem);
		typeCaptionAndConfirm("");
		assertNull(ShadowToast.getTextOfLatestToast());

		mBackend.stop();
		selectMenuItem(photoActivity, R.id.editPhotoItem);
		typeCaptionAndConfirm("lost");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The photo could not be updated.", ShadowToast.getTextOfLatestToast());
		assertEquals("kept", shownCaption(photoActivity));
		assertEquals("kept", shownFragment(photoActivity).getPhoto().getCap());

		main.onNavigationItemSelected(1, 1);
		startedFrom(main, UserPhotosActivity.class);
		waitFor(() -> "Photos could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void likesShowWhoLikedYourPhoto() throws Exception {
		MainActivity main = signIn();
		long photoId = uploadOwnPhoto("liked");
		BelverexApi api = BelverexApplication.getApi();
		String token = BelverexApplication.getFacebookManager().getAccessToken();
		List<Photo> feed = ((BelverexAuthResponse) call(listener -> api.authorize("another", 0, listener))).getPhotos();
		String likerName = api.getCurrentUser().getName();
		Photo liked = feed.stream().filter(photo -> photo.getId() == photoId).findFirst().get();
		call(listener -> api.vote(liked, BelverexApi.VOTE_TYPE_NICE, listener));
		call(listener -> api.authorize(token, 0, listener));

		PhotoActivity photoActivity = browse(openYourPhotos(main, 1), 0);
		Button likesButton = (Button) shownPhoto(photoActivity).findViewById(R.id.likesButton);
		assertEquals("1 like", likesButton.getText().toString());
		likesButton.performClick();
		UsersActivity users = startedFrom(photoActivity, UsersActivity.class);
		ListView list = users.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(likerName, ((User) list.getAdapter().getItem(0)).getName());

		Photo unknown = new Photo();
		Robolectric.buildActivity(UsersActivity.class, new Intent().putExtra("photo", unknown)).setup();
		waitFor(() -> "Likes could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
	}
}

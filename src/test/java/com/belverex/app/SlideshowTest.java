/*
 * Drives voting in MainActivity's photo pager after sign-in, checking the buttons, the backend's
 * likers, the photo manager and the screen. Clicking a shown fragment's vote button sends the vote
 * through the app to the backend. Once no unvoted photo is left, a dialog reports that there are
 * none, or offers a retry when loading more fails. The pager tests also check that moving on from
 * an unvoted photo is refused with a toast, and that tapping a photo hides and restores the action
 * bar and info bar.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.responses.BelverexUsersResponse;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Voting in the slideshow: the buttons, the snap back from an unvoted photo, more photos as the
 * unvoted ones run out, and the heads-up display.
 */
public class SlideshowTest extends BackendTestCase {

	@Test
	public void votesAreKeptShownAndTheFeedRunsOut() throws Exception {
		MainActivity main = signIn();
		PhotoManager photoManager = BelverexApplication.getPhotoManager();
		Photo first = photoManager.getPhoto(0);
		View photo = shownFragment(main).getView();

		// Clicking Nice twice leaves one like: the button shows pressed, Pass keeps its normal
		// background, and the backend lists the current user as the first liker.
		photo.findViewById(R.id.voteNiceButton).performClick();
		photo.findViewById(R.id.voteNiceButton).performClick();
		assertEquals(R.drawable.like_pressed,
				shadowOf(photo.findViewById(R.id.voteNiceButton).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.pass_button,
				shadowOf(photo.findViewById(R.id.votePassButton).getBackground()).getCreatedFromResId());
		BelverexUsersResponse likers = (BelverexUsersResponse) call(
				listener -> BelverexApplication.getApi().fetchPhotoLikers(first, listener));
		assertEquals(BelverexApplication.getApi().getCurrentUser().getId(), likers.getUsers().get(0).getId());

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		pager.setCurrentItem(1, false);
		shownFragment(main).getView().findViewById(R.id.votePassButton).performClick();
		// After another backend round trip no no-photos dialog has appeared, because a later photo
		// is still unvoted.
		call(listener -> BelverexApplication.getApi().fetchPhotoLikers(first, listener));
		assertFalse(main.getString(R.string.no_photos).equals(latestDialogMessage()));

		pager.setCurrentItem(2, false);
		shownFragment(main).getView().findViewById(R.id.votePassButton).performClick();
		// Passing the last photo runs out the feed: the dialog shows, the manager still holds
		// every feed photo, and firstUnvotedPhoto returns -1 for none.
		waitFor(() -> main.getString(R.string.no_photos).equals(latestDialogMessage()));
		assertEquals(FEED_CAPTIONS.length, photoManager.allPhotos().size());
		assertEquals(-1, photoManager.firstUnvotedPhoto());
	}

	@Test
	public void failingToLoadMorePhotosOffersToTryAgain() {
		signIn();
		// With the backend stopped, the load that this vote leads to fails, and the dialog offers
		// Try again.
		mBackend.stop();
		BelverexApplication.getPhotoManager().voteForPhoto(BelverexApplication.getPhotoManager().getPhoto(0),
				BelverexApi.VOTE_TYPE_PASS);
		waitFor(() -> "Photos could not be loaded. Check the connection.".equals(latestDialogMessage()));
		assertEquals("Try again", ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	/**
	 * Drags left by 70% of the pager's width, so the pager tries to move to the next page.
	 */
	private static void dragHalfway(ViewPager pager) {
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
	}

	@Test
	public void scrollingPastAnUnvotedPhotoAsksForAVote() {
		MainActivity main = signIn();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		shownFragment(main).getView().findViewById(R.id.voteNiceButton).performClick();
		dragHalfway(pager);
		// After a vote, dragging on raises no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// Jumping to page 0 and then 1 puts an unvoted photo on screen without a drag, so the next
		// drag shows the please-vote toast.
		pager.setCurrentItem(0, false);
		pager.setCurrentItem(1, false);
		dragHalfway(pager);
		assertEquals(main.getString(R.string.please_vote), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingThePhotoTogglesTheHeadsUpDisplay() {
		MainActivity main = signIn();
		View photo = shownFragment(main).getView();
		// The first tap hides the action bar at once and fades the info bar to 0; the second tap
		// brings both back.
		photo.findViewById(R.id.rootLayout).performClick();
		assertFalse(main.getSupportActionBar().isShowing());
		waitFor(() -> photo.findViewById(R.id.infoBar).getAlpha() == 0f);
		photo.findViewById(R.id.rootLayout).performClick();
		waitFor(() -> photo.findViewById(R.id.infoBar).getAlpha() == 1f && main.getSupportActionBar().isShowing());
	}
}

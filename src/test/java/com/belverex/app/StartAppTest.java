/*
 * Checks app start-up. A fresh sign-in shows the first feed photo, and a kept sign-in skips the
 * welcome screen. Cancelling the welcome screen closes MainActivity unauthorized. Activities are
 * built with Robolectric, and their started intents and results are read from the shadows.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a person would: the launcher, the welcome screen, the stand-in Facebook login,
 * then the slideshow fed by the stand-in backend. Prints what the screen shows.
 */
public class StartAppTest extends BackendTestCase {

	@Test
	public void signingInShowsTheFirstPhotoOfTheFeed() {
		MainActivity main = signIn();

		View photo = shownFragment(main).getView();
		String author = ((TextView) photo.findViewById(R.id.nameTextView)).getText().toString();
		String caption = ((TextView) photo.findViewById(R.id.infoTextView)).getText().toString();
		// The printed lines show what the screen displays; the assertions that follow check them.
		System.out.println("Title:   " + main.getSupportActionBar().getTitle());
		System.out.println("Author:  " + author);
		System.out.println("Caption: " + caption);
		assertEquals("Robin Friend", author);
		assertEquals(FEED_CAPTIONS[0], caption);
		assertTrue(BelverexApplication.getApi().isAuthorized());
	}

	@Test
	public void aKeptSignInSkipsTheWelcomeScreen() {
		MainActivity first = signIn();
		// The loop drains the intents the first MainActivity started, so the assertion below sees
		// only what the second one starts: nothing, and it still becomes authorized.
		BelverexApplication.getApi().clearCurrentUser();
		while (shadowOf(first).getNextStartedActivity() != null);

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
		waitFor(() -> BelverexApplication.getApi().isAuthorized());
	}

	@Test
	public void cancellingTheWelcomeScreenClosesTheApp() {
		WelcomeActivity welcome = startApp();
		assertEquals(WelcomeActivity.class.getName(), mWelcomeIntent.getComponent().getClassName());
		welcome.finish();

		// Handing the welcome screen's result code back to MainActivity, as a returning activity
		// would, makes it finish without signing in.
		shadowOf(mMain).receiveResult(mWelcomeIntent, shadowOf(welcome).getResultCode(), null);
		assertTrue(mMain.isFinishing());
		assertFalse(BelverexApplication.getApi().isAuthorized());
	}
}

/*
 * Covers the two ways sign-in can fail. In the first, the Facebook login is refused, on the
 * welcome screen and then in MainActivity. In the second, the API answers with an error: HTTP goes
 * through a local server that always returns 503, and the test walks the retry and exit buttons.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What a failed sign-in shows, at Facebook and at the API.
 */
public class SignInTest extends BackendTestCase {

	@Test
	public void aFailedFacebookLoginSaysSo() {
		WelcomeActivity welcome = startApp();
		MainActivity main = mMain;
		welcome.findViewById(R.id.facebookButton).performClick();
		// Refused on the welcome screen, the failure shows as a toast and the screen stays open.
		answerLogin(welcome, false);
		assertEquals(main.getString(R.string.fb_auth_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(welcome.isFinishing());

		main.authorizeFacebook();
		// Refused in MainActivity, the same failure shows as a dialog; its positive button retries
		// the login and its negative button reads Exit.
		answerLogin(main, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.fb_auth_failed), latestDialogMessage());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		answerLogin(main, true);
		waitFor(() -> BelverexApplication.getApi().isAuthorized());
	}

	@Test
	public void aFailedApiSignInOffersToTryAgain() throws Exception {
		// Port 0 lets the system choose a free port; every request gets 503 with no body, which
		// the -1 length means.
		HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		unavailable.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		unavailable.start();
		// Points the HTTP proxy port at this server, so the app's sign-in request reaches it.
		System.setProperty("http.proxyPort", String.valueOf(unavailable.getAddress().getPort()));
		signInAt(startApp());
		MainActivity main = mMain;

		waitFor(() -> latestDialogMessage().startsWith("Failed to authorize: "));
		assertEquals("Failed to authorize: Server responded with 503", latestDialogMessage());
		// The server is stopped before the retry, so the second attempt fails too and a new dialog
		// instance must appear.
		unavailable.stop(0);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed
				&& latestDialogMessage().startsWith("Failed to authorize: "));
		// The negative button closes MainActivity.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}
}

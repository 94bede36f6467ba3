package com.belverex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import photoapi.PhotoApiServer;

/**
 * Runs the app in Robolectric against the stand-in backend, which the JVM's http proxy setting
 * puts in place of http://photo-api.example.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

	protected static final String[] FEED_CAPTIONS = { "harbour", "meadow", "skyline" };

	protected PhotoApiServer mBackend;

	@Before
	public void startBackend() throws Exception {
		mBackend = PhotoApiServer.start(0, 1, makeImages());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mBackend.getPort()));
		Session.setActiveSession(null);
		BelverexApplication.getApi().clearCurrentUser();
		BelverexApplication.getPhotoManager().removeAllPhotos();
		BelverexApplication.getPhotoManager().setListener(null);
	}

	@After
	public void stopBackend() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mBackend.stop();
	}

	private static List<File> makeImages() throws Exception {
		List<File> files = new ArrayList<File>();
		File folder = File.createTempFile("feed", "");
		folder.delete();
		folder.mkdir();
		Color[] colors = { Color.BLUE, Color.GREEN, Color.ORANGE };
		for (int i = 0; i < FEED_CAPTIONS.length; i++) {
			BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
			image.getGraphics().setColor(colors[i]);
			image.getGraphics().fillRect(0, 0, 120, 80);
			File file = new File(folder, FEED_CAPTIONS[i] + ".jpg");
			ImageIO.write(image, "jpg", file);
			files.add(file);
		}
		return files;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Answers the stand-in Facebook login screen that the activity opened, with its button or by leaving. */
	protected static void answerLogin(Activity activity, boolean logIn) {
		Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> login =
				Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
		if (logIn) {
			((android.view.ViewGroup) login.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		} else {
			login.get().finish();
		}
		shadowOf(activity).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
	}

	/** Starts the app, signs in on the welcome screen and waits for the slideshow. */
	protected MainActivity signIn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent welcomeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.facebookButton).performClick();
		answerLogin(welcome, true);
		shadowOf(main).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), null);
		waitFor(() -> main.findViewById(R.id.viewPager) != null
				&& BelverexApplication.getPhotoManager().allPhotos().size() > 0);
		return main;
	}
}

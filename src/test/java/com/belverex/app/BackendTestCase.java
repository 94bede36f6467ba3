package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexUploadResponse;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;
import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
	/** The build that the backend offers as the latest; the app's own is 1. */
	protected int mLatestBuild = 1;

	@Before
	public void startBackend() throws Exception {
		mBackend = PhotoApiServer.start(0, mLatestBuild, makeImages());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mBackend.getPort()));
		Session.setActiveSession(null);
		BelverexApplication.getApi().clearCurrentUser();
		// A new PhotoManager, as a new app process has: one from an earlier test may still wait
		// for a fetch whose answer went to that test's main looper.
		Field photoManager = BelverexApplication.class.getDeclaredField("photoManager");
		photoManager.setAccessible(true);
		photoManager.set(null, new PhotoManager());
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
		folder.deleteOnExit();
		for (String caption : FEED_CAPTIONS) {
			files.add(makeJpeg(new File(folder, caption + ".jpg"), 120, 80));
		}
		return files;
	}

	protected static File makeJpeg(File file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.ORANGE);
		image.getGraphics().fillRect(0, 0, width / 2, height);
		ImageIO.write(image, "jpg", file);
		file.deleteOnExit();
		return file;
	}

	/** A listener that puts the response, or the exception, into outcome[0]. */
	protected static BelverexApiListener recordingInto(final Object[] outcome) {
		return new BelverexApiListener() {
			@Override
			public void onSuccess(BelverexApiResponse response) {
				outcome[0] = response;
			}

			@Override
			public void onError(BelverexApiException exception) {
				outcome[0] = exception;
			}
		};
	}

	/** Makes one API call through the app's BelverexApi and waits for its answer. */
	protected static BelverexApiResponse call(Consumer<BelverexApiListener> request) throws BelverexApiException {
		final Object[] outcome = new Object[1];
		request.accept(recordingInto(outcome));
		waitFor(() -> outcome[0] != null);
		if (outcome[0] instanceof BelverexApiException) {
			throw (BelverexApiException) outcome[0];
		}
		return (BelverexApiResponse) outcome[0];
	}

	/** Uploads a photo of the signed-in user through the app's API; returns its id. */
	protected static long uploadOwnPhoto(String caption) throws Exception {
		Photo photo = new Photo();
		photo.setCap(caption);
		File file = makeJpeg(File.createTempFile("upload", ".jpg"), 60, 40);
		return ((BelverexUploadResponse) call(listener -> BelverexApplication.getApi()
				.uploadPhoto(photo.toJson(), file, BelverexApi.SOURCE_CAMERA, listener))).getPhotoId();
	}

	/** The message of the dialog shown last, or null when none was shown. */
	protected static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Taps the button of the dialog shown last, and runs what the tap posts. */
	protected static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item from the activity's options menu, as a tap on it does. */
	protected static void selectMenuItem(BelverexActivity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	/** The activity that the given one started last, built and shown. */
	protected static <T extends Activity> T startedFrom(Activity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper, its clock too, until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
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

	protected ActivityController<MainActivity> mMainController;
	protected MainActivity mMain;
	protected Intent mWelcomeIntent;

	/** Starts the app with no kept sign-in; returns the welcome screen that it opens. */
	protected WelcomeActivity startApp() {
		mMainController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mMainController.get();
		mWelcomeIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WelcomeActivity.class, mWelcomeIntent).setup().get();
	}

	/** Signs in on the welcome screen, through the stand-in Facebook login, and hands its result back. */
	protected void signInAt(WelcomeActivity welcome) {
		welcome.findViewById(R.id.facebookButton).performClick();
		answerLogin(welcome, true);
		shadowOf(mMain).receiveResult(mWelcomeIntent, shadowOf(welcome).getResultCode(), null);
	}

	/** Starts the app, signs in on the welcome screen and waits for the slideshow. */
	protected MainActivity signIn() {
		signInAt(startApp());
		waitFor(() -> mMain.findViewById(R.id.viewPager) != null
				&& BelverexApplication.getPhotoManager().allPhotos().size() > 0);
		return mMain;
	}

	/** The photo that the activity's slideshow shows. */
	protected static PhotoFragment shownFragment(BelverexActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
		return (PhotoFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
	}
}

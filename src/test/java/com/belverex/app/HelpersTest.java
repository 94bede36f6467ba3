package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belverex.app.api.cookies.CookieManager;
import com.belverex.app.helpers.BitmapHelper;
import com.belverex.app.helpers.DateUtils;
import com.belverex.app.helpers.Logger;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules under the jobs: time spans, bitmap sizes, cookies, the photo queue and logging.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private static String ago(long millis) {
		Context context = RuntimeEnvironment.getApplication();
		return DateUtils.timePassed(context, new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void timePassedNamesTheLargestWholeUnit() {
		assertEquals("moments ago", ago(30 * 1000));
		assertEquals("moments ago", ago(-DateUtils.DAY));
		assertEquals("1 minute ago", ago(DateUtils.MINUTE + 1000));
		assertEquals("1 hour ago", ago(90 * DateUtils.MINUTE));
		assertEquals("2 days ago", ago(2 * DateUtils.DAY + 1000));
		assertEquals("11 months ago", ago(359 * DateUtils.DAY));
		assertEquals("1 year ago", ago(361 * DateUtils.DAY));
	}

	private static int[] size(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	@Test
	public void bitmapsAreScaledToTheirShorterSide() throws Exception {
		File landscape = BackendTestCase.makeJpeg(File.createTempFile("wide", ".jpg"), 1800, 1200);
		assertTrue(BitmapHelper.scaleBitmapFile(landscape));
		assertEquals(750, size(landscape)[0]);
		assertEquals(500, size(landscape)[1]);

		File small = BackendTestCase.makeJpeg(File.createTempFile("small", ".jpg"), 200, 300);
		assertTrue(BitmapHelper.scaleBitmapFile(small));
		assertEquals(500, size(small)[0]);
		assertEquals(750, size(small)[1]);

		assertFalse(BitmapHelper.scaleBitmapFile(new File(small.getPath() + ".missing")));

		File tall = BackendTestCase.makeJpeg(File.createTempFile("tall", ".jpg"), 1000, 2000);
		Bitmap sampled = BitmapHelper.scaledBitmapFromFile(tall, 500, 500);
		assertEquals(500, sampled.getWidth());
		assertEquals(1000, sampled.getHeight());
		File narrow = BackendTestCase.makeJpeg(File.createTempFile("narrow", ".jpg"), 400, 1000);
		assertEquals(100, BitmapHelper.scaledBitmapFromFile(narrow, 100, 1000).getWidth());
	}

	private static HttpURLConnection answering(String... setCookies) throws Exception {
		return new HttpURLConnection(new URL("http://photo-api.example/")) {
			@Override
			public Map<String, List<String>> getHeaderFields() {
				return Map.of("set-cookie", Arrays.asList(setCookies));
			}

			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
	}

	@Test
	public void cookiesAreTakenOnceAndOnlyWhole() throws Exception {
		CookieManager cookieManager = new CookieManager();
		cookieManager.fetchCookies(answering("session=abc; path=/; HttpOnly", "lone=1", "gone=; path=/; HttpOnly",
				"flag=1; HttpOnly; path=/", "id=7; path=/photo; HttpOnly"));
		assertEquals("session=abc;gone=;flag=1;id=7;", cookieManager.getCookiesString());
		assertEquals("/photo", cookieManager.cookies.get(3).getPath());
		cookieManager.fetchCookies(answering("later=2; path=/; HttpOnly"));
		assertEquals("session=abc;gone=;flag=1;id=7;", cookieManager.getCookiesString());
	}

	private static Photo photo(long id, long oid, boolean voted) {
		Photo photo = new Photo();
		photo.id = id;
		photo.oid = oid;
		photo.setDidVote(voted);
		return photo;
	}

	@Test
	public void theQueueKnowsWhatWasDeliveredAndWhatIsUnvoted() {
		PhotoManager photoManager = new PhotoManager();
		assertEquals("", photoManager.getAlreadyDelivered());
		photoManager.addPhotos(Arrays.asList(photo(0, 1001, true), photo(5, 0, false), photo(6, 0, false)));
		assertEquals("1001,5,6", photoManager.getAlreadyDelivered());
		assertEquals(1, photoManager.firstUnvotedPhoto());
		assertEquals(null, photoManager.getPhoto(3));
		photoManager.addPhotos(0, Arrays.asList(photo(9, 0, false)));
		assertEquals(0, photoManager.firstUnvotedPhoto());
		assertEquals(9, photoManager.getPhoto(0).getId());

		photoManager.removeAllPhotos();
		assertEquals("", photoManager.getAlreadyDelivered());
		assertEquals(-1, photoManager.firstUnvotedPhoto());
	}

	@Test
	public void onlyDebuggableBuildsLog() {
		Logger.log("quiet");
		assertTrue(ShadowLog.getLogsForTag(Logger.LOG_TAG).isEmpty());
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Logger.log(null);
		Logger.logI("heard");
		assertEquals(Logger.NULL_MESSAGE, ShadowLog.getLogsForTag(Logger.LOG_TAG).get(0).msg);
		assertEquals("heard", ShadowLog.getLogsForTag(Logger.LOG_TAG).get(1).msg);
	}
}

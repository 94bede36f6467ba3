package com.belverex.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.model.Photo;

import java.util.List;

/**
 * The launcher: signs in (through WelcomeActivity when no sign-in is kept), then shows the voting
 * slideshow that the PhotoManager feeds.
 */
public class MainActivity extends BelverexActivity implements PhotoFragmentActivity {
	/** Fixed id of the code-built root layout, the slideshow's container. */
	public static final int ROOT_LAYOUT_ID = 1927;

	private SlideshowFragment mSlideshowFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setId(ROOT_LAYOUT_ID);
		setContentView(rootLayout);

		BelverexApplication.getPhotoManager().setContext(this);
		FacebookManager facebookManager = BelverexApplication.getFacebookManager();
		facebookManager.init(this);

		if (facebookManager.isAuthorized()) {
			authorize();
		} else {
			startActivityForResult(new Intent(this, WelcomeActivity.class), WelcomeActivity.REQUEST_AUTHORIZE);
		}
	}

	@Override
	protected void onAuthorizationComplete() {
		// A restored activity gets its slideshow back from the fragment manager.
		mSlideshowFragment = (SlideshowFragment) getSupportFragmentManager().findFragmentById(ROOT_LAYOUT_ID);
		if (mSlideshowFragment == null) {
			mSlideshowFragment = SlideshowFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(ROOT_LAYOUT_ID, mSlideshowFragment).commit();
		}
	}

	@Override
	protected void onLoadingNotificationPhotos() {
	}

	@Override
	protected void onNotificationPhotos(List<Photo> photos, NotificationType type) {
		mSlideshowFragment.addNotificationPhotos(photos);
	}

	@Override
	protected void onLoadingNotificationPhotosError(BelverexApiException exception) {
		Toast.makeText(this, R.string.photos_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPhotoDeleted(Photo photo) {
		mSlideshowFragment.deletePhoto(photo);
	}

	@Override
	public void onPhotoVote() {
	}

	@Override
	protected void onPhotoUploaded() {
	}

	@Override
	protected void onPhotoUploadFail(BelverexApiException exception) {
		Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.takePhoto) {
			startCamera();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		// The second item is "Your photos"; the slideshow item is selected again for the way back.
		if (position == 1) {
			startActivity(new Intent(this, UserPhotosActivity.class));
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		return true;
	}
}

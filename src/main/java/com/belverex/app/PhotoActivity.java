/*
 * Reads a required array of photos, an optional start position, an optional photo to show and an
 * optional title from the launching intent, then adds a SlideshowFragment under a RelativeLayout
 * root built in code. The edit and delete menu items are passed on to that fragment. A deletion
 * reported back through PhotoFragmentActivity is added to a running list. That list is returned
 * under REMOVED_PHOTOS with RESULT_PHOTOS_DELETED, so the caller learns every photo removed during
 * the visit.
 */
package com.belverex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BelverexActivity implements
		PhotoFragmentActivity {

	public static final String EXTRA_DISPLAY_PHOTO = "display_photo";
	public static final String EXTRA_PHOTOS       = "photos";
	public static final String EXTRA_USERNAME     = "username";
	public static final String EXTRA_POSITION     = "position";
	public static final String ADDED_PHOTOS       = "added_photos";
	public static final String REMOVED_PHOTOS     = "removed_photos";

	/**
	 * Result code set in onPhotoDeleted together with the REMOVED_PHOTOS extra.
	 */
	public static final int RESULT_PHOTOS_DELETED = 101;

	private SlideshowFragment mSlideshowFragment;
	/**
	 * The root layout is built in code rather than inflated, so it is given this fixed id. The
	 * fragment is added under it, and after a restore it is found again by the same id.
	 */
	public static final int         ROOT_LAYOUT_ID = 1929;
	/**
	 * Created on the first deletion and kept for the activity's life, so each result carries all
	 * deletions so far.
	 */
	private List<Photo> mDeletedPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setId(ROOT_LAYOUT_ID);
		setContentView(rootLayout);
		FragmentManager fragmentManager = getSupportFragmentManager();
		

		Intent i               = this.getIntent();
		ActionBar actionBar    = getSupportActionBar();
		Photo photo            = (Photo) i.getSerializableExtra(EXTRA_DISPLAY_PHOTO);
		// The photos arrive as a plain Object[]; each element is cast to Photo only when the id
		// search below reads it.
		Object[] photos        = (Object[]) i.getSerializableExtra(EXTRA_PHOTOS);
		String username        = i.getStringExtra(EXTRA_USERNAME);

		int position           = i.getIntExtra(EXTRA_POSITION, 0);
		// A missing username falls back to a fixed title.
		username			   = username != null ? username : "Your photos";
		
		if(photos == null)
			throw new IllegalStateException(
					"This activity requires an array of Photo objects passed under EXTRA_PHOTOS extra");
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(username);
		
		// A new fragment is built even on restore; the else branch then swaps it for the one the
		// fragment manager restored.
		mSlideshowFragment = SlideshowFragment.newInstance(photos,position);
		if (savedInstanceState == null) {
			fragmentManager
			  .beginTransaction()
			  .add(rootLayout.getId(), mSlideshowFragment)
			  .commit();
		} else {
			// A restored activity gets its slideshow back from the fragment manager.
			mSlideshowFragment = (SlideshowFragment) fragmentManager.findFragmentById(ROOT_LAYOUT_ID);
		}
		
		// A photo passed under EXTRA_DISPLAY_PHOTO is located by id and overrides EXTRA_POSITION.
		// If the third photo's id matches, index 2 is shown. With no match, the slideshow keeps
		// EXTRA_POSITION.
		if(photo != null){
			boolean found = false;
			Photo currentPhoto;
			long currentId;
			int photoIndex = 0;
			// A linear scan where photoIndex always equals j, so it stops at the first matching
			// id.
			for (int j = 0; j < photos.length; j++) {
				currentPhoto = (Photo) photos[j];
				currentId    = currentPhoto.getId();
				if(photo.getId() == currentId){
					found = true;
					break;
				}
				photoIndex++;
			}
			
			if(found)
			  mSlideshowFragment.displayPhoto(photoIndex);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();

		switch (item.getItemId()) {
		case R.id.editPhotoItem:
			mSlideshowFragment.editCurrentPhoto(this);
			break;
		case R.id.deletePhotoItem:
			mSlideshowFragment.deleteCurrentPhoto(this);
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Every item is reported as handled, including ids the switch does not match.
		return true;
	}

	/**
	 * Upload callbacks are overridden with no behaviour, so upload results are ignored while this
	 * screen is shown.
	 */
	@Override
	protected void onPhotoUploadFail(BelverexApiException exception) {

	}

	@Override
	protected void onPhotoUploaded() {

	}

	@Override
	public void onPhotoVote() {
	}

	@Override
	public void onPhotoDeleted(Photo photo) {
		// The photo leaves the slideshow first, then is recorded. The full list is re-written into
		// the intent on each call, so two deletions return an array of two.
		this.mSlideshowFragment.deletePhoto(photo);
		if( this.mDeletedPhotos == null )
			this.mDeletedPhotos = new ArrayList<Photo>();
		this.mDeletedPhotos.add(photo);
		Intent i = this.getIntent();
		i.putExtra(PhotoActivity.REMOVED_PHOTOS, this.mDeletedPhotos.toArray());
		this.setResult(PhotoActivity.RESULT_PHOTOS_DELETED, i);
	}
}

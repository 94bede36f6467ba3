/*
 * Feeds a ViewPager one PhotoFragment per photo from a private list. The pager-backed constructor
 * seeds the list from the application's PhotoManager and registers as its listener, so later
 * batches arrive through onNewPhotos and deletions through onPhotoDeleted. The list-backed
 * constructor only shows the list it is given. Every change calls notifyDataSetChanged, and
 * getItemPosition makes the pager rebuild its pages each time.
 */
package com.belverex.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.belverex.app.PhotoFragment;
import com.belverex.app.BelverexApplication;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;
import com.belverex.app.photos.PhotoManagerListener;

import java.util.ArrayList;
import java.util.List;

public class SlideshowAdapter extends FragmentStatePagerAdapter implements PhotoManagerListener {
	
	private List<Photo> mPhotos;
	private ViewPager mViewPager;
	
	public SlideshowAdapter(FragmentManager fm, ViewPager container) {
		super(fm);
		mViewPager = container;
		
		mPhotos = new ArrayList<Photo>();
		PhotoManager photoManager = BelverexApplication.getPhotoManager();
		photoManager.setListener(this);
		addPhotos(photoManager.allPhotos());
	}
	
	public SlideshowAdapter(FragmentManager fragmentManager, List<Photo> photos) {
		super(fragmentManager);
		mPhotos = new ArrayList<Photo>();
		addPhotos(photos);
	}
	
	/**
	 * Returning POSITION_NONE for every fragment makes the pager discard and recreate its pages
	 * after each notify, so a deleted photo's page does not stay on screen.
	 */
	@Override
	public int getItemPosition(Object object) {
	   return POSITION_NONE;
	}
	
	public void onPhotoDeleted(Photo photo, ViewPager container) {
		int index = mPhotos.indexOf(photo);
		
		if (index != -1) {
			mPhotos.remove(index);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public Fragment getItem(int position) {
		
		Photo photo = mPhotos.get(position);
		PhotoFragment fragment = PhotoFragment.newInstance(photo);
		fragment.setRetainInstance(false);
		
		return fragment;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public void onNewPhotos(List<Photo> photos) {
		PhotoManager photoManager = BelverexApplication.getPhotoManager();
		
		addPhotos(photos);
		
		
		if (mViewPager != null) {
			
			// The index comes from the PhotoManager, so it points at the right page only while
			// both lists hold the same photos in the same order.
			int firstUnvoted = photoManager.firstUnvotedPhoto();
			
			if (firstUnvoted != -1) {
				mViewPager.setCurrentItem(firstUnvoted);
			}
		}
	}
	
	public void setContainer(ViewPager container) {
		mViewPager = container;
	}
	
	public List<Photo> getPhotos() {
		return mPhotos;
	}
	
	private void addPhotos(List<Photo> photos) {
		mPhotos.addAll(photos);
		this.notifyDataSetChanged();
	}
	
}

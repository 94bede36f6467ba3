/*
 * Keeps the user on a photo they have not voted on. Past half a page of scroll it snaps back and
 * shows a reminder toast. setAllowScroll(true) turns the check off.
 */
package com.belverex.app.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Toast;

import com.belverex.app.BelverexApplication;
import com.belverex.app.R;
import com.belverex.app.model.Photo;
import com.belverex.app.photos.PhotoManager;

public class PhotoViewPager extends ViewPager {
	
	private static final float SCROLL_OFFSET = 0.5f;
	private static final int TOAST_DELAY = 3000;
	
	private boolean mAllowScroll;
	private Toast mToast;
	private Context mContext;
	

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public boolean allowScroll() {
		return mAllowScroll;
	}

	public void setAllowScroll(boolean allowScroll) {
		mAllowScroll = allowScroll;
	}
	
	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
		PhotoManager photoManager = BelverexApplication.getPhotoManager();
		
		Photo photo = photoManager.getPhoto(position);
		
		// Snap back to the current photo until the user has voted on it
		if (photo != null && !mAllowScroll && !photo.getDidVote() && 
				positionOffset >= SCROLL_OFFSET){
			setCurrentItem(position, true);
			
			String msg = mContext.getResources().getString(R.string.please_vote);
			
			// Only one toast at a time: mToast stays set for TOAST_DELAY (3000 ms), so blocked
			// scrolls in that window show nothing new.
			if (mToast == null) {
				mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
				mToast.show();
				
				// Runs on this view's UI thread after the delay and clears mToast, so the next
				// blocked swipe can show the toast again.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mToast.cancel();
						mToast = null;
					}
				}, TOAST_DELAY); 
			}
		}
		
	} 

}

/*
 * Shows a grid of square photo thumbnails for one user, loaded from the API. The constructor
 * starts a fetch at once. fetchPhotos shows a progress dialog and picks the request by user id; on
 * success it appends the photos and notifies the grid, and on error it shows a toast. reloadData
 * clears the list and fetches again, while removePhotos drops photos locally without a server
 * call.
 */
package com.belverex.app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belverex.app.BelverexApplication;
import com.belverex.app.R;
import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexPhotoResponse;
import com.belverex.app.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class UserPhotosAdapter extends BaseAdapter {
	
	/**
	 * Sentinel user id: passing it asks for the signed-in user's own photos instead of a given
	 * user's.
	 */
	public static final int AUTHORIZED_USER = -1;

	private List<Photo> mPhotos;
	
	private Context mContext;
	private long mUserId;
	/**
	 * Side length of each square cell in pixels; a cell takes the size that is current when it is
	 * first created.
	 */
	private int mRowSize = 320;

	public UserPhotosAdapter(Context context, long userId) {
		mContext = context;
		mPhotos = new ArrayList<Photo>();
		mUserId = userId;
		fetchPhotos();
	}
	
	/**
	 * Removes every listed photo by equals, duplicates included, and refreshes the grid; the
	 * server is not contacted here.
	 */
	public void removePhotos(List<Photo> photos) {
		mPhotos.removeAll(photos);
		this.notifyDataSetChanged();
	}
	
	public void reloadData() {
		// Clearing first means the response replaces the list instead of appending to it. If the
		// request fails, the list stays empty. The grid hears of the clearing at once.
		mPhotos.clear();
		notifyDataSetChanged();
		fetchPhotos();
	}
	
	public List<Photo> allPhotos() {
		return mPhotos;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Photo getItem(int position) {
		return mPhotos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mPhotos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		if (convertView == null) {
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mRowSize, mRowSize);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			convertView = imageView;
		} else {
			imageView = (ImageView) convertView;
		}
		
		// Clears the recycled cell's previous picture first, so a photo without a thumbnail shows
		// blank rather than another photo's image.
		imageView.setImageBitmap(null);
		
		Photo photo = getItem(position);
		String thumbUrl = photo.getThumb();
		
		if (thumbUrl != null) {
			ImageLoader.getInstance().displayImage(thumbUrl, imageView);
		}
		
		return convertView;
	}
	
	public void setRowSize(int rowSize) {
		mRowSize = rowSize;
		this.notifyDataSetChanged();
	}
	
	private void fetchPhotos() {
		BelverexApi api = BelverexApplication.getApi();
		String loadingMessage = mContext.getResources().getString(R.string.loading_photos);
		final ProgressDialog progressDialog = ProgressDialog.show(mContext, "", loadingMessage);
		
		BelverexApiListener apiListener = new BelverexApiListener() {
			
			@Override
			public void onSuccess(BelverexApiResponse response) {
				progressDialog.dismiss();
				// Both photo actions are expected to answer with a BelverexPhotoResponse; the new
				// photos are appended after any already held.
				BelverexPhotoResponse photoResponse = (BelverexPhotoResponse) response;
				List<Photo> photos = photoResponse.getPhotos();
				mPhotos.addAll(photos);
				notifyDataSetChanged();
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				progressDialog.dismiss();
				String message = mContext.getResources().getString(R.string.photos_failed);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		};
		
		// -1 selects the authorized user's own photos; any other id, including 0, is sent as
		// user_id.
		if (mUserId == AUTHORIZED_USER) {
			api.fetchAuthorizedUserPhotos(apiListener);
		} else {
			api.fetchUserPhotos(mUserId, apiListener);
		}
	}
	
}

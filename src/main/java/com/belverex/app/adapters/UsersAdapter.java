/*
 * Lists the users who liked one photo, each row showing a name and an avatar. The constructor
 * calls loadUsers, which shows a progress dialog and asks the API for the photo's likers. On
 * success the users are appended and the list is notified; on error a toast appears. Rows reuse
 * their views through a ViewHolder kept in each row's tag.
 */
package com.belverex.app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belverex.app.BelverexApplication;
import com.belverex.app.R;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexUsersResponse;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends BaseAdapter {
	
	private List<User> mUsers;
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * The photo whose likers are listed; it is read once, when loadUsers builds the request.
	 */
	private Photo mPhoto;

	public UsersAdapter(Context context, Photo photo) {
		mContext = context;
		mPhoto = photo;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUsers = new ArrayList<User>();
		loadUsers();
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public User getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mUsers.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_cell, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.avatarImageView);
			holder.textView = (TextView) convertView.findViewById(R.id.nameTextView);
			// Storing the holder in the tag lets recycled rows skip findViewById on later calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		User user = getItem(position);
		// The avatar URL is built from getFacebookUid() with a fixed 50 by 50 size; %d formats the
		// uid as a decimal integer.
		String avatarUrl = String.format("https://graph.facebook.com/%d/picture?width=50&height=50", user.getFacebookUid());
		
		holder.textView.setText(user.getName());
		ImageLoader.getInstance().displayImage(avatarUrl, holder.imageView);

		return convertView;
	}
	
	private void loadUsers() {
		String loadingMessage = mContext.getResources().getString(R.string.loading_users);
		final ProgressDialog progressDialog = ProgressDialog.show(mContext, "", loadingMessage);
		
		BelverexApplication.getApi().fetchPhotoLikers(mPhoto, new BelverexApiListener() {
			
			@Override
			public void onSuccess(BelverexApiResponse response) {
				progressDialog.dismiss();
				// The likers action is expected to return a BelverexUsersResponse; the cast fails
				// for any other type.
				BelverexUsersResponse usersResponse = (BelverexUsersResponse) response;
				List<User> users = usersResponse.getUsers();
				
				mUsers.addAll(users);
				UsersAdapter.this.notifyDataSetChanged();
			}
			
			@Override
			public void onError(BelverexApiException exception) {
				progressDialog.dismiss();
				String message = mContext.getResources().getString(R.string.users_failed);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Caches a row's avatar and name views so getView can fill them directly.
	 */
	private class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

}

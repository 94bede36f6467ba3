/*
 * Shows one photo with its caption, friends, place and author, plus voting or owner controls,
 * inside a host that must implement PhotoFragmentActivity. A photo given through newInstance or
 * setPhoto before the view exists is only stored. onCreateView binds the views, restores any saved
 * photo and fills them through loadPhoto, and an image file queued before then is applied at that
 * point. Owners get an options menu and an edit bar; others get the vote buttons. Edits and
 * deletions use confirmation dialogs and asynchronous API calls. Deletions and votes are reported
 * to the host through the interface.
 */
package com.belverex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crittercism.app.Crittercism;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.belverex.app.api.BelverexApi;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.helpers.BitmapHelper;
import com.belverex.app.helpers.EnvironmentUtils;
import com.belverex.app.model.Friend;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PhotoFragment extends SherlockFragment implements View.OnClickListener {

	/**
	 * The displayed photo, kept across recreation under PHOTO_KEY.
	 */
	private Photo mPhoto;
	private ImageView mImageView;
	private TextView mTextView;
	private TextView mAuthorTextView;
	private TextView mTimeTextView;
	private Button mLikesButton;
	private ProgressBar mProgressBar;
	/**
	 * An image file queued by setPhotoImage while no view existed; consumed and cleared in
	 * onCreateView.
	 */
	private File mPhotoFile;
	private RelativeLayout mInfoBar;
	/**
	 * The bar that toggleHud fades. It starts as the voting container and is switched to the edit
	 * bar for the owner's photos.
	 */
	private RelativeLayout mButtonBar;
	/**
	 * Starts true because every bar is shown when the view is created; toggleHud flips it on each
	 * tap.
	 */
	private boolean mBarVisible = true;
	private RelativeLayout mBackgroundHud;
	private Button mVoteNiceButton;
	private Button mVotePassButton;
	private static final String PHOTO_KEY = "photo";
	private RelativeLayout mEditBar;
	private RelativeLayout mVotingBar;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// With no photo nothing is saved, and a restore then leaves mPhoto unchanged.
		if (mPhoto != null) {
			outState.putSerializable(PHOTO_KEY, mPhoto);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity hasn't implemented PhotoFragmentActivity MUST THROW
		// AN EXCEPTION
		if (!(getActivity() instanceof PhotoFragmentActivity))
			throw new RuntimeException(
					"An activity which is using PhotoFragment MUST implement PhotoFragmentActivity interface");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.photo_fragment, container, false);
		mInfoBar = (RelativeLayout) view.findViewById(R.id.infoBar);
		mButtonBar = (RelativeLayout) view.findViewById(R.id.buttonContainer);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mImageView = (ImageView) view.findViewById(R.id.photoImageView);
		mTextView = (TextView) view.findViewById(R.id.infoTextView);
		mAuthorTextView = (TextView) view.findViewById(R.id.nameTextView);
		mTimeTextView = (TextView) view.findViewById(R.id.timeTextView);
		mEditBar = (RelativeLayout) view.findViewById(R.id.editBar);
		mVotingBar = (RelativeLayout) view.findViewById(R.id.buttonContainer);
		mBackgroundHud = (RelativeLayout) view.findViewById(R.id.gradientView);
		mLikesButton = (Button) view.findViewById(R.id.likesButton);
		mLikesButton.setOnClickListener(this);
		mVoteNiceButton = (Button) view.findViewById(R.id.voteNiceButton);
		mVoteNiceButton.setOnClickListener(this);
		mVotePassButton = (Button) view.findViewById(R.id.votePassButton);
		mVotePassButton.setOnClickListener(this);
		view.setOnClickListener(this);

		// A saved photo replaces whatever setPhoto stored before recreation.
		if (savedInstanceState != null) {
			mPhoto = (Photo) savedInstanceState.get(PHOTO_KEY);
		}

		// A null photo here resets the image and texts instead of leaving stale content.
		loadPhoto(mPhoto);

		if (mPhotoFile != null) {
			setPhotoImage(mPhotoFile);
			mPhotoFile = null;
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Listeners are dropped before the views are released so that no click reaches a destroyed
		// view.
		getView().setOnClickListener(null);
		mLikesButton.setOnClickListener(null);
		mVoteNiceButton.setOnClickListener(null);
		mVotePassButton.setOnClickListener(null);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.profile_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.editPhotoItem:
			this.editPhoto(this.getActivity());
			break;
		case R.id.deletePhotoItem:
			this.deletePhoto(this.getActivity());
			break;
		case android.R.id.home:
			Activity activity = this.getActivity();
			// RESULT_HOME tells the caller that the screen was left through up navigation.
			activity.setResult(PhotoFragmentActivity.RESULT_HOME);
			activity.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// -1 marks "no vote". Only the two vote buttons replace it, so other clicks skip the vote
		// block below.
		int vote = -1;
		switch (v.getId()) {
		// The fragment's root view has this fragment as its click listener; a tap on it with this
		// id toggles the overlay.
		case R.id.rootLayout:
			toggleHud();
			break;
		case R.id.likesButton:
			Intent intent = new Intent(this.getActivity(), UsersActivity.class);
			intent.putExtra("photo", mPhoto);
			this.getActivity().startActivity(intent);
			break;
		case R.id.voteNiceButton:
			vote = BelverexApi.VOTE_TYPE_NICE;
			break;
		case R.id.votePassButton:
			vote = BelverexApi.VOTE_TYPE_PASS;
			break;
		}

		if (vote != -1) {
			PhotoFragmentActivity activity = (PhotoFragmentActivity) this.getActivity();
			activity.onPhotoVote();
			// After the vote is sent, the buttons are redrawn from the vote state held on mPhoto.
			BelverexApplication.getPhotoManager().voteForPhoto(mPhoto, vote);
			toggleButtonBackgrounds();
		}
	}

	/**
	 * The view does not exist yet, so setPhoto only stores the photo and onCreateView loads it.
	 */
	public static PhotoFragment newInstance(Photo photo) {
		PhotoFragment photoFragment = new PhotoFragment();
		photoFragment.setPhoto(photo);
		return photoFragment;
	}

	public void setPhotoImage(File photoFile) {
		// Since mImageView might be null at this point, we want to store the
		// file
		if (mImageView != null) {
			// The bitmap is scaled to the image view's current width and height.
			int photoWidth = mImageView.getWidth();
			int photoHeight = mImageView.getHeight();
			Bitmap scaledBitmap = BitmapHelper.scaledBitmapFromFile(photoFile,
					photoWidth, photoHeight);
			mImageView.setImageBitmap(scaledBitmap);
		} else {
			mPhotoFile = photoFile;
		}
	}

	private void toggleButtonBackgrounds() {
		// Both buttons start from their normal drawables, and only the chosen one is swapped. A
		// NICE vote gives like_pressed and pass_button; a photo with no vote keeps its current
		// backgrounds.
		if (mPhoto != null && mPhoto.getDidVote()) {
			int vote = mPhoto.getVoteType();
			int niceResource = R.drawable.like_button;
			int passResource = R.drawable.pass_button;

			if (vote == BelverexApi.VOTE_TYPE_NICE) {
				niceResource = R.drawable.like_pressed;
			}

			if (vote == BelverexApi.VOTE_TYPE_PASS) {
				passResource = R.drawable.pass_pressed;
			}

			mVoteNiceButton.setBackgroundResource(niceResource);
			mVotePassButton.setBackgroundResource(passResource);
		}
	}

	private void loadPhoto(final Photo photo) {
		// Load the photo if needed
		if (photo != null) {
			toggleButtonBackgrounds();
			// Ownership compares the photo's user id with the signed-in user's id.
			User user = BelverexApplication.getApi().getCurrentUser();
			String text = photo.getCap();
			String imagePath = photo.getSrc();
			String authorName = photo.getUserName();

			// If is current user's photo we should display destructive buttons
			if (photo.getUserId() != user.getId()) {
				// For another user's photo, the edit bar and likes button are hidden and the
				// voting bar stays.
				mEditBar.setVisibility(View.GONE);
				mLikesButton.setVisibility(View.GONE);
			} else {
				this.setHasOptionsMenu(true);
				// From here on, toggleHud fades the edit bar instead of the voting bar.
				mButtonBar = mEditBar;
				// The info bar is laid out above the edit bar so that it does not overlap the
				// owner's controls.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mInfoBar
						.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, mEditBar.getId());
				mInfoBar.setLayoutParams(params);
				mInfoBar.requestLayout();

				// A null likes list counts as zero. The button text changes only for a positive
				// count; 3 likes gives the plural string formatted with 3.
				int nLikes = photo.likes != null ? photo.likes.size() : 0;
				if (nLikes > 0) {
					String likesFormat = this.getActivity().getResources().getQuantityString(
						R.plurals.likes,
						nLikes,
						nLikes
					);
					mLikesButton.setText(likesFormat);
				}
				// INVISIBLE keeps the voting bar's space in the layout while hiding it.
				mVotingBar.setVisibility(View.INVISIBLE);
			}

			String place   = null;
			String friends = null;

			if (photo.getFriends() != null && !photo.getFriends().isEmpty()) {
				StringBuilder friendsBuilder = new StringBuilder();
				
				for (Friend f : photo.getFriends())
				  friendsBuilder.append(f.getName() + ",");
				
				// Names are joined with commas and the trailing one is cut off; friends A and B
				// give "With: A,B".
				friends = "With: "+friendsBuilder.toString().substring(0, friendsBuilder.length()-1);
			}

			if (photo.getPlace() != null) {
				place = photo.getPlace().getName();
			}

			// Concat captions
			if (text != null && friends != null) {
				text += "\n" + friends;
			} else {
				text = friends != null ? friends : text;
			}
			

			if (place != null) {
				// The place name is shown in the time text view; with no place that view is left
				// as it was.
				mTimeTextView.setText(place);
			}

			mTextView.setText(text);
			mAuthorTextView.setText(authorName);

			if (imagePath != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The loader puts the image into mImageView itself; the listener only shows the
				// progress bar while loading and hides it on completion, failure or cancel.
				imageLoader.displayImage(imagePath, mImageView,
						new ImageLoadingListener() {

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								mProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
								mProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								mProgressBar.setVisibility(View.VISIBLE);
							}
						});
			}
		} else {
			// Reset the fragment
			mPhoto = null;
			// The else branch clears the photo, image and texts.
			mImageView.setImageBitmap(null);
			mTextView.setText("");
			mAuthorTextView.setText("");
		}
	}

	/**
	 * Opens a dialog with an edit box holding the current caption. OK sends the new caption, and
	 * success replaces the shown text with it. Cancel or an empty caption sends nothing.
	 */
	public void editPhoto(final Context context) {
		if(	EnvironmentUtils.getSystemVersion() >= 16 ){
		
		}
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		final EditText captionEditText = new EditText(context);
		captionEditText.setText(this.mPhoto.getCap());
		captionEditText.setLayoutParams(lparams);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setView(captionEditText);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newCaption = captionEditText.getText().toString();

				// StringUtils.isEmpty treats null and "" alike, so an empty caption closes the
				// dialog without a request.
				if (!StringUtils.isEmpty(newCaption)) {
					final String LOADING = context.getResources().getString(R.string.loading);
					final ProgressDialog progressDialog = ProgressDialog.show(
						context, "", LOADING);

					BelverexApplication.getApi()
									.editPhotoCaption(mPhoto,newCaption,new BelverexApiListener() {
							public void onSuccess(BelverexApiResponse response) {
								progressDialog.dismiss();
								final String SUCCESS = context.getResources().getString(R.string.success);
								Toast.makeText(context, SUCCESS,
										Toast.LENGTH_SHORT).show();
								mTextView.setText(newCaption);
							}

							public void onError(BelverexApiException error) {
								Crittercism.logHandledException(error);
								progressDialog.dismiss();
								// On failure the progress dialog is closed and a failure message
								// is shown; the shown caption stays as it was.
								final String FAIL = context.getResources().getString(R.string.photo_update_failed);
								Toast.makeText(context, FAIL,
										Toast.LENGTH_SHORT).show();
							}
							
							
						});
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Asks for confirmation, then deletes through the API. The passed context must be the host
	 * activity, because on success it is cast to PhotoFragmentActivity to report the deletion.
	 */
	public void deletePhoto(final Context context) {
		final Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String LOADING = res.getString(R.string.loading);
						final ProgressDialog progressDialog = ProgressDialog.show(
								context, "", LOADING);

						BelverexApplication.getApi().deletePhoto(mPhoto,new BelverexApiListener() {

							@Override
							public void onSuccess(BelverexApiResponse response) {
								progressDialog.dismiss();
								final String SUCCESS = res.getString(R.string.success);
								Toast.makeText(context, SUCCESS,
										Toast.LENGTH_SHORT).show();
								((PhotoFragmentActivity) context)
										.onPhotoDeleted(mPhoto);
							}

							@Override
							public void onError(BelverexApiException error) {
								// On error the error is reported and the progress dialog closed,
								// with no message to the user and no callback.
								Crittercism.logHandledException(error);
								progressDialog.dismiss();
							}
						});
					}
				});
		builder.show();
	}

	private void toggleHud() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		float beginAlpha, endAlpha;

		// Alphas run from the current state to the opposite one. From visible, the bars fade 1 to
		// 0, the flag becomes false and the action bar hides; the next tap reverses this.
		beginAlpha = mBarVisible ? 1.0f : 0.0f;
		endAlpha = mBarVisible ? 0.0f : 1.0f;

		mBarVisible = !mBarVisible;

		ValueAnimator animator = ObjectAnimator.ofFloat(mInfoBar, "alpha",
				beginAlpha, endAlpha);
		ValueAnimator backgroundAnimator = ObjectAnimator.ofFloat(
				mBackgroundHud, "alpha", beginAlpha, endAlpha);
		// Only the info bar and button bar animators get 500 ms; the background animator keeps the
		// library's default duration.
		animator.setDuration(500);

		if (mButtonBar != null) {
			ValueAnimator buttonAnimator = ObjectAnimator.ofFloat(
					mButtonBar, "alpha", beginAlpha, endAlpha);
			buttonAnimator.setDuration(500);
			buttonAnimator.start();
		}

		animator.start();
		backgroundAnimator.start();

		if (endAlpha == 0.0f) {
			actionBar.hide();
		} else {
			actionBar.show();
		}
	}

	public void setPhoto(Photo photo) {
		// Setting the same photo again does nothing. A new photo loads at once only when the view
		// exists; otherwise onCreateView loads it.
		if (mPhoto == null || !mPhoto.equals(photo)) {
			mPhoto = photo;
			// View might actually be null at this point since the fragment is
			// not visible
			if (getView() != null) {
				loadPhoto(photo);
			}
		}
	}

	public Photo getPhoto() {
		return mPhoto;
	}
}

package com.belverex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.belverex.app.helpers.BitmapHelper;
import com.belverex.app.helpers.EnvironmentUtils;
import com.belverex.app.model.Photo;
import com.belverex.app.model.Place;

import java.io.File;

/**
 * Where a new photo gets its caption and place before it is uploaded. Sharing returns the photo's
 * JSON under "photo" with RESULT_OK; leaving without sharing returns the default cancelled result.
 */
public class NewPhotoActivity extends Activity implements View.OnClickListener {
	/** Result code for a shared photo. */
	public static final int RESULT_OK = 1;

	private static final int REQUEST_PLACE = 1;

	private File mPhotoFile;
	private EditText mCaptionEditText;
	private Button mPlaceButton;
	private Place mPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_photo);

		mPhotoFile = new File(getIntent().getStringExtra("photo_path"));
		int width = EnvironmentUtils.getScreenWidth(this);
		ImageView imageView = (ImageView) findViewById(R.id.photoImageView);
		imageView.setImageBitmap(BitmapHelper.scaledBitmapFromFile(mPhotoFile, width, width));

		mCaptionEditText = (EditText) findViewById(R.id.captionEditText);
		mPlaceButton = (Button) findViewById(R.id.placeButton);
		mPlaceButton.setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.placeButton) {
			startActivityForResult(new Intent(this, PlacesActivity.class), REQUEST_PLACE);
		} else {
			BitmapHelper.scaleBitmapFile(mPhotoFile);
			Photo photo = new Photo();
			photo.setCap(mCaptionEditText.getText().toString());
			photo.setPlace(mPlace);

			Intent result = new Intent();
			result.putExtra("photo", photo.toJson());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PLACE && resultCode == PlacesActivity.RESULT_OK) {
			mPlace = new Gson().fromJson(data.getStringExtra(PlacesActivity.RESULT_PLACE), Place.class);
			mPlaceButton.setText(mPlace.getName());
		}
	}
}

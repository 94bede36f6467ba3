package com.belverex.app;

import android.app.ListActivity;
import android.os.Bundle;

import com.belverex.app.adapters.UsersAdapter;
import com.belverex.app.model.Photo;

/**
 * The people who liked the photo handed over under the "photo" extra.
 */
public class UsersActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Photo photo = (Photo) getIntent().getSerializableExtra("photo");
		setListAdapter(new UsersAdapter(this, photo));
	}
}

/*
 * Shows a Facebook place picker centred on the device's network location and returns the chosen
 * place to its caller. setupLocationManager seeds the picker with the last known location and
 * keeps it current, reloading the picker on each update. Picking a place, or pressing Done with
 * one selected, puts the place's JSON on the intent as the result and finishes. Location updates
 * stop in onDestroy.
 */
package com.belverex.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.model.GraphPlace;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.PlacePickerFragment;

public class PlacesActivity extends SherlockFragmentActivity {
	private LocationManager locationManager;
	private LocationListener locationListener;
	private PlacePickerFragment placePicker;
	/**
	 * Last known network location, replaced by each update; null when none is known.
	 */
	private Location currentLocation;
	
	private GraphPlace mPlace;
	
	/**
	 * Result codes this activity sets. RESULT_OK here is 1, so callers must compare with
	 * PlacesActivity.RESULT_OK rather than Activity.RESULT_OK. Finishing without setResult leaves
	 * the code 0, the same as RESULT_CANCELLED.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCELLED = 0;
	/**
	 * Extra key holding the picked place as a JSON string.
	 */
	public static final String RESULT_PLACE = "place";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		
		// Runs before the picker is built, so currentLocation already holds the last known
		// location when the picker is given it below.
		this.setupLocationManager();
		
		FragmentManager fm = getSupportFragmentManager();
		placePicker = new PlacePickerFragment(savedInstanceState);
		
		placePicker.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {

			@Override
			public void onSelectionChanged(PickerFragment<?> fragment) {
				mPlace = placePicker.getSelection();
				
				// Tapping the selected place again clears the selection, and nothing is returned.
				if (mPlace == null) {
					return;
				}
				
				// Return from activity
				Intent intent = getIntent();
				// The result rides on the launching intent, with the place's graph JSON as a
				// string.
				intent.putExtra(RESULT_PLACE, mPlace.getInnerJSONObject().toString());
				setResult(RESULT_OK, intent);
				finish();	
			}
			
		});
		
		placePicker.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> fragment, FacebookException error) {
				
			}
		});
		
		placePicker.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> fragment) {
				// Done without a selection finishes without setting a result, so the caller
				// receives the cancelled code.
				if (mPlace != null) {
					// Return from activity
					Intent intent = getIntent();
					intent.putExtra(RESULT_PLACE, mPlace.getInnerJSONObject().toString());
					setResult(RESULT_OK, intent);
				}
				
				finish();
			}
		});
		
		placePicker.setLocation(currentLocation);
		
		fm.beginTransaction()
				.replace(R.id.pickerFragment, placePicker)
				.commit();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // loadData(true) forces a fresh search each time the screen starts.
	    placePicker.loadData(true);
	}
	
	private void setupLocationManager() {
		final String provider = LocationManager.NETWORK_PROVIDER;
	
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getLastKnownLocation returns null when the provider has no fix yet.
		currentLocation = locationManager.getLastKnownLocation(provider);
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				currentLocation = location;
				
				if (placePicker != null) {
					placePicker.setLocation(location);
					placePicker.loadData(true);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
		};
		// Asks for updates at most every 1 ms and only after a move of 100 metres; each update
		// re-centres and reloads the picker.
		locationManager.requestLocationUpdates(provider, 1, 100, locationListener);
	}
	
	@Override
	protected void onDestroy() {
		// The updates serve this screen alone, so they end with it.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
}

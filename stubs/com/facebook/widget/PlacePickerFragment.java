// Stand-in for the Facebook Android SDK 3's PlacePickerFragment. Facebook's place search can't be
// reached here, so it holds a few places with coordinates and lists those within SEARCH_RADIUS
// metres of the location, nearest first. Tapping one makes it the selection, tapping the selected
// one clears it; Done reports itself.
package com.facebook.widget;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.model.GraphPlace;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers loadData from a fixed table instead of a Graph API place search: entries within 50 km of
 * the set location become GraphPlaces, nearest first, with ids counted from 1 in table order.
 * Without a location, loadData reports an error to the listener and keeps the old list. The list
 * is shown once the view exists and again after each load.
 */
public class PlacePickerFragment extends PickerFragment<GraphPlace> {

    private static final float SEARCH_RADIUS = 50000;
    private static final Object[][] PLACES = {
        { "Ferry Building", 37.7955, -122.3937 },
        { "Union Square", 37.7880, -122.4075 },
        { "Golden Gate Park", 37.7694, -122.4862 },
        { "Central Park", 40.7829, -73.9654 },
        { "Times Square", 40.7580, -73.9855 },
        { "Hyde Park", 51.5073, -0.1657 },
    };

    private Location location;
    private GraphPlace selection;
    private final List<GraphPlace> places = new ArrayList<GraphPlace>();
    private ArrayAdapter<String> adapter;

    /** The fragment manager makes the picker again with this one after a restart. */
    public PlacePickerFragment() {
    }

    /**
     * The bundle is ignored here; the SDK's constructor reads picker settings from it.
     */
    public PlacePickerFragment(Bundle savedInstanceState) {
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public GraphPlace getSelection() {
        return selection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button doneButton = new Button(getActivity());
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDoneButtonClickedListener != null) {
                    onDoneButtonClickedListener.onDoneButtonClicked(PlacePickerFragment.this);
                }
            }
        });
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selection = places.get(position) == selection ? null : places.get(position);
                if (onSelectionChangedListener != null) {
                    onSelectionChangedListener.onSelectionChanged(PlacePickerFragment.this);
                }
            }
        });
        layout.addView(doneButton);
        layout.addView(listView);
        showPlaces();
        return layout;
    }

    @Override
    public void loadData(boolean forceReload) {
        if (location == null) {
            if (onErrorListener != null) {
                onErrorListener.onError(this, new FacebookException("No location to search near"));
            }
            return;
        }
        final float[] distances = new float[PLACES.length];
        List<Integer> near = new ArrayList<Integer>();
        for (int i = 0; i < PLACES.length; i++) {
            float[] result = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    (Double) PLACES[i][1], (Double) PLACES[i][2], result);
            distances[i] = result[0];
            if (result[0] <= SEARCH_RADIUS) {
                near.add(i);
            }
        }
        Collections.sort(near, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(distances[a], distances[b]);
            }
        });
        places.clear();
        try {
            for (int i : near) {
                JSONObject place = new JSONObject().put("id", String.valueOf(i + 1)).put("name", PLACES[i][0]);
                place.put("location", new JSONObject().put("latitude", PLACES[i][1]).put("longitude", PLACES[i][2]));
                places.add(new GraphPlace(place));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        showPlaces();
    }

    private void showPlaces() {
        if (adapter != null) {
            adapter.clear();
            for (GraphPlace place : places) {
                adapter.add(place.getInnerJSONObject().optString("name"));
            }
        }
    }
}

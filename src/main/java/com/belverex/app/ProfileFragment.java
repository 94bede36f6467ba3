package com.belverex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belverex.app.adapters.UserPhotosAdapter;
import com.belverex.app.helpers.EnvironmentUtils;
import com.belverex.app.model.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment displayed by the currently logged in users "Your Photos" upon
 * success. Also doubles up as the view for other user photo collections.
 */
public class ProfileFragment extends Fragment
        implements AdapterView.OnItemClickListener {
    /** The request code constant for user photos scrolling. */
    public static final int REQUEST_USER_SLIDESHOW = 86;

    /** Argument key for the user whose photos are shown. */
    public static final String USER_ID = "user_id";

    private static final int COLS_PORTRAIT = 3;
    private static final int COLS_LANDSCAPE = 5;

    private UserPhotosAdapter mAdapter;
    private GridView mGridView;
    private long mUserId;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so this only fires when setUserId stored a nonzero id
        // while detached. An id of 0 means no user, and no adapter is built.
        if (mAdapter == null && mUserId != 0) {
            mAdapter = new UserPhotosAdapter(activity, mUserId);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserId = bundle.getLong(USER_ID);
            // Only a nonzero id gets an adapter. newInstance() passes 0, and UserPhotosActivity's
            // default of -1 still counts as a user here.
            if (mUserId != 0) {
                mAdapter = new UserPhotosAdapter(getActivity(), mUserId);
            }
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Context appContext = getActivity().getApplicationContext();

        View res =
                inflater.inflate(R.layout.activity_profile, container, false);

        mGridView = (GridView) res.findViewById(R.id.photosGridView);
        // setupGridViewCols below calls into mAdapter, so a nonzero user id must be set before the
        // view is created.
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(0);

        Configuration config = appContext.getResources().getConfiguration();
        // The column count starts from the current orientation. Later changes arrive through
        // onConfigurationChanged.
        setupGridViewCols(config.orientation);

        return res;
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 101: photos were removed in the PhotoActivity
        if (resultCode == PhotoActivity.RESULT_PHOTOS_DELETED) {
            // The request code is not checked, so any result with code 101 is treated as a
            // removal. The extra must be an Object[] whose elements are all Photo, or the casts
            // below throw.
            Object[] removed = (Object[]) data
                    .getExtras().getSerializable(PhotoActivity.REMOVED_PHOTOS);

            List<Photo> removedList = new ArrayList<Photo>();
            for (Object photo : removed) {
                removedList.add((Photo) photo);
            }

            mAdapter.removePhotos(removedList);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupGridViewCols(newConfig.orientation);
    }

    @Override
    public void onItemClick(
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {
        // Start the PhotoActivity with all the photos
        List<Photo> photos = mAdapter.allPhotos();

        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        // The list goes over as an Object[] so it fits a serializable extra. The position is the
        // tapped grid index.
        intent.putExtra(PhotoActivity.EXTRA_PHOTOS, photos.toArray());
        intent.putExtra(PhotoActivity.EXTRA_POSITION, position);
        startActivityForResult(intent, REQUEST_USER_SLIDESHOW);
    }

    /**
     * Create a new instance of the ProfileFragment.
     * @param userId The user ID to pass through to the photos adapter
     * @return An instance of the ProfileFragment
     */
    public static ProfileFragment newInstance(final long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong(USER_ID, userId);
        ProfileFragment res = new ProfileFragment();
        res.setArguments(bundle);

        return res;
    }

    /**
     * Create a new instance of the ProfileFragment.
     * @return An instance of the ProfileFragment
     */
    public static ProfileFragment newInstance() {
        // Id 0 leaves the fragment without an adapter until setUserId is called.
        return newInstance(0);
    }

    /**
     * Sets the user ID for this fragment and hence also for the underlying
     * {@link UserPhotosAdapter} on which this GridView operates.
     * @param userId The user to use for the underlying UserPhotosAdapter
     */
    public void setUserId(final long userId) {
        mUserId = userId;

        Activity activity = getActivity();
        // While detached, only the id is kept and onAttach builds the adapter later. While
        // attached, mGridView is used, so the view must already exist.
        if (activity != null) {
            mAdapter = new UserPhotosAdapter(getActivity(), mUserId);
            mGridView.setAdapter(mAdapter);
            setupGridViewCols(activity.getResources().getConfiguration().orientation);
        }
    }

    /**
     * Force a update of the View and reload all of the photos.
     */
    public void reloadPhotos() {
        if (mAdapter != null) {
            mAdapter.reloadData();
        }
    }

    /** Adjust the GridView column count depending on orientation. */
    private void setupGridViewCols(final int orientation) {
        Context appContext = BelverexApplication.getContext();

        int numCols = COLS_PORTRAIT;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numCols = COLS_LANDSCAPE;
        }

        // Integer division drops the remainder. A 1080 px portrait screen gives 360 px per column,
        // and a 1000 px one gives 333 px with 1 px left over.
        int colWidth = EnvironmentUtils.getScreenWidth(appContext) / numCols;
        mGridView.setColumnWidth(colWidth);
        mGridView.setNumColumns(numCols);
        // The adapter gets the same width, so its rows stay in step with the columns.
        mAdapter.setRowSize(colWidth);
    }
}

package com.belverex.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belverex.app.api.BelverexApiException;

/**
 * The Activity displayed by the currently logged in users "Your Photos" upon
 * success. Also doubles up as the view for other user photo collections.
 */
public class UserPhotosActivity extends BelverexActivity {
    /** The request code constant for user photos scrolling. */
    public static final int REQUEST_USER_SLIDESHOW = 86;

    /** Intent extra key for the user whose photos are shown. */
    public static final String USER_ID = "user_id";

    /** The root ID constant for the RelativeLayout. */
    private static final int ROOT_LAYOUT_ID = 1925;

    /** Intent extra key for the username shown as the title. */
    public static final String EXTRA_USERNAME = "username";

    /**
     * This is the default when no USER_ID extra is given. It is nonzero, so ProfileFragment still
     * builds an adapter for it.
     */
    public static final int CURRENT_USER_ID = -1;

    private ProfileFragment mProfileFragment;

    private long mUserId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        // The layout needs an id to serve as the fragment container in the transaction below.
        relativeLayout.setId(ROOT_LAYOUT_ID);
        this.setContentView(relativeLayout);

        ActionBar actionBar = getSupportActionBar();
        FragmentManager fm = getSupportFragmentManager();

        String usernameExtra = this.getIntent().getStringExtra(
                EXTRA_USERNAME);
        // Without a username extra, the screen is titled as the logged-in user's own photos.
        String usernameTitle = (usernameExtra != null)
                ? usernameExtra : "Your photos";
        // A missing extra falls back to CURRENT_USER_ID.
        mUserId = this.getIntent().getLongExtra(USER_ID, CURRENT_USER_ID);

        mProfileFragment = ProfileFragment.newInstance(mUserId);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(usernameTitle);

        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(relativeLayout.getId(), mProfileFragment).commit();
        } else {
            // A restored activity gets its fragment back from the fragment manager.
            mProfileFragment = (ProfileFragment) fm.findFragmentById(ROOT_LAYOUT_ID);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            break;
        case R.id.takePhoto:
            startCamera();
            break;
        default:
            break;
        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    protected void onPhotoUploaded() {
        if (mUserId == CURRENT_USER_ID) {
        }
    }

    @Override
    protected void onPhotoUploadFail(final BelverexApiException exception) {
        String msg = getResources().getString(R.string.upload_failed);
        // An upload failure only shows a short toast; the screen stays as it is.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

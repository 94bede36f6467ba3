/*
 * Shows a welcome screen whose button starts a Facebook login through the application's shared
 * FacebookManager. A successful login sets the success result and closes the activity; a failed
 * one shows a toast and leaves the screen open. onActivityResult passes each returned result on to
 * the same manager, so it can finish a login it started from here.
 */
package com.belverex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belverex.app.facebook.FacebookManager;
import com.belverex.app.facebook.FacebookManagerListener;

/**
 * Welcome activity for the application, allows for Facebook login.
 */
public class WelcomeActivity extends Activity
                             implements View.OnClickListener {
    /** Result code for a successful authorization. */
    public static final int RESULT_OK = 1;

    /** Result code when no authorization took place. */
    public static final int RESULT_CANCELLED = 0;

    /** The request code for Facebook authorizations. */
    public static final int REQUEST_AUTHORIZE = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_welcome);

        findViewById(R.id.facebookButton).setOnClickListener(this);

        // Cancelled is the default result, so leaving without a successful login reports 0 to the
        // caller.
        this.setResult(RESULT_CANCELLED);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);

        FacebookManager manager = BelverexApplication.getFacebookManager();
        // Every result is forwarded, whatever its request code, with the same codes and data the
        // activity received.
        manager.authorizeCallback(this,
                                  requestCode,
                                  resultCode,
                                  data);
    }

    @Override
    public void onClick(final View view) {
        FacebookManager manager = BelverexApplication.getFacebookManager();
        // The manager reports the outcome through this listener, and only a successful login ends
        // the activity.
        manager.authorize(this,
            new FacebookManagerListener() {
                @Override
                public void didAuthorize() {
                    WelcomeActivity.this.setResult(RESULT_OK);
                    WelcomeActivity.this.finish();
                }

                @Override
                public void didFailToAuthorize() {
                    String msg = WelcomeActivity.this.getResources()
                            .getString(R.string.fb_auth_failed);
                    // The activity stays open after a failure, so the user can tap the button
                    // again, and the result stays cancelled.
                    Toast.makeText(WelcomeActivity.this, msg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        );
    }
}

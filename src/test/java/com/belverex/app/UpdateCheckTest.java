/*
 * Sets the backend's latest build to 2, so the update check after sign-in offers an update. The
 * test then checks the dialog's buttons and the store intent that its positive button starts.
 */
package com.belverex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The update check after sign-in, against a backend whose latest build is newer than the app's.
 */
public class UpdateCheckTest extends BackendTestCase {

	{
		// An instance initializer runs when the test object is built, before any test method.
		mLatestBuild = 2;
	}

	@Test
	public void aNewerBuildIsOfferedAndOpensTheStore() {
		MainActivity main = signIn();
		waitFor(() -> main.getString(R.string.new_version).equals(latestDialogMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		// Other activities may have been started first, so the loop skips ahead to the ACTION_VIEW
		// intent.
		while (!Intent.ACTION_VIEW.equals(store.getAction())) {
			store = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("market://details?id=com.belverex.app", store.getDataString());
	}
}

/*
 * Callbacks a host activity gives PhotoFragment for votes and deletions.
 */
package com.belverex.app;

import com.belverex.app.model.Photo;

public interface PhotoFragmentActivity {
	
	public static final int RESULT_HOME = 86;

	void onPhotoVote();

	void onPhotoDeleted(Photo photo);

}

/*
 * Holds the state an upload needs: the handler, the shared lock, preferences, context and the
 * uploading flag. upload() starts one UploadTask per call, which reads these fields and posts its
 * result to the handler.
 */
package com.brisatix.estar.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

public class UploadManager {
	Handler handler;
	Object lock = new Object();

	public boolean uploading = false; // Uploading is a global variable

	SharedPreferences preferences;
	Context context;

	public UploadManager(Context context, Object lock,
			Handler handler, SharedPreferences preferences) {
		// Replaces the default lock with the caller's object, so UploadTask synchronizes on
		// something shared with other code.
		this.lock = lock;
		this.context = context;
		this.handler = handler;
		this.preferences = preferences;
	}

	public void upload(String filename) {

		new UploadTask(UploadManager.this).execute(filename);

	} /* end of upload() */

} /* end of UploadManager{} */

package com.brisatix.estar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisatix.estar.power.SystemReader;

/**
 * Broadcast receiver that is activated when a package is removed.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
	private static String tag = "PackageChangeReceiver";

	/**
	 * Activated when a package is removed. Clears the cached data for the
	 * package's uid and broadcasts the removed package name.
	 *
	 * @param context the application's context used to send the broadcast.
	 * @param intent  the intent that triggered this receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only package removals are handled; any other action, and the removal that is part of an
		// update, is ignored.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// The uid cache is cleared before the broadcast goes out; -1 is used when the intent
			// has no uid extra.
			SystemReader.clearPackageCache(intent.getIntExtra(Intent.EXTRA_UID, -1));
			// Strip the "package:" prefix from the data URI.
			String pkgname = intent.getData().toString().substring(8);


			// Broadcast intent that a package has been removed.
			Intent removeIntent = new Intent("app-removed");
			// The name has the 8-character "package:" prefix removed, e.g. "package:com.foo"
			// becomes "com.foo", and is sent under the "pkg-name" extra.
			removeIntent.putExtra("pkg-name", pkgname);
			context.sendBroadcast(removeIntent);

		}
	}
}

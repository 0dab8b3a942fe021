package com.brisatix.estar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Starts EStar when a broadcast is received.
 */
public class StartupReceiver extends BroadcastReceiver {

	/**
	 * Starts EStar service if auto start is allowed.
	 *
	 * @param context the application's context in which to get the SharedPreference.
	 * @param intent  the intent that triggered this receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Auto start counts as allowed while the preference has never been set.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Start EStar service if auto start is allowed.
		Boolean startupPermission = sharedPref.getBoolean("auto-start-permission", true);
		if (startupPermission) {
			// commit() writes synchronously, so the start-service flag is stored before the
			// service is started.
			sharedPref.edit().putBoolean("start-service", true).commit();
			Intent startServiceIntent = new Intent(context, EstarService.class);
			context.startService(startServiceIntent);
		}

	}

}

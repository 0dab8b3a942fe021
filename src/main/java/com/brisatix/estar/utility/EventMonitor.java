/*
 * A single, lazily made instance does all the work in attach, which reads four device states from
 * system services and settings and writes each one as an event with the same timestamp. A screen
 * that is on then switches the logger to high-frequency sampling.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.brisatix.estar.power.EventLogger;

/**
 * Logs the states that no sticky broadcast reports when the service starts: screen, brightness,
 * GPS and audio. A screen that is on starts the high-frequency sampling.
 */
public class EventMonitor {
	private static EventMonitor instance;

	/**
	 * Makes the instance on the first call and hands back that same one after that.
	 */
	public static EventMonitor getInstance() {
		if (instance == null) {
			instance = new EventMonitor();
		}
		return instance;
	}

	public void attach(Context context, EventLogger eventLogger) {
		// All four events share this one timestamp, so they read as a single snapshot.
		long time = System.currentTimeMillis();
		boolean screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
		eventLogger.logEvent("screen", time, screenOn ? "1" : "0");
		// Falls back to 50 when the brightness setting can't be read, and the value is logged as
		// decimal text.
		eventLogger.logEvent("brightness", time, Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 50) + "");
		LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager is logged as GPS off instead of failing.
		eventLogger.logEvent("gps", time, location != null
				&& location.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0");
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		eventLogger.logEvent("audio", time, audio != null && audio.isMusicActive() ? "1" : "0");
		// Reuses the screen state read above, so sampling starts only when the logged screen value
		// is "1".
		if (screenOn) {
			eventLogger.startHighFrequency();
		}
	}
}

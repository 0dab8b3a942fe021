package com.brisatix.estar.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.activities.ScanActivity;
import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.request.LocalCdfTask;
import com.brisatix.estar.request.RecentCdfTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Single shared holder for the recent and unused app lists. Listeners are Handlers notified by
 * message codes: 2 after recent data and 4 after window data.
 */
public class AppDataHolder implements DataListener, WindowListener {
	String tag = "WarningGenerator";
	Context context;
	EstarApplication app;

	ArrayList listeners;
	public ArrayList recentApps;
	public ArrayList unusedApps;
	public ArrayList powerFlags;
	ArrayList excludedPackages;
	ArrayList ignoredApps;
	/**
	 * Guards listeners. It is created by the constructor, so it exists only after the first
	 * register call.
	 */
	static Object lock;
	double avgPower;
	int batteryLevel;
	int energycap;
	int energyNow;
	SharedPreferences prefs;
	ArrayList warnings;
	static AppDataHolder instance;

	/**
	 * Both Handlers bind to the Looper of the thread that builds the holder, and their callbacks
	 * run there.
	 */
	Handler scanHandler = new Handler(new RecentAppsCallback(this));

	Handler unusedHandler = new Handler(new UnusedAppsCallback(this));

	/**
	 * Constructor. Prevents direct initialization of this class.
	 * Initialize listeners, and data structures to hold app data.
	 *
	 * @param ctx     the home activity's context.
	 * @param localApp the EStarApplication object.
	 */
	AppDataHolder(Context ctx, EstarApplication localApp) {
		context = ctx;
		listeners = new ArrayList();
		app = localApp;
		lock = new Object();
		recentApps = new ArrayList();
		unusedApps = new ArrayList();
		powerFlags = new ArrayList();
		excludedPackages = new ArrayList();
		warnings = new ArrayList();
	}

	/**
	 * Implements the {@code Singleton} pattern and returns a reference to
	 * the instance.
	 *
	 * @return the reference to the AppDataHolder instance.
	 */
	public static AppDataHolder getInstance() {
		// Null until register has created the instance.
		if (instance != null) {
			return (instance);
		} else {
			return (null);
		}
	}

	/**
	 * Initializes a single instance of AppDataHolder if not already initiated.
	 * Adds the passed in listener.
	 *
	 * @param ctx      the home activity's context.
	 * @param app      the EStarApplication instance.
	 * @param listener the handler to be notified.
	 * @return the single AppDataHolder instance.
	 */
	public static AppDataHolder register(Context ctx, EstarApplication app, Handler listener) {
		// A later register keeps the existing lists but rebinds context and app to the new caller.
		if (instance == null) {
			instance = new AppDataHolder(ctx, app);
		} else {
			instance.context = ctx;
			instance.app = app;
		}
		synchronized (lock) {
			instance.listeners.add(listener);
		}
		return (instance);
	}

	/**
	 * Removes the passed in listener.
	 *
	 * @param listener the handler to be removed.
	 */
	public static void unregister(Handler listener) {
		if (instance != null) {
			synchronized (AppDataHolder.lock) {
				instance.listeners.remove(listener);
			}
			// context and app are cleared even if other listeners remain. Both refresh methods
			// then return early.
			instance.context = null;
			instance.app = null;
		}
	}

	/**
	 * Sets the recent apps arraylist to the apps passed in as parameter.
	 * Forwards the APP_ENERGY signal to all listeners.
	 *
	 * @param apps an {@code ArrayList} of AppInfo objects with energy consumption.
	 */
	@Override
	public void onDataReady(ArrayList apps) {
		/*
		 * Update the recent apps.
     	 */
		recentApps = apps;
		/*
		 * Forward the APP_ENERGY signal to listeners.
	     */
		for (Handler listener : (ArrayList<Handler>) listeners) {
			// Null entries are skipped; code 2 tells listeners recent data is ready.
			if (listener != null) {
				Message msg = new Message();
				msg.what = 2;
				listener.sendMessage(msg);
			}
		}
	}

	/**
	 * Sets the unused apps arraylist to the apps passed in as parameter.
	 * Forwards the WINDOW_ENERGY signal to all listeners.
	 *
	 * @param apps an {@code ArrayList} of AppInfo objects with energy consumption.
	 */
	@Override
	public void onWindowReady(ArrayList apps, long fromMin, long toMin) {
		/*
		 * Update the unused apps.
     	 */
		unusedApps = apps;
		/*
		 * Forward the WINDOW_ENERGY signal to listeners.
	     */
		for (Handler listener : (ArrayList<Handler>) listeners) {
			if (listener != null) {
				Message msg = new Message();
				// Code 4 tells listeners the window data is ready.
				msg.what = 4;
				listener.sendMessage(msg);
			}
		}
	}

	/**
	 * Initializes some of the prefs, such as current energy consumption, battery level.
	 *
	 * @param background indicates whether the home activity is in the background or not.
	 */
	public void load(boolean background) {
    	/*
		 * Retrieve prefs and store energy variables.
    	 */
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Needs a live context, so call it between register and unregister. Index 0 is the battery
		// level.
		batteryLevel = BatteryUtils.getBatteryLevelAndHealth(context, prefs)[0];
		energycap = BatteryUtils.computeEnergy(prefs, batteryLevel, -1, -1);
		// Running apps are recorded only if more than 10000 ms have passed since lastRefreshTime.
		if (System.currentTimeMillis()
				- ScanActivity.lastRefreshTime > 10000) {

			ArrayList runningApps = SystemReader.getRunningPackageNames(context);
			BatteryUtils.recordSavedRatio(prefs, "", energycap, 0, runningApps, context);
			ScanActivity.lastRefreshTime = System.currentTimeMillis();
		}
		energyNow = BatteryUtils.getSavedEnergy(prefs, energycap, context, -1);
		// Defaults to 25.0 when never stored.
		avgPower = prefs.getFloat("avg-power", 25.0F);

		updatePowerFlags();
		// refreshRecentApps reads ignoredApps, prefs, energyNow and avgPower, so load must run
		// before it.
		ignoredApps = BatteryUtils.getRecentlyStoppedApps(prefs);

    	/*
		 * Start the asynchronous energy tasks.
    	 */
		LocalCdfTask ucdfTask = new LocalCdfTask(this, "lastcharge_energy", getInstance().context);
		// Both tasks get this holder, which implements the DataListener and WindowListener
		// callbacks.
		ucdfTask.execute();
		RecentCdfTask cdfTask = new RecentCdfTask(this, getInstance().context);
		cdfTask.execute();
	}

	/**
	 * Gets recently used apps using EStarApplication getAppsForType method.
	 */
	public void refreshRecentApps() {
		if (app == null) {
			return;
		}
		// The list is cleared before the null check, so a null result leaves it empty.
		recentApps.clear();
		Random r = new Random(System.currentTimeMillis());
		ArrayList apps = app.getAppsForType(6, "ALL");
		if (apps == null) {
			return;
		}
		int count = 0;
		// Local cap; reaching it stops both loops.
		int maxItems = 55555;
		// Buckets getEnergyFor(-1) into about [1.0,1.2), [0.8,1.0), [0.6,0.8) and [0.4,0.6),
		// highest first. Values outside roughly 0.4 to 1.2 are never picked.
		for (double range = 1.0; range >= 0.4; range -= 0.2) {
			for (int i = 0; i < apps.size(); i++) {
				AppInfo info = (AppInfo) apps.get(i);
				// Apps silenced with the "silence" plus package preference are skipped.
				if (!prefs.getBoolean(
						"silence" + info.getPackageName(), false)) {
					if ((info.getEnergyFor(-1) >= range)
							&& (info.getEnergyFor(-1) < (range + 0.2))
							&& !excludedPackages.contains(info.getPackageName()) &&
							!ignoredApps.contains(info.getPackageName()) &&
							!Arrays.asList(SystemState.protectedPackages).contains(info.getPackageName())) {
						double averageEnergy = info.getAverageEnergy();
						double energyDelta = BatteryUtils
								.computeEnergy(prefs, batteryLevel, -1,
										averageEnergy + avgPower);

						// Savings is current energy minus the projection with the app's average
						// added to avgPower. For example, 500 - 430 = 70 passes the 60 minimum.
						double savings = energyNow - energyDelta;
						if (savings >= 60) {
							info.setSavedEnergy(savings);
							recentApps.add(info);
							count++;
							if (count >= maxItems)
								break;
						}
					}
				}
			}
			if (count >= maxItems)
				break;
		}

		// Final order comes from AppPriorityComparator, not from bucket order.
		Collections.sort(recentApps,
				new AppPriorityComparator());
	}

	/**
	 * Gets unused apps using EStarApplication getAppsForType method.
	 */
	public void refreshUnusedApps() {
		if (app == null || context == null) {
			return;
		}
		unusedApps.clear();
		// excludedPackages is rebuilt here and read by refreshRecentApps. Running this first keeps
		// unused apps out of the recent list.
		excludedPackages.clear();
		ArrayList apps = app.getAppsForType(2,
				"_7days_energy");
		if (apps == null) {
			return;
		}
		int count = 0;
		int maxItems = 55555;
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		for (int i = 0; i < apps.size(); i++) {
			AppInfo info = (AppInfo) apps.get(i);

			if (!prefs.getBoolean(
					"silence" + info.getPackageName(), false)) {
				long state_times[] = info.getStateTimes();
				// Unused means state time 0 is zero, state time 3 is positive, and total time
				// exceeds 7,200,000 ms (2 hours).
				if ((state_times[0] == 0)
						&& (state_times[3] > 0)
						&& (info.getTotalTime() > 7200000)) {

					try {
						ai = pm.getApplicationInfo(
								info.getPackageName(), 0);
					} catch (final PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						ai = null;
					}
					if (ai != null) {
						// System and protected packages are never listed.
						boolean isSystemPackage = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
						if (!isSystemPackage && !Arrays.asList(SystemState.protectedPackages).contains(info.getPackageName())) {
							double averageEnergy = info.getAverageEnergy();
							double energyDelta = BatteryUtils
									.computeEnergy(prefs, batteryLevel, -1,
											avgPower + averageEnergy);
							double savings = energyNow - energyDelta;
							if (savings < 60)
								continue;

							info.setSavedEnergy(savings);
							unusedApps
									.add(info);
							excludedPackages
									.add(info.getPackageName());
							count++;
							if (count >= maxItems) {
								break;
							}
						}
					}
				}
			}
		}

		Collections.sort(unusedApps,
				new AppPriorityComparator());
	}

	/**
	 * Clears recently and unused apps arraylists.
	 */
	@Override
	public void onFinished() {
		// New lists replace the old ones, so references held elsewhere keep the previous contents.
		unusedApps = new ArrayList();
		recentApps = new ArrayList();
	}

	/**
	 * Updates the policies to be warned about.
	 * Flags for brightness, screen timeout, and bluetooth initialized.
	 */
	public void updatePowerFlags() {
		//Verify that context exists.
		if (context != null) {
			// Flag 1 means brightness above 127.5, 2 means a timeout over 60000 ms, and 4 means
			// Bluetooth is on. The list is empty when none apply.
			powerFlags.clear();
			//Check current state of screen brightness.
			if (SystemReader.getScreenBrightness(context) > 127.5) {
				powerFlags.add(1);
			}
			//Check current state of screen timeout.
			if (SystemReader.getScreenTimeout(context) > 60000) {
				powerFlags.add(2);
			}
			//Check bluetooth state.
			if (SystemReader.isBluetoothEnabled(context)) {
				powerFlags.add(4);
			}
		}
	}
}

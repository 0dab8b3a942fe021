/*
 * Shows the main battery screen: remaining battery time, foreground and background usage totals,
 * and a grid of apps whose stopping is estimated to save energy, above a wave view that tiles can
 * be dropped on. onCreate sets up the views, receivers, preferences and the bound background
 * service. onResume compares the apps flagged in the previous scan with the packages running now
 * to credit saved energy, then calls reloadData. reloadData starts two background tasks with this
 * activity as their listener; onDataReady and onWindowReady filter the results into recentApps and
 * unusedApps, and updateAppList rebuilds the grid from them. The static lastRefreshTime gates,
 * across every path, how often the running-package list is read and passed to recordSavedRatio: at
 * most once per ten seconds.
 */
package com.brisatix.estar.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.NavigationView.OnNavigationItemSelectedListener;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.GridLayoutManager.SpanSizeLookup;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.adapters.HomeAdapter;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.listener.StateListener;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.WaveAnimator;
import com.brisatix.estar.models.WaveShape;
import com.brisatix.estar.models.WaveView;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.request.LocalCdfTask;
import com.brisatix.estar.request.RecentCdfTask;
import com.brisatix.estar.services.EstarService;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for preference changes, swipe refresh and the scan callbacks, so every
 * callback below works on the fields of this one instance.
 */
public class ScanActivity extends AppCompatActivity implements
		OnSharedPreferenceChangeListener,
		OnRefreshListener, StateListener, DataListener,
		WindowListener {

	private static final String TAG = "Scan";
	DrawerLayout drawerLayout;
	private RecyclerView recyclerView;
	HomeAdapter appAdapter;
	ProgressDialog progressDialog;
	SharedPreferences prefs;
	Context context;
	SwipeRefreshLayout refreshLayout;
	private Toolbar toolbar;
	private NavigationView navigationView;
	private GridLayoutManager gridLayoutManager;
	EstarApplication estarApplication;
	int batteryLevel;
	private WaveView waveView;
	private WaveAnimator waveAnimator;
	/**
	 * Replaced, not mutated, by onDataReady and onWindowReady; updateAppList hands both to a fresh
	 * HomeAdapter each time.
	 */
	private ArrayList recentApps, unusedApps;
	/**
	 * Package names running at the last onResume, each mapped to 0; only membership is read,
	 * through isInCache. Null until the first onResume.
	 */
	private HashMap cachedPackages;
	ProgressBar progressBar;
	private TextView totalForegroundTextView, totalBackgroundTextView;
	TextView savedBatteryTextView;
	/**
	 * Result of BatteryUtils.getSavedEnergy, shown through formatClockSpaced and reused in the
	 * share text.
	 */
	int  remainingTime;
	TextView remainTimeTextView;
	TextView remainPercentTextView;
	Object statsLock, listLock;
	int remainingEnergy;
	/**
	 * Lowered by the truncated saving of each app that stopFlaggedApp credits.
	 */
	double pendingSaving = 0.0;
	ActivityManager activityManager;
	PackageManager packageManager;
	PopupMenu overflowMenu;
	Intent serviceIntent;
	boolean serviceBound = false;
	double avgPower;
	ArrayList pendingApps, savedPackages;
	/**
	 * Static, so it outlives a recreated activity; starting at -1 makes the first ten-second check
	 * pass, since the current time minus -1 always exceeds 10000.
	 */
	public static long lastRefreshTime = -1;

	/**
	 * Credits the user for stopping an app. It takes the first flagged entry and appends its
	 * package to packagesToWarn. When that package is absent from cachedPackages, meaning it was
	 * not running at this resume, it records the app as stopped, refreshes savedPackages, clears
	 * its warning and redraws the list. Returns the saving cast to int (125.7 gives 125), or 0
	 * when nothing is flagged or the flagged app still runs.
	 */
	private int stopFlaggedApp(ArrayList appsList, StringBuffer packagesToWarn) {
		// Find the first flagged app in the list
		int appIndexToWarn=-1;
		for (int i = 0; i < appsList.size(); ++i) {
			if (((AppInfo) appsList.get(i)).isFlagged()) {
				appIndexToWarn = i;
				break;
			}
		}

		if (appIndexToWarn >= 0) {
			AppInfo warningApp = (AppInfo) appsList.get(appIndexToWarn);
			String warningPackage = warningApp.getPackageName();
			packagesToWarn.append(warningPackage);
			if (!isInCache(warningPackage)) {
				BatteryUtils.markAppStopped(prefs, warningPackage);
				savedPackages = BatteryUtils.getRecentlyStoppedApps(prefs);
				int energyToSave = (int) ((AppInfo) appsList.get(appIndexToWarn)).getBatterySaving();
				pendingSaving -= energyToSave;
				SystemReader.removeWarning(this, warningPackage, prefs);
				updateAppList();
				return energyToSave;
			}
		}
		return 0;
	}

	/**
	 * Avoids naming the maker twice: manufacturer "maker" with model "maker x1" gives "Maker X1",
	 * and model "X1" also gives "Maker X1". The prefix test is case sensitive, so model "Maker X1"
	 * gives "Maker Maker X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeWords(model);
		} else {
			return capitalizeWords(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases the first letter at the start and after any whitespace and leaves every other
	 * character as it is, so "hello  world" becomes "Hello  World". A non-letter keeps the flag
	 * set, so "2nd" becomes "2Nd". Null or empty input is returned unchanged.
	 */
	private static String capitalizeWords(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;

		String phrase = "";
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}

	/**
	 * Created during construction on the main thread, so a worker thread can set the time text by
	 * sending a Message whose data bundle carries "time-str".
	 */
	Handler progressHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			remainTimeTextView.setText(msg.getData().getString("time-str"));
			return true;
		}
	});
	/**
	 * Takes a percentage in msg.arg1; at 100 or more the bar is also hidden, so arg1 100 fills the
	 * bar and removes it.
	 */
	Handler progressBarHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			progressBar.setProgress(msg.arg1);
			if (msg.arg1 >= 100) {
				progressBar.setVisibility(View.GONE);
			}
			return true;
		}
	});

	/**
	 * False for every package while cachedPackages is null, which is the case until the first
	 * onResume builds it.
	 */
	private boolean isInCache(String pkgName) {
		return cachedPackages != null && cachedPackages.containsKey(pkgName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEnabled(true);

		pendingApps = new ArrayList();
		setContentView(R.layout.activity_scan);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		context = this;

		// On first install it shows the terms dialog and starts the guide. Both repeat on every
		// creation until AGREE in showTermsDialog writes new_install_ as false.
		if(prefs.getBoolean("new_install_", true)){
			showTermsDialog();
			Intent guideActivity = new Intent(this, GuidePageActivity.class);
			startActivity(guideActivity);
		}
		// The developer message waits until the terms are accepted, and it keeps returning until
		// READ clears new_feature.
		if(prefs.getBoolean("new_feature", true) && !prefs.getBoolean("new_install_", true)) {
			showDeveloperMessage();
		}
		// Records a saved ratio with no stopped package and zero energy, but only when over ten
		// seconds have passed since the last recording by any path.
		if (System.currentTimeMillis() - lastRefreshTime > 10000) {
			ArrayList runningPackages = SystemReader.getRunningPackageNames(this);
			BatteryUtils.recordSavedRatio(prefs, "", remainingEnergy, 0, runningPackages, this);
			lastRefreshTime = System.currentTimeMillis();
		}

		Logger.log(TAG, "onCreate");

		statsLock = new Object();
		listLock = new Object();

		progressBar = (ProgressBar) findViewById(R.id.progressbar_scan);
		progressBar.setVisibility(View.GONE);
		unusedApps = new ArrayList();
		recentApps = new ArrayList();

		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewOpenApps);

		remainTimeTextView = (TextView) findViewById(R.id.remainTimeTextView);
		totalForegroundTextView = (TextView) findViewById(R.id.totalForeground);
		totalBackgroundTextView = (TextView) findViewById(R.id.totalBackground);
		savedBatteryTextView = (TextView) findViewById(R.id.savedBatteryTextView);
		waveView = (WaveView) findViewById(R.id.wave);
		waveAnimator = new WaveAnimator(waveView);
		setupWaveView(waveView, waveAnimator);

		setupToolbar();
		setupRefreshLayout();
		setupGridLayout();
		setupNavigationDrawer();
		// registered once the views it updates exist
		registerReceiver(this.batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		estarApplication = (EstarApplication) getApplication();
		estarApplication.initImageFetcher(300, getSupportFragmentManager());

		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = getPackageManager();

		IntentFilter filter = new IntentFilter();
		filter.addAction("app-removed");
		filter.addAction("dismiss-warning");
		// Listens for this app's own "app-removed" and "dismiss-warning" broadcasts; onResume
		// swaps this registration for a new one.
		registerReceiver(appRemovedReceiver, filter);
		// Computes batteryLevel, remainingEnergy and remainingTime before the service is bound.
		updateUsageStats();
		serviceIntent = new Intent(this, EstarService.class);
		initPreferencesAndService();

		// Sends "refresh-warning" with extra 2. The preference listener sends the same action with
		// extra 1.
		Intent intent = new Intent("refresh-warning");
		intent.putExtra("extra", 2);
		this.sendBroadcast(intent);
	}

	/**
	 * Both actions end in a full reload. "app-removed" first deletes the package named by the
	 * "pkg-name" extra from the energy database. The database work holds the EnergyDatabase class
	 * lock, the same lock used in initPreferencesAndService and onUsageStarted, so these
	 * open-use-close steps never interleave with one another.
	 */
	BroadcastReceiver appRemovedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("app-removed")) {
				final String pkgName = intent.getStringExtra("pkg-name");
				synchronized (EnergyDatabase.class) {
					EnergyDatabase database = new EnergyDatabase(context);
					database.deleteApp(pkgName);
					database.close();
				}
				refreshLayout.setRefreshing(true);
				reloadData(true);
			} else if (action.equals("dismiss-warning")) {
				refreshLayout.setRefreshing(true);
				reloadData(true);
			}
		}
	};

	/**
	 * Skips a new scan while the progress bar is visible, which marks a scan in flight, and while
	 * pendingApps holds one to three entries; with zero, or four or more, it goes on. With all set
	 * it first forgets the stopped apps. It then starts the two tasks, each given this activity as
	 * listener, and starts a ScanProgressRunnable on a new thread.
	 */
	private void reloadData(boolean all) {
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			return;
		}
		else if (pendingApps.size() > 0 && pendingApps.size() < 4) {
			return;
		}

		if (all) {
			BatteryUtils.clearStoppedApps(prefs);
			if (savedPackages != null) {
				savedPackages.clear();
			}
			updateUsageStats();
		}
		updateUsageStats();
		LocalCdfTask cdfTask = new LocalCdfTask(this, "lastcharge_energy", this);
		RecentCdfTask windowTask = new RecentCdfTask(this, this);
		cdfTask.execute();
		windowTask.execute();

		// Shown only after the tasks start. updateAppList hides it again, which ends the in-flight
		// state checked by the first guard above.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		ScanProgressRunnable progressRunnable = new ScanProgressRunnable(this);
		new Thread(progressRunnable).start();
	}

	/**
	 * Empty state, chosen by updateAppList when both lists are empty.
	 */
	private void showNoLocalData() {
		this.findViewById(R.id.noLocalLayout).setVisibility(View.VISIBLE);
		ImageView localImageView = (ImageView) this.findViewById(R.id.noLocalImageView);
		TextView localTextView = (TextView) this.findViewById(R.id.noLocalTextView);
		localImageView.setImageResource(R.drawable.no_local);
		localTextView.setText("Come back here in a while \nand see the magic happen ;)");
		waveView.setWaveColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryLight));
	}

	private void hideNoLocalData(){
		this.findViewById(R.id.noLocalLayout).setVisibility(View.GONE);
		waveView.setWaveColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryLight));
	}

	private void showDeveloperMessage(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		String title = "Message from the developers";
		String message = "\nThank you user for your constant support. We are working hard to provide you the best eStar experience."
				+"\n\nAll of the numbers and calculations you will see in the app are Personalized i.e. *Based on your device usage*\n"
				+"\nDo try out other awesome features by sliding from the left."
				+"\n\nIf you like the experience, do give us 5 stars. It is really motivating :) Enjoy!";
		alertDialogBuilder
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.estar)
				.setCancelable(true)
				.setPositiveButton("READ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// commit writes synchronously, so the flag is stored before the dialog
						// closes.
						prefs.edit().putBoolean("new_feature", false).commit();
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@SuppressWarnings("deprecation")
	private void setupNavigationDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(new OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				menuItem.setChecked(true);
				drawerLayout.closeDrawers();
				Intent intent = null;

				switch (menuItem.getItemId()) {
					case R.id.menu_history:
						// initPreferencesAndService sets "with-history" once the local_apps table
						// holds a row, so History opens only after local data exists.
						if (!prefs.getBoolean("with-history", false)) {
							Toast.makeText(ScanActivity.this, "No history data exists. Use some apps on android to get history report.", Toast.LENGTH_LONG).show();
						} else{
							startActivity(new Intent(ScanActivity.this, HistoryActivity.class));
						}
						break;
					case R.id.menu_rate:
						intent = new Intent(
								"android.intent.action.VIEW",
								Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
						break;
					case R.id.menu_comment:
						intent = new Intent(ScanActivity.this, SettingActivity.class);
						intent.putExtra(SettingActivity.EXTRA_SHOW_FRAGMENT, CommentFragment.class.getName());
						startActivity(intent);
						break;
					case R.id.menu_share:
						// The share text uses remainingTime and batteryLevel as last computed by
						// updateUsageStats.
						startActivity(Intent.createChooser(
								new Intent(Intent.ACTION_SEND)
										.putExtra(
												Intent.EXTRA_TEXT,
												"I just slept for \n"
														+ BatteryUtils
														.formatClock(remainingTime)
														+ " on this Android phone having only "
														+ batteryLevel
														+ "% of battery. \nStart using eStar and you'll too!")
										.setType("text/plain")
										.putExtra(android.content.Intent.EXTRA_SUBJECT,
												"Battery Health Estimation")
								, "Share App 					 Score: " + BatteryUtils.formatClockSpaced(remainingTime)));

						break;
					case R.id.menu_fb:
						openFacebookPage();
						break;
				}
				return true;
			}
		});
		// Header view 0 holds the device name and the battery percent. The percent stays "0%"
		// until batteryReceiver first runs.
		TextView deviceNameTV = (TextView) navigationView.getHeaderView(0).findViewById(R.id.deviceName);
		deviceNameTV.setText(getDeviceName());
		remainPercentTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.remainPercentTextView);
		remainPercentTextView.setText("0%");
	}

	// Opens the page in the Facebook app when it is installed, else in the browser
	final void openFacebookPage() {
		Intent intent;
		try {
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent("android.intent.action.VIEW", Uri.parse(ExternalLinks.facebookProfileUrl));
		} catch (Exception e) {
			intent = new Intent("android.intent.action.VIEW", Uri.parse(ExternalLinks.facebookPageUrl));
		}
		startActivity(intent);
	}

	/**
	 * Four spans per row. updateAppList lets headers take all four and tiles take two, which gives
	 * two tiles per row.
	 */
	private void setupGridLayout() {
		gridLayoutManager = new GridLayoutManager(this, 4);
		recyclerView.setLayoutManager(gridLayoutManager);
	}

	private void setupRefreshLayout() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshContainer);
		refreshLayout.setColorSchemeColors(
				ContextCompat.getColor(this, R.color.colorPrimary),
				ContextCompat.getColor(this, R.color.colorPrimaryDark),
				ContextCompat.getColor(this, R.color.colorAccentLight),
				ContextCompat.getColor(this, R.color.colorAccent));
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
		}
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(R.string.app_name);
			// The up indicator is replaced by a menu icon; a click on it arrives as
			// android.R.id.home and opens the drawer in onOptionsItemSelected.
			getSupportActionBar().setHomeAsUpIndicator(
					getResources().getDrawable(R.drawable.ic_menu_white_24dp));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_menu_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Undoes the registrations made in onCreate and onResume. batteryReceiver is not
		// unregistered here because onPause already does that.
		unregisterReceiver(this.appRemovedReceiver);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (serviceBound) {
			getApplicationContext().unbindService(serviceConnection);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KeyEvent.KEYCODE_BACK. Back stops the refresh spinner before the default
		// handling runs.
		if (keyCode == 4) {
			refreshLayout.setRefreshing(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.drawerLayout.openDrawer(Gravity.START);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the wave animation while the screen is hidden; onResume starts it again.
		waveAnimator.cancel();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a failure here is only logged.
		try {
			unregisterReceiver(this.batteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		savedBatteryTextView.setVisibility(View.GONE);
		reloadData(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		waveAnimator.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction("app-removed");
		filter.addAction("dismiss-warning");
		// registered once: the registration of onCreate or of the last resume is replaced
		unregisterReceiver(appRemovedReceiver);
		registerReceiver(appRemovedReceiver, filter);
		registerReceiver(this.batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Marks the first drawer item as current each time the screen returns.
		navigationView.getMenu().getItem(0).setChecked(true);

		Logger.log(TAG, "onResume");

		// Falls back to 25.0 when "avg-power" has not been stored yet.
		avgPower = prefs.getFloat("avg-power", 25.0F);
		savedPackages = BatteryUtils.getRecentlyStoppedApps(prefs);
		updateUsageStats();
		ArrayList runningPackages = SystemReader.getRunningPackageNames(this);
		// Rebuilt on each resume from the packages running now. stopFlaggedApp and the list
		// filters use it to tell running apps from stopped ones.
		cachedPackages = new HashMap();
		for (String pkgName : (ArrayList<String>) runningPackages) {
			cachedPackages.put(pkgName, 0);
		}

		// The order matters here. The lists checked come from the previous scan, and the
		// reloadData call at the end replaces them, so this check must run first.
		StringBuffer pkgName = new StringBuffer();
		// Check if unused stopped
		int warnedEnergy = stopFlaggedApp(unusedApps, pkgName);
		// If some app is warned in unused list, then skip recent list
		if (warnedEnergy == 0) {
			warnedEnergy = stopFlaggedApp(recentApps, pkgName);
		}
		String stoppedPkg = pkgName.toString();

		// A positive value means a flagged app is no longer running. The saving is recorded, a
		// ScanTimeRunner thread gets the saved hours from before and after the recording, and the
		// badge shows "+" followed by formatClockSpaced of the credited value, for example 125.
		if (warnedEnergy > 0) {
			int lastSavedHours = BatteryUtils.getSavedEnergy(prefs, remainingEnergy, this, -1);
			// Within ten seconds of the last recording, the running-package list is not read again
			// and an empty list is passed instead. Either branch restarts the ten-second window.
			if (System.currentTimeMillis() - lastRefreshTime > 10000) {
				ArrayList runningPackages1 = SystemReader.getRunningPackageNames(this);
				BatteryUtils.recordSavedRatio(prefs, stoppedPkg, remainingEnergy, warnedEnergy, runningPackages1, this);
				lastRefreshTime = System.currentTimeMillis();
			} else {
				ArrayList emptyPackages = new ArrayList();
				BatteryUtils.recordSavedRatio(prefs, stoppedPkg, remainingEnergy, warnedEnergy, emptyPackages, this);
				lastRefreshTime = System.currentTimeMillis();
			}
			int finalSavedHours = BatteryUtils.getSavedEnergy(prefs, remainingEnergy, this, -1);
			ScanTimeRunner timeRunner = new ScanTimeRunner(this, lastSavedHours, finalSavedHours);
			new Thread(timeRunner).start();
			savedBatteryTextView.setVisibility(View.VISIBLE);
			savedBatteryTextView.setText("+"+ BatteryUtils.formatClockSpaced(warnedEnergy));

			Intent intent = new Intent("refresh-warning");
			intent.putExtra("extra", 2);
			this.sendBroadcast(intent);
		} else{
			savedBatteryTextView.setText("");
			savedBatteryTextView.setVisibility(View.GONE);
		}
		// Always ends in a full rescan that forgets stopped apps, after any credit above has been
		// recorded.
		reloadData(true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
										  String key) {
		// "start-service" starts or stops the background service to match the new value; turning
		// it off also shows a toast.
		if (key.equals("start-service")) {
			if (preferences.getBoolean(key, true)) {
				startService(serviceIntent);
			} else {
				stopService(serviceIntent);
				Toast.makeText(this, getString(R.string.stop_service_toast),
						Toast.LENGTH_SHORT).show();
			}
		} else if (key.equals("show-notification")) {
			// Turning notifications on resets both default choices and broadcasts
			// "refresh-warning" with extra 1.
			if (preferences.getBoolean(key, false)) {
				prefs.edit()
						.putBoolean("default-always", false)
						.putBoolean("default-just-once", false).commit();
				Intent intent = new Intent("refresh-warning");
				intent.putExtra("extra", 1);
				this.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Refreshes batteryLevel, then remainingEnergy from the level, then remainingTime from the
	 * energy, because each feeds the next. It ends by showing remainingTime. It records a saved
	 * ratio under the same ten-second gate as onCreate.
	 */
	void updateUsageStats() {
		batteryLevel = BatteryUtils.getBatteryLevel(this, prefs);
		remainingEnergy = BatteryUtils.computeEnergy(prefs, batteryLevel, -1, -1);
		if (System.currentTimeMillis() - lastRefreshTime > 10000) {
			ArrayList runningPackages = SystemReader.getRunningPackageNames(this);
			BatteryUtils.recordSavedRatio(prefs, "", remainingEnergy, 0, runningPackages, this);
			lastRefreshTime = System.currentTimeMillis();
		}
		remainingTime = BatteryUtils.getSavedEnergy(prefs, remainingEnergy, this, -1);
		remainTimeTextView.setText(BatteryUtils.formatClockSpaced(remainingTime));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session that onCreate starts.
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Logs an analytics event named by addition, such as "_stop" or "_detail", with the package
	 * stored under the "package" key.
	 */
	private void logPackageEvent(String pkgName, String addition){
		Map<String, String> params = new HashMap<String, String>();
		params.put("package", pkgName);
		FlurryAgent.logEvent(addition, params);
	}
	private void logEvent(String event){
		FlurryAgent.logEvent(event);
	}

	/**
	 * Handles the popup built by openPopup. Returning false leaves any other item id unhandled.
	 */
	PopupMenu.OnMenuItemClickListener overflowMenuListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Intent intent;

			switch (item.getItemId()) {
				case R.id.action_setting:
					Intent settingActivity = new Intent(getApplicationContext(), SettingActivity.class);
					startActivity(settingActivity);
					return true;
				case R.id.action_help:
					Intent helpActivity = new Intent(getApplicationContext(), HelpActivity.class);
					startActivity(helpActivity);
					return true;
				case R.id.action_about:
					intent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("http://batteryapp.example/estar.php"));
					startActivity(intent);
					return true;
				case R.id.action_upload:
					// A manual upload is requested by broadcasting "force-upload", but only while
					// start-service is enabled.
					if (prefs.getBoolean("start-service", true)) {
						Intent forceIntent = new Intent("force-upload");
						sendBroadcast(forceIntent);
					}
					return true;
			}
			return false;
		}
	};

	/**
	 * Starts the wave nearly flat and nearly empty, at 0.001. During a drag the water level
	 * follows the pointer: y 150 on a view 300 pixels high gives 0.5.
	 */
	private void setupWaveView(final WaveView view, WaveAnimator animator) {
		view.setShapeType(WaveShape.CIRCLE);
		view.setAmplitudeRatio(0.001F);
		view.setWaterLevelRatio(0.001F);
		animator.start();
		view.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View target, DragEvent event) {
				view.setWaterLevelRatio(event.getY() / view.getHeight());
				// A tile dropped on the water asks to stop that app.
				if (event.getAction() == DragEvent.ACTION_DROP && appAdapter != null && appAdapter.selectedApp != null) {
					onUsageStarted(appAdapter.selectedApp);
				}
				return true;
			}
		});
	}

	/**
	 * serviceBound is set here and also right after bindService, so onDestroy unbinds even if this
	 * callback never ran.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Logger.log("Service", "Connected");
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.log("Service", "Disconnected");
		}
	};

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so each registration delivers the current
	 * state at once. Each delivery recomputes the stats and writes the percent to the drawer
	 * header.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUsageStats();
			remainPercentTextView.setText(batteryLevel + "%");
		}
	};
	
	/**
	 * The dialog cannot be cancelled, so AGREE is the only way out. AGREE writes new_install_ as
	 * false, which stops the terms dialog and guide on later creations and lets the developer
	 * message appear.
	 */
	private void showTermsDialog(){
		TextView tv = new TextView(context);
		tv.setPadding(90, 90, 90, 90);
		String message = "Find the terms and conditions here: http://www.batteryapp.example/estar/privacy.html";
		final SpannableString s = new SpannableString(message); // msg should have url to enable clicking
		// Linkify turns the URL in the message into a span, and LinkMovementMethod makes that span
		// respond to taps.
		Linkify.addLinks(s, Linkify.WEB_URLS);
		tv.setText(s);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder
				.setTitle("Terms of Service")
				.setView(tv)
				.setCancelable(false)
				.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						prefs.edit().putBoolean("new_install_", false).commit();
						Toast.makeText(context, "Thank you :)", Toast.LENGTH_SHORT).show();

						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Derives with-history from the database, binds to the service, writes the opt-in defaults on
	 * the first run and, if start-service is on, starts the service after 5000 ms.
	 */
	void initPreferencesAndService(){
		if ( !prefs.getBoolean("with-history", false)) {
			// Mark history as present when the local database already holds rows
			synchronized(EnergyDatabase.class) {
				EnergyDatabase database = new EnergyDatabase(getApplicationContext());
				int количество = database.countRows("local_apps");
				if (количество > 0) {
					prefs.edit().putBoolean("with-history", true).commit();
				}
				database.close();
			}
		}
		// With flags 0 the binding does not create the service; the connection is made once the
		// delayed startService below runs it.
		getApplicationContext().bindService(serviceIntent, serviceConnection, 0);
		serviceBound = true;
		if (prefs.getBoolean("first-run", true)) {
			// By default every user opt into eStar with all permissions
			prefs.edit().putBoolean("first-run", false)
					.putBoolean("auto-start-permission", true)
					.putBoolean("upload-permission", true)
					.putBoolean("_3g-upload-permission", true)
					.putBoolean("start-service", true)
					.putBoolean("show-local-sample", true)
					.putBoolean("show-notification", true)
					.putBoolean("default-just-once", false)
					.putBoolean("default-always", false).commit();
		}

		if (prefs.getBoolean("start-service", true)) {
			// Give it 5 seconds and start service
			Handler genericHandler = new Handler();
			genericHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startService(serviceIntent);
				}

			}, 5000);
		}
	}

	/**
	 * The popup is anchored to the menu_overflow view. The MenuItem argument is not read.
	 */
	public void openPopup (MenuItem item) {
		overflowMenu = new PopupMenu(this, findViewById(R.id.menu_overflow));
		overflowMenu.setOnMenuItemClickListener(overflowMenuListener);
		overflowMenu.inflate(R.menu.main_overflow_with_google_facebook);
		overflowMenu.show();
	}

	/**
	 * Runs the same full rescan as a swipe, but does not hide the saved-time badge.
	 */
	public void rescan(MenuItem item) {
		reloadData(true);
	}

	@Override
	public void onFinished() {
		this.updateAppList();
	}

	@Override
	public void onDataReady(final ArrayList appsList) {
		recentApps = new ArrayList();
		for (Object object : appsList) {
			AppInfo app = (AppInfo) object;
			// Keep only listed apps whose saving lies between 20 and 900
			if (isInCache(app.getPackageName())) {
				if (app.getBatterySaving() > 20 && app.getBatterySaving() < 900) {
					recentApps.add(app);
				}
			}
		}
		Log.d(TAG, "Recent apps: " + recentApps.size());
		updateAppList();
	}

	@Override
	public void onWindowReady(ArrayList appsList, long totalTimeInForeground, long totalTimeInBackground) {
		unusedApps = new ArrayList();
		for (Object object : appsList) {
			AppInfo app = (AppInfo) object;
			if (isInCache(app.getPackageName())) {
				if (app.getBatterySaving() > 600) {
					unusedApps.add(app);
				}
			}
		}
		if(appsList.size()==0){
			this.stopService(serviceIntent);
			this.startService(serviceIntent);
			Log.d(TAG, "RESTARTING ESTAR SERVICE");
		}
		Log.d(TAG, "Unused apps: " + unusedApps.size());
		totalForegroundTextView.setText(BatteryUtils.formatClock((int) totalTimeInForeground));
		totalBackgroundTextView.setText(BatteryUtils.formatClock((int) totalTimeInBackground));
		updateAppList();
	}

	@Override
	public void onUsageStarted(AppInfo appInfo) {
		String pkgName = appInfo.getPackageName();
		appInfo.setStopRequested(true);
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					pkgName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			Toast.makeText(
					context,
					context.getString(
							R.string.app_already_uninstall),
					Toast.LENGTH_SHORT).show();
			synchronized (EnergyDatabase.class) {
				EnergyDatabase database = new EnergyDatabase(context);
				database.deleteApp(pkgName);
				database.close();
			}
		} else {

			context.startActivity(new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + pkgName)));
			Toast.makeText(
					context,
					context.getString(
							R.string.click_on_force_stop_text),
					Toast.LENGTH_SHORT).show();
		}
		logPackageEvent(appInfo.getPackageName(), "_stop");
	}

	@Override
	public void onUsageEnded(AppInfo appInfo) {
		AppInfo warningApp = appInfo;
		Intent intent = new Intent(ScanActivity.this, LocalDetailActivity.class);
		long[] usageStats = warningApp.getUsageStats();
		intent.putExtra("pkg-name", warningApp.getPackageName());
		intent.putExtra("app-name", warningApp.getAppName());
		intent.putExtra("fg-energy", usageStats[1]);
		intent.putExtra("bg-energy", usageStats[3]);
		intent.putExtra("fg_time", usageStats[0]);
		// bg_time is index 3 scaled by 10/320 and passed as a double, so 640 gives 20.0.
		intent.putExtra("bg_time", usageStats[3] * 10.0 / 320.0);
		intent.putExtra("nor-energy", warningApp.getNormalizedEnergy());
		intent.putExtra("extra", "lastcharge_energy");
		intent.putExtra("cdf", warningApp.getCdf(-1));
		intent.putExtra("user-count", warningApp.getUserCount());
		intent.putExtra("battery-save", warningApp.getBatterySaving());
		logPackageEvent(warningApp.getPackageName(), "_detail");

		ScanActivity.this.startActivity(intent);
	}

	/**
	 * Builds a new adapter from the current lists on every call instead of updating the old one.
	 * It switches the empty state on or off and hides both the spinner and the progress bar, which
	 * lets reloadData start the next scan.
	 */
	void updateAppList() {
        appAdapter = new HomeAdapter(unusedApps, recentApps, estarApplication, this, waveView);

        if (unusedApps.size() == 0 && recentApps.size() == 0) {
            showNoLocalData();
        }
        else {
			hideNoLocalData();
        }
		recyclerView.setAdapter(appAdapter);
		// Recreates the manager if setupGridLayout has not run, so the span lookup below always
		// has a target.
		if (gridLayoutManager == null) {
			gridLayoutManager = new GridLayoutManager(this, 4);
		}
		refreshLayout.setRefreshing(false);
		// Headers span all four columns and every other item takes two. The lookup reads the
		// appAdapter field, so it always follows the newest adapter.
		gridLayoutManager.setSpanSizeLookup(new SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return appAdapter.isHeaderPosition(position) ? 4 : 2;
			}
		});
		progressBar.setVisibility(View.GONE);
		refreshLayout.setRefreshing(false);
	}
}

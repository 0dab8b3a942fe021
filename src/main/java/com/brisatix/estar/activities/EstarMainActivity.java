/*
 * Drives the home screen. onCreate works out remaining energy and predicted time from saved
 * preferences and fills the toolbar, gauge text and drawer header. It then binds to EstarService,
 * starts it after a delay, and calls application.requestAppInfo with foregroundHandler.
 * Swipe-to-refresh asks the Scanner for a new scan, and onResults rebuilds the app grid from the
 * two package lists it receives. Preferences are both read and watched: the service switch starts
 * or stops the service, and the notification switch resets the warning state. The static
 * lastRefreshTime throttles saved-ratio recording to once per ten seconds across onCreate,
 * onResume and every instance.
 */
package com.brisatix.estar.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.adapters.HomeAdapter;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.StateListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.services.EstarService;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class EstarMainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, ResultCallback, StateListener {

    /**
     * Static, so one value is shared by all instances of this activity. -1 makes the first
     * elapsed-time check always pass.
     */
    public static long lastRefreshTime = -1;

    private Toolbar toolbar;
    CustomGauge batteryGauge;
    TextView remainTimeView;

    int layoutResId;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    HomeAdapter appAdapter;

    private Scanner scanner;
    private SwipeRefreshLayout refreshLayout;
    DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private float remainPercent;

    ProgressDialog progressDialog;
    private Context context;

    boolean serviceBound = false;
    Intent serviceIntent;

    EstarApplication application;

    /**
     * The mode and both energy keys are passed unchanged to application.requestAppInfo at the end
     * of onCreate.
     */
    int pollMode = 2;
    String primaryEnergyKey = "lastcharge_energy";
    String secondaryEnergyKey = "lastcharge_energy";

    SharedPreferences preferences;

    PopupMenu overflowMenu;
    TextView foregroundTimeView;
    TextView backgroundTimeView;

    /**
     * Passed to application.requestAppInfo in onCreate. On what == 1 it reads the application's
     * two totals and casts each to int for formatTimeShort, so the log treats them as seconds.
     * Other message codes are consumed with no effect, because the callback still returns true.
     */
    Handler foregroundHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    long foregroundTime = application.getTotalEnergy();
                    long backgroundTime = application.getTotalBatteryUse();
                    foregroundTimeView.setText(BatteryUtils.formatTimeShort((int)foregroundTime));
                    backgroundTimeView.setText(BatteryUtils.formatTimeShort((int)backgroundTime));
                    Logger.log("Estar", "Foreground time = "+foregroundTime+"s, Background time="+backgroundTime+"s");
                    break;
                default:
            }
            return true;
        }
    });

    Handler gaugeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message must carry an int[] of at least two entries: [0] is the gauge value and
            // [1] is the remaining time for formatTimeShort. Any other object type fails the cast
            // with ClassCastException.
            int[] obj = (int[])msg.obj;
            remainTimeView.setText(BatteryUtils.formatTimeShort(obj[1]));
            batteryGauge.setValue(obj[0]);
            return true;
        }
    });

    /**
     * Serves the overflow popup built in openPopup. It repeats the drawer's settings, help, about
     * and social-link actions, and returns false for unknown items so they fall through.
     */
    PopupMenu.OnMenuItemClickListener popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_setting:
                    startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                    return true;
                case R.id.action_help:
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    return true;
                case R.id.action_about:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/app.php"));
                    startActivity(intent);
                    return true;
                case R.id.action_facebook:
                    openFacebookPage();
                    return true;
                case R.id.action_google:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.GOOGLE_PLUS_PAGE));
                    startActivity(intent);
                    return true;
                default:
            }
            return false;
        }
    };

    /**
     * startsWith is case-sensitive. With manufacturer "acme" and model "acme x1" the result is
     * "Acme X1". With model "x1" it is "Acme x1", because only the manufacturer part goes through
     * capitalizeWords.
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
     * Uppercases the first letter after the start or after any whitespace, and leaves every other
     * character unchanged. "3rd x" becomes "3Rd X", because the digit does not clear
     * capitalizeNext. Null or empty input is returned as it is.
     */
    private static String capitalizeWords(String s){
        if(TextUtils.isEmpty(s)){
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
     * Runs after remainPercent is set in onCreate, so the header shows the computed value, for
     * example "25.0%", since a float is concatenated.
     */
    private void setupNavigation() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer is closed before the target screen starts. Items that are not
                // checkable keep their check state, and every item returns true, so it counts as
                // handled.
                if (menuItem.isCheckable()) {
                    menuItem.setChecked(true);
                }
                drawerLayout.closeDrawers();
                switch (menuItem.getItemId()) {
                    case R.id.allApps:
                        startActivity(new Intent(EstarMainActivity.this, LocalTabsActivity.class));
                        break;
                    case R.id.energyStore:
                        FlurryAgent.logEvent("energy_store");
                        startActivity(new Intent(EstarMainActivity.this, MarketActivity.class));
                        break;
                    case R.id.action_setting:
                        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                        break;
                    case R.id.action_help:
                        startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                        break;
                    case R.id.action_about:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/app.php"));
                        startActivity(intent);
                        break;
                    case R.id.action_facebook:
                        openFacebookPage();
                        break;
                    case R.id.action_google:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.GOOGLE_PLUS_PAGE));
                        startActivity(intent);
                        break;
                    default:
                }
                return true;
            }
        });
        TextView deviceName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.deviceName);
        deviceName.setText(getDeviceName());

        TextView remainPercentTextView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.remainPercentTextView);
        remainPercentTextView.setText(remainPercent+"%");

    }
    /**
     * getPackageInfo throws when the package is not installed, and the catch then picks
     * facebookPageUrl. Success picks facebookProfileUrl instead. Either way one VIEW intent is
     * started.
     */
    final void openFacebookPage() {
        Intent intent;
        try {
            // Open the page in the Facebook app when it is installed, otherwise in the browser
            PackageManager pm = getPackageManager();
            pm.getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.facebookProfileUrl));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.facebookPageUrl));
        }
        startActivity(intent);
    }

    private void setupRecyclerView() {
        // Four columns; the span lookup set in onResults lets header rows take all four.
        gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_menu_white_24dp));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The four scheme colours cycle in the refresh spinner, which onResults turns off once results
     * arrive.
     */
    private void setupRefresh() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshContainer);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccentLight),
                ContextCompat.getColor(this, R.color.colorAccent));
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void onUsageStarted(final AppInfo appInfo) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("package", appInfo.getPackageName());
        FlurryAgent.logEvent("warning_app_stop", map);
        PackageInfo info = null;

        try {
            info = context.getPackageManager().getPackageInfo(appInfo.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            Toast.makeText(context, context.getString(R.string.app_already_uninstall), Toast.LENGTH_SHORT).show();
            // The same class-level lock is taken in startServices, so this process never opens two
            // EnergyDatabase instances through these paths at the same time. The app's rows are
            // removed because it no longer exists.
            synchronized (EnergyDatabase.class) {
                EnergyDatabase energyDatabase = new EnergyDatabase(context);
                energyDatabase.deleteApp(appInfo.getPackageName());
                energyDatabase.close();
            }
        } else {
            // Opens the system app-details page for the package so the user can force-stop it; the
            // toast tells them which button to press.
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + appInfo.getPackageName())));
            Toast.makeText(context, context.getString(R.string.click_on_force_stop_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResults(ArrayList unusedPackageNames, ArrayList recentPackageNames) {
        Log.d("EstarMainActivity", "RECEIVED unused market apps, size = "+unusedPackageNames.size());
        Log.d("EstarMainActivity", "RECEIVED recent market apps, size = "+recentPackageNames.size());
        appAdapter = new HomeAdapter(unusedPackageNames, recentPackageNames, application, this, null);
        recyclerView.setAdapter(appAdapter);
        // Fallback for when results arrive before setupRecyclerView has created the manager.
        if (gridLayoutManager == null) {
            gridLayoutManager = new GridLayoutManager(this, 4);
        }
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 4 columns, a header position returns 4 and fills a whole row, while an app
                // cell returns 1. A header at position 0 followed by six apps gives one header row
                // and two rows of 4 and 2 cells.
                return appAdapter.isHeaderPosition(position) ? 4 : 1;
            }
        });

        refreshLayout.setRefreshing(false);
    }

    void startServices() {
        // Once local_apps holds any row, with-history is set to true and never cleared here, so
        // later calls skip the database open.
        if (!preferences.getBoolean("with-history", false)) {
            synchronized (EnergyDatabase.class) {
                EnergyDatabase energyDatabase = new EnergyDatabase(this.getApplicationContext());
                if (energyDatabase.countRows("local_apps") > 0) {
                    preferences.edit().putBoolean("with-history", true).commit();
                }
                energyDatabase.close();
            }
        }
        // Flag 0 binds without BIND_AUTO_CREATE, so binding alone does not create the service. It
        // attaches only once startService runs or the service already exists.
        getApplicationContext().bindService(serviceIntent, serviceConnection, 0);
                serviceBound = true;

        // Defaults are written only on the first run. commit is synchronous, so the start-service
        // check below already sees true.
        if (preferences.getBoolean("first-run", true)) {
            preferences.edit()
                    .putBoolean("first-run", false)
                    .putBoolean("auto-start-permission", true)
                    .putBoolean("upload-permission", true)
                    .putBoolean("_3g-upload-permission", true)
                    .putBoolean("start-service", true)
                    .putBoolean("show-local-sample", true)
                    .putBoolean("show-notification", true)
                    .putBoolean("default-just-once", false)
                    .putBoolean("default-always", false)
                    .commit();
        }

        if (preferences.getBoolean("start-service", true)) {
            // The service start is delayed 5000 ms on the main thread. If start-service becomes
            // false in the meantime, the posted runnable still runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService(serviceIntent);
                }
            }, 5000);
        }
    }

    @Override
    public void onUsageEnded(AppInfo appInfo) {
        Intent intent = new Intent(this, LocalDetailActivity.class);

        // energies[1] and energies[3] go out as the foreground and background values. The "extra"
        // key names the same lastcharge_energy key used for requestAppInfo.
        long[] energies = appInfo.getEnergies();
        intent.putExtra("pkg-name", appInfo.getPackageName());
        intent.putExtra("app-name", appInfo.getAppName());
        intent.putExtra("fg-energy", energies[1]);
        intent.putExtra("bg-energy", energies[3]);
        intent.putExtra("nor-energy", appInfo.getNormalizedEnergy());
        intent.putExtra("extra", "lastcharge_energy");
        intent.putExtra("cdf", appInfo.getCdf(-1));
        intent.putExtra("user-count", appInfo.getUserCount());
        intent.putExtra("battery-save", appInfo.getBatterySaving());
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // The guide shows until guidepage-version is stored as 1. It is marked right after
        // launching, so it appears once even if the user backs out.
        if (preferences.getInt("guidepage-version", -1) != 1) {
            Intent intent = new Intent(this, GuidePageActivity.class);
            startActivity(intent);
            preferences.edit().putInt("guidepage-version", 1).commit();
        }

        int[] levelAndHealth = BatteryUtils.getBatteryLevelAndHealth(this, preferences);
        int level = levelAndHealth[0];
        int health = levelAndHealth[1];

        // Computes energy for the current level. The same call with level 100 gives the
        // full-battery reference used for remainPercent below.
        int energy = BatteryUtils.computeEnergy(preferences, level, -1, -1.0);
        // Skips the running-package read and the recordSavedRatio call if either onCreate or
        // onResume already did it in the last 10000 ms.
        if (System.currentTimeMillis() - lastRefreshTime > 10000L) {
            ArrayList<String> runningPackages = SystemReader.getRunningPackageNames(this);
            BatteryUtils.recordSavedRatio(preferences, "", energy, 0, runningPackages, this);
            lastRefreshTime = System.currentTimeMillis();
        }

        int predictTime = BatteryUtils.getSavedEnergy(preferences, energy, this, -1.0);
        int full_energy = BatteryUtils.computeEnergy(preferences, 100, -1, -1.0);
        int full_predict_time = BatteryUtils.getSavedEnergy(preferences, full_energy, this, -1.0);
        // Ratio of predicted time now to predicted time at full charge. For example, 3600 and
        // 14400 give 25.0. A full_predict_time of 0 yields Infinity or NaN, since this is float
        // division.
        remainPercent = (float)predictTime/(float)full_predict_time*100;


        if (application == null) {
            application = (EstarApplication) getApplication();
        }
        // Image fetcher setup must come before the views and adapters that could use it.
        application.initImageFetcher(300, getSupportFragmentManager());

        layoutResId = R.layout.activity_main;
        setContentView(layoutResId);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewOpenApps);
        batteryGauge = (CustomGauge) findViewById(R.id.batteryGauge);
        remainTimeView = (TextView) findViewById(R.id.remainTimeTextView);
        foregroundTimeView = (TextView) findViewById(R.id.totalForeground);
        backgroundTimeView = (TextView) findViewById(R.id.totalBackground);

        setupToolbar();
        setupRefresh();
        scanner = new Scanner(this, this);
        setupRecyclerView();
        setupNavigation();

        // The initial text uses formatClockSpaced. Later updates through gaugeHandler use
        // formatTimeShort.
        remainTimeView.setText(BatteryUtils.formatClockSpaced(predictTime));

        serviceIntent = new Intent(this, EstarService.class);
        // Binds here, and starts the service later if enabled, before asking the application for
        // totals.
        startServices();
        if (application == null) {
            application = (EstarApplication) getApplication();
        }
        application.requestAppInfo(foregroundHandler, pollMode, Integer.MAX_VALUE, true, primaryEnergyKey, secondaryEnergyKey, 0, Integer.MAX_VALUE);
    }

    @Override
    public void onDestroy() {
        Logger.log("EstarMainActivity", "onDestroy");
        super.onDestroy();
        // Dismisses any visible dialog and detaches this activity from the scanner and the
        // preference listener, then clears the application's cached state.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (scanner != null) {
            scanner.unregister(this);
        }
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        ((EstarApplication) getApplication()).clearAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar's up indicator was replaced with a menu icon in setupToolbar, so home
            // opens the drawer instead of navigating up.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                result =  true;
                break;
            default:
                result =  super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        Logger.log("EstarMainActivity", "onPause");
        super.onPause();
        // serviceBound stays true after this, and onResume calls startServices, which binds again.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public void onRefresh() {
        scanner.scan(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("EstarMainActivity", "onResume");

        // Marks the first drawer entry as the current screen every time this activity returns to
        // the front.
        navigationView.getMenu().getItem(0).setChecked(true);

        int level = BatteryUtils.getBatteryLevel(this, preferences);
        int energy = BatteryUtils.computeEnergy(preferences, level, -1, -1.0);
        if (System.currentTimeMillis() - lastRefreshTime > 10000L) {
            ArrayList<String> runningPackages = SystemReader.getRunningPackageNames(this);
            BatteryUtils.recordSavedRatio(preferences, "", energy, 0, runningPackages, this);
            lastRefreshTime = System.currentTimeMillis();
        }
        startServices();
        // Resumes the scanner after services are rebound.
        scanner.resume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Turning start-service on starts the service; turning it off stops it and tells the user.
        if (key.equals("start-service")) {
            boolean visible = preferences.getBoolean(key, true);
            if (visible) {
                startService(serviceIntent);
            } else {
                stopService(serviceIntent);
                Toast.makeText(this, getString(R.string.stop_service_toast), Toast.LENGTH_SHORT).show();
            }
        } else if (key.equals("show-notification")) {
            // When notifications are turned on, both default choices are reset and a
            // refresh-warning broadcast with extra 1 is sent. In both cases the saved pre-warning
            // app list is cleared.
            if (preferences.getBoolean(key, false)) {
                this.preferences.edit().putBoolean("default-always", false).putBoolean("default-just-once", false).commit();
                Intent intent = new Intent("refresh-warning");
                intent.putExtra("extra", 1);
                sendBroadcast(intent);
            }
            this.preferences.edit().putString("pre-warning-apps", "").commit();
        }
    }

    /**
     * A successful connection stores start-service as true. On disconnect it unbinds and then
     * binds again with the same intent and flags.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.log("EstarMainActivity", "onServiceConnected");
            preferences.edit().putBoolean("start-service", true).commit();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.log("EstarMainActivity", "onServiceDisconnected");
            getApplicationContext().unbindService(serviceConnection);
            getApplicationContext().bindService(serviceIntent, serviceConnection, 0);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session opened in onCreate.
        FlurryAgent.onEndSession(this);
    }

    public void openPopup(MenuItem item) {
        // A new popup is built on every call, anchored to the overflow view and routed to
        // popupMenuListener.
        overflowMenu = new PopupMenu(this, findViewById(R.id.menu_overflow));
        overflowMenu.setOnMenuItemClickListener(popupMenuListener);
        overflowMenu.inflate(R.menu.main_overflow_with_google_facebook);
        overflowMenu.show();
    }
}

/*
 * Shows one app's energy profile: a header from the launching intent's extras, stacked foreground
 * and background power charts built from per-segment rows in EnergyDatabase, per-component
 * percentage rows, a row of substitute apps, and a button that opens the system settings page for
 * the app. onCreate reads the extras into an AppInfo model, loads every segment for the package
 * into samples, and draws the charts for the caller's time range. Choosing a range from a popup
 * menu goes through applyTimeRange, which redraws the charts and refreshes fgEnergy/bgEnergy; the
 * menu handler then copies those totals into the model and redraws the header. Substitute apps
 * arrive asynchronously through loadHandler after requestAppData starts the request.
 */
package com.brisatix.estar.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.adapters.MarketAppsAdapter;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.image.ImageLoader;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LocalDetailActivity extends AppCompatActivity {

    /**
     * Package of the profiled app, taken from the "pkg-name" extra; it keys the database query,
     * the substitute search, the running-package check and the analytics event.
     */
    String packageName = "";
    String appName = "";
    Menu optionsMenu = null;
    /**
     * Current range key; onCreate replaces it with the "extra" intent value, and the popup menu's
     * range items overwrite it so that Refresh redraws the same range.
     */
    String timeRangeKey = "lastcharge_energy";
    AppInfo appModel;
    Context context;

    private RecyclerView mRecyclerView;

    private MarketAppsAdapter mAdapter;
    private Toolbar toolbar;
    XYMultipleSeriesRenderer fgRenderer; // This is the renderers of the foreground chart (graphical representation)
    XYMultipleSeriesRenderer bgRenderer; // This is the renderers of the background chart
    XYMultipleSeriesDataset fgDataset; // This is the data set (actual data) of the foreground chart
    XYMultipleSeriesDataset bgDataset; // This is the data set (actual data) of the background chart

    LinearLayout powerDrawLayout;
    LinearLayout bgPowerLayout;
    LinearLayout fgLayout;
    LinearLayout bgLayout;

    TextView cpuFgText;
    TextView networkFgText;
    TextView screenFgText;
    TextView gpsFgText;
    TextView gpuFgText;
    TextView cpuBgText;
    TextView networkBgText;
    TextView screenBgText;
    TextView gpsBgText;
    TextView gpuBgText;

    /**
     * Axis bounds and peak values for the two charts; drawPowerCharts recomputes all of them on
     * every call that has data, and nothing else writes them.
     */
    double fgAxisMax;
    double fgAxisMin;
    double fgPeak;
    double fgFloor;
    double bgAxisMax;
    double bgAxisMin;
    double bgPeak;
    double bgFloor;

    /**
     * Foreground and background energy totals for the last drawn range, reset to 0 at the start of
     * each drawPowerCharts call; the popup menu copies them into appModel after each range change.
     */
    long fgEnergy = 0;
    long bgEnergy = 0;
    int chartMarginA = 90;
    int chartMarginB = 90;

    /**
     * Default shared preferences, assigned in onCreate after loadSamples; applyTimeRange reads the
     * last-charge time from it, so it must be set before any range is applied.
     */
    SharedPreferences preferences;
    EstarApplication application;
    /**
     * Set by the stop button and cleared in onResume, so the saved-ratio bookkeeping runs once per
     * trip to the system settings page.
     */
    boolean refreshPending = false;

    /**
     * Raw list of TimeSegment rows filled by loadSamples; drawPowerCharts and applyTimeRange cast
     * each element back to TimeSegment.
     */
    ArrayList samples;
    /**
     * Reused Calendar instances: chartCalendar turns millisecond timestamps into Date chart
     * points, rangeStart holds the lower bound of the drawn range and nowCalendar holds the
     * current time.
     */
    Calendar chartCalendar;
    Calendar rangeStart;
    Calendar nowCalendar;

    /**
     * Substitute apps collected by findSubstituteApps, with the profiled package itself left out.
     */
    private ArrayList<AppInfo> substituteApps;
    /**
     * Package names running when onCreate ran; both the stop-row check and onResume compare
     * against this snapshot, so it is not refreshed later.
     */
    private ArrayList<String> runningPackages;
    private RelativeLayout stopLayout;
    private TextView usageTimeView;


    /**
     * Created in a field initializer on the thread that builds the activity, so its callback runs
     * on that thread's looper; it ignores the message content and rebuilds the substitute list
     * whenever the app-info request started in requestAppData reports back.
     */
    Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            findSubstituteApps();
            return true;
        }
    });

    /**
     * Shared by both popup menus; every handled item returns true and unknown ids return false so
     * that the event goes on to other handlers.
     */
    PopupMenu.OnMenuItemClickListener menuItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_setting:
                            startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                            return true;
                        case R.id.action_help:
                            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                            return true;
                        case R.id.action_about:
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/about.php"));
                            startActivity(browserIntent);
                            return true;
                        case R.id.action_upload:
                            // A local preferences lookup that shadows the field; the forced upload
                            // is broadcast only when "start-service" is true, and a missing key
                            // counts as true.
                            SharedPreferences preferences =
                                    PreferenceManager.getDefaultSharedPreferences(LocalDetailActivity.this);

                            if (preferences.getBoolean("start-service", true)) {
                                Intent myIntent = new Intent("force-upload");
                                sendBroadcast(myIntent);
                            }
                            return true;
                        // Redraws the range already in timeRangeKey without changing the icon, the
                        // key or appModel.
                        case R.id.action_refresh:
                            applyTimeRange(timeRangeKey);
                            return true;
                        // Each range item redraws first, so fgEnergy and bgEnergy hold the new
                        // range's totals before they go into appModel; normalized energy becomes
                        // their sum. When samples is empty, applyTimeRange returns early and both
                        // totals stay at their previous value, 0 if nothing was drawn.
                        case R.id.action_show_lastcharge:
                            applyTimeRange("lastcharge_energy");
                            if (optionsMenu != null)
                                optionsMenu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);
                            timeRangeKey = "lastcharge_energy";
                            appModel.setEnergies(0, fgEnergy, 0, bgEnergy);
                            appModel.setNormalizedEnergy(fgEnergy + bgEnergy);
                            updateHeaderViews();
                            return true;
                        case R.id.action_show_1hour:
                            applyTimeRange("_1hour_energy");
                            if (optionsMenu != null)
                                optionsMenu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
                            timeRangeKey = "_1hour_energy";
                            appModel.setEnergies(0, fgEnergy, 0, bgEnergy);
                            appModel.setNormalizedEnergy(fgEnergy + bgEnergy);
                            updateHeaderViews();

                            return true;
                        case R.id.action_show_1day:
                            applyTimeRange("_1days_energy");
                            if (optionsMenu != null)
                                optionsMenu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
                            timeRangeKey = "_1days_energy";
                            appModel.setEnergies(0, fgEnergy, 0, bgEnergy);
                            appModel.setNormalizedEnergy(fgEnergy + bgEnergy);
                            updateHeaderViews();

                            return true;
                        default:
                            return false;
                    }
                }
            };

    /**
     * Order matters here: appModel and application must exist before updateHeaderViews, the text
     * views must be found before drawPowerCharts writes to them, and preferences must be set
     * before the range branch reads the last-charge time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_detail);

        context = this;


        chartCalendar = Calendar.getInstance();
        rangeStart = Calendar.getInstance();
        nowCalendar = Calendar.getInstance();
        Intent callerIntent = getIntent();
        packageName = callerIntent.getStringExtra("pkg-name");
        appName = callerIntent.getStringExtra("app-name");
        // These locals shadow the fgEnergy and bgEnergy fields, so the intent values reach only
        // appModel and the fields stay 0 until drawPowerCharts runs.
        long fgEnergy = callerIntent.getLongExtra("fg-energy", 0);
        long bgEnergy = callerIntent.getLongExtra("bg-energy", 0);
        // Normalized energy defaults to 1, not 0, when the caller sends none.
        long norEnergy = callerIntent.getLongExtra("nor-energy", 1);
        long fgTime = callerIntent.getLongExtra("fg_time", 0);
        long bgTime = (long) callerIntent.getDoubleExtra("bg_time", 0);
        // The caller's range sets the field, so the charts, the menu icon and Refresh use it.
        timeRangeKey = callerIntent.getStringExtra("extra");
        double cdf = callerIntent.getDoubleExtra("cdf", -1);
        // Defaults to -1 when absent, and the stop row appears only for a positive value, so a
        // caller that omits this extra never shows the stop button.
        double batterySave = callerIntent.getDoubleExtra("battery-save", -1);
        String userCount = callerIntent.getStringExtra("user-count");
        TextView nameText = (TextView) findViewById(R.id.appEntryName);
        nameText.setText(appName);

        setupToolbar();

        // create AppInfo class with information from appentry
        appModel =
                new AppInfo(packageName, appName, "", "", "", -1, userCount, -1);

        // set app model values
        appModel.setAveEnergy(-1, cdf);
        // Only the second and fourth slots get values here; the same 0, fg, 0, bg pattern is used
        // by the popup menu's range handlers.
        appModel.setEnergies(0, fgEnergy, 0, bgEnergy);
        appModel.setNormalizedEnergy(norEnergy);
        appModel.setBatterySave(batterySave);
        // app model complete

        application = (EstarApplication) getApplication();

        // The first header draw runs before requestAppData sets up the image fetcher; if
        // getImageFetcher returns null at this point, the icon shows the loading drawable.
        updateHeaderViews();

        powerDrawLayout = (LinearLayout) findViewById(R.id.powerDrawLinearLayout);
        bgPowerLayout = (LinearLayout) findViewById(R.id.powerDrawLinearLayoutBg);
        fgLayout = (LinearLayout) findViewById(R.id.fgLinearLayout);
        bgLayout = (LinearLayout) findViewById(R.id.bgLinearLayout);

        cpuFgText = (TextView) findViewById(R.id.cpuFgTextView);
        networkFgText = (TextView) findViewById(R.id.networkFgTextView);
        screenFgText = (TextView) findViewById(R.id.screenFgTextView);
        gpsFgText = (TextView) findViewById(R.id.gpsFgTextView);
        gpuFgText = (TextView) findViewById(R.id.gpuFgTextView);
        cpuBgText = (TextView) findViewById(R.id.cpuBgTextView);
        networkBgText = (TextView) findViewById(R.id.networkBgTextView);
        screenBgText = (TextView) findViewById(R.id.screenBgTextView);
        gpsBgText = (TextView) findViewById(R.id.gpsBgTextView);
        gpuBgText = (TextView) findViewById(R.id.gpuBgTextView);
        TextView fgTimeText = (TextView) findViewById(R.id.fgTimeTextView);
        TextView bgTimeText = (TextView) findViewById(R.id.bgTimeTextView);
        stopLayout = (RelativeLayout)  findViewById(R.id.stopLayout);

        // The RecyclerView has to be found and given its horizontal layout manager before the
        // request whose reply leads to showSubstituteApps.
        initSubstituteView();
        requestAppData();



        fgTimeText.setText(BatteryUtils.formatClock((int) fgTime));
        bgTimeText.setText(BatteryUtils.formatClock((int) bgTime));

        // Loaded once per onCreate; later range changes only filter this list by time and never
        // query the database again.
        samples = new ArrayList<TimeSegment>();
        loadSamples(packageName);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        substituteApps = new ArrayList<AppInfo>();

        // With data present, the start of the range is chosen from the key and the charts run from
        // there to now; with no data, every component row and both chart sections are hidden and a
        // toast explains why.
        if (!samples.isEmpty()) {
            Date dateNow = new Date();
            nowCalendar.setTime(dateNow);
            // The day and hour offsets are computed in int arithmetic and stay inside int range: 7
            // days is 604,800,000 ms and the hour key subtracts 8,400,000 ms, which is 2 hours 20
            // minutes.
            long nowLong = nowCalendar.getTimeInMillis();

            // On first display a missing key means "since last charge", read from
            // "last-charge-time-direct" as applyTimeRange does.
            if (timeRangeKey == null)
                rangeStart.setTimeInMillis(preferences.getLong("last-charge-time-direct", 0));
            else if (timeRangeKey.equals("lastcharge_energy"))
                rangeStart.setTimeInMillis(preferences.getLong("last-charge-time-direct", 0));
            else if (timeRangeKey.equals("_7days_energy"))
                rangeStart.setTimeInMillis(nowLong - 7 * 24 * 3600 * 1000);
            else if (timeRangeKey.equals("_1days_energy"))
                rangeStart.setTimeInMillis(nowLong - 24 * 3600 * 1000);
            else if (timeRangeKey.equals("_1hour_energy"))
                rangeStart.setTimeInMillis(nowLong - 2 * 3600 * 1000 - 20 * 60 * 1000);


            // Fills both charts and the percentage rows, and sets fgEnergy and bgEnergy for the
            // chosen range.
            drawPowerCharts(rangeStart.getTimeInMillis(), nowLong);
        } else {
            // Without samples drawPowerCharts is never called, so the views are hidden directly
            // here instead of by its visibility rules.
            cpuFgText.setVisibility(View.GONE);
            cpuBgText.setVisibility(View.GONE);
            findViewById(R.id.cpuTitleTextView).setVisibility(View.GONE);
            networkFgText.setVisibility(View.GONE);
            networkBgText.setVisibility(View.GONE);
            findViewById(R.id.networkTitleTextView).setVisibility(View.GONE);
            screenFgText.setVisibility(View.GONE);
            screenBgText.setVisibility(View.GONE);
            findViewById(R.id.screenTitleTextView).setVisibility(View.GONE);
            gpsFgText.setVisibility(View.GONE);
            gpsBgText.setVisibility(View.GONE);
            findViewById(R.id.gpsTitleTextView).setVisibility(View.GONE);
            gpuFgText.setVisibility(View.GONE);
            gpuBgText.setVisibility(View.GONE);
            findViewById(R.id.gpuTitleTextView).setVisibility(View.GONE);
            fgLayout.setVisibility(View.GONE);
            bgLayout.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.no_power_data_init_error), Toast.LENGTH_SHORT).show();
        }
        // Tapping either removes the stored rows of an app that is no longer installed, or opens
        // the app's system details page and asks the user to force stop it there.
        Button stopButton = (Button) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before either branch so that onResume, which runs when the user
                        // comes back from settings, knows the button was used.
                        refreshPending = true;
                        logFlurryEvent(packageName,"_stop");

                        PackageInfo info = null;
                        try {
                            // getPackageInfo throws NameNotFoundException for a package that is
                            // not installed; the catch leaves info null, which selects the
                            // uninstall branch below.
                            info = context.getPackageManager().getPackageInfo(appModel.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // For an uninstalled package the rows are deleted under the same
                        // EnergyDatabase.class lock that loadSamples takes, so a delete and a load
                        // never run at the same time.
                        if (info == null) {
                            Toast usageErrorToast = Toast.makeText(context, context.getString(R.string.app_already_uninstall), Toast.LENGTH_SHORT);
                            usageErrorToast.show();
                            synchronized (EnergyDatabase.class) {
                                EnergyDatabase database = new EnergyDatabase(context);
                                database.deleteApp(appModel.getPackageName());
                                database.close();
                            }
                        } else {
                            // The "package:" URI tells the platform settings screen which app's
                            // details page to open.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + appModel.getPackageName()));
                            context.startActivity(intent);
                            Toast usageErrorToast = Toast.makeText(context, context.getString(R.string.click_on_force_stop_text), Toast.LENGTH_SHORT);
                            usageErrorToast.show();
                        }
                    };
                });

        // this gives me a list of running package names
        runningPackages = SystemReader.getRunningPackageNames(this);
        // Hidden first, then shown only if the profiled package appears in the running list and
        // batterySave is positive; duplicates in the list just set VISIBLE again.
        stopLayout.setVisibility(View.GONE);
        for (String pkg: runningPackages) {
            if (packageName.equals(pkg) && batterySave > 0) {
                stopLayout.setVisibility(View.VISIBLE);
            }
        }
    } // OnCreate END

    /**
     * The menu is kept in optionsMenu so that the popup range handlers can swap the time icon
     * later; a key with no branch here keeps the icon from the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.local_detail_menu_bar, menu);
        // Uses the field: the caller's range, then the one picked in the popup menu.
        if (timeRangeKey.equals("local_apps")) {
            menu.findItem(R.id.menu_show_time).setIcon(R.drawable.all);
        } else if (timeRangeKey.equals("lastcharge_energy")) {
            menu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);
        } else if (timeRangeKey.equals("_1days_energy")) {
            menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
        } else if (timeRangeKey.equals("_1hour_energy")) {
            menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
        } else if (timeRangeKey.equals("_7days_energy")) {
            menu.findItem(R.id.menu_show_time).setIcon(R.drawable._7d);
        }
        // Returning the superclass result keeps the default handling of whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs on every resume, but does work only after the stop button set refreshPending.
     */
    @Override
    public void onResume() {
        // compute the app's energy savings
        super.onResume();
        // process energy savings only when the app specific magic button is pressed
        // and then the user comes back to estar
        if (refreshPending) {
            // Cleared before the check so that a later resume does not record the saving again,
            // even when the package is no longer in the list.
            refreshPending = false;
            // go over app in run state
            for (String pkg: runningPackages) {
                // Matches against the list captured in onCreate, so whether the app still runs now
                // is not checked; the first match records the saved ratio with the model's usage
                // time and an empty list, then returns.
                if (packageName.equals(pkg)) {
                    // we are finally back in the estar app after stopping the app
                    // now compute the battery percent savings ...
                    BatteryUtils.recordSavedRatio(preferences, packageName, -1, (int) appModel.getUsageTime(),
                            new ArrayList<String>(), (Context) this);
                    return;
                }
            } // end for

        }
    }

    /**
     * Rebuilds both charts for segments that overlap [rangeLowerBound, rangeUpperBound]. Each
     * segment becomes a rectangular pulse: a zero at its begin, its power level at begin+1 and at
     * end, and a zero at end+1. The five component series are cumulative, so each one's height is
     * the sum of that component and all those before it, in cpu, network, screen, gps, gpu order.
     * The same pass adds up per-component energy for the percentage rows and the fgEnergy/bgEnergy
     * totals.
     */
    private void drawPowerCharts(long rangeLowerBound, long rangeUpperBound) {
        // Old chart views are removed first so that a redraw replaces the charts instead of
        // stacking a new one under the old.
        powerDrawLayout.removeAllViews();
        bgPowerLayout.removeAllViews();

        // Resetting here means a range with no matching segments leaves both totals at 0.
        bgEnergy = 0;
        fgEnergy = 0;

        TimeSeries cpuFgSeries = new TimeSeries(getResources().getString(R.string.cpu_text));
        TimeSeries networkFgSeries = new TimeSeries(getResources().getString(R.string.network_text));
        TimeSeries screenFgSeries = new TimeSeries(getResources().getString(R.string.screen_text));
        TimeSeries gpsFgSeries = new TimeSeries(getResources().getString(R.string.gps_text));
        TimeSeries gpuFgSeries = new TimeSeries(getResources().getString(R.string.gpu_text));

        TimeSeries cpuBgSeries = new TimeSeries(getResources().getString(R.string.cpu_text));
        TimeSeries networkBgSeries = new TimeSeries(getResources().getString(R.string.network_text));
        TimeSeries screenBgSeries = new TimeSeries(getResources().getString(R.string.screen_text));
        TimeSeries gpsBgSeries = new TimeSeries(getResources().getString(R.string.gps_text));
        TimeSeries gpuBgSeries = new TimeSeries(getResources().getString(R.string.gpu_text));

        // End time of the previous segment placed on each chart; -1 means none yet, so the first
        // segment always gets its leading zero point.
        long lastFgTimestamp = -1;
        long lastBgTimestamp = -1;
        boolean hasFg = false;
        boolean hasBg = false;

        double fgEngCpu = 0;
        double fgEngNetwork = 0;
        double fgEngScreen = 0;
        double fgEngGPS = 0;
        double fgEngGPU = 0;
        double bgEngCpu = 0;
        double bgEngNetwork = 0;
        double bgEngScreen = 0;
        double bgEngGPS = 0;
        double bgEngGPU = 0;
        // Sum of all five components over every segment in range, foreground and background
        // together; each percentage row divides by it, so the ten figures together make up 100% up
        // to rounding.
        double totalEng = 0;

        for (Object object : samples) {
            TimeSegment sample = (TimeSegment) object;
            long timeStampBegin = sample.beginTime;
            long timeStampEnd = sample.endTime;
            // A segment that ended before the range is skipped; the break stops at the first
            // segment starting after the range, which assumes samples are in ascending begin-time
            // order.
            if (timeStampEnd < rangeLowerBound)
                continue;
            if (timeStampBegin > rangeUpperBound)
                break;
            int duration = sample.duration;
            int level = sample.state;
            float cpu = sample.cpu;
            float network = sample.network;
            float screen = sample.screen;
            float gps = sample.gps;
            float gpu = sample.gpu;

            // Added before the all-zero check, though a segment with all five components at zero
            // adds nothing anyway.
            totalEng += (cpu + network + screen + gps + gpu);

            // Such a segment draws no pulse and does not update lastFgTimestamp or
            // lastBgTimestamp, so the next segment gets its own leading zero.
            if (cpu == 0 && network == 0 && screen == 0 && gps == 0 && gpu == 0) {
                continue; // if all 0 no point plotting
            }

            // Four instants per segment, one millisecond apart at each edge, give the
            // near-vertical sides of the pulse: begin, begin+1, end and end+1.
            chartCalendar.setTimeInMillis(timeStampBegin);
            Date beginTimeStampBegin = chartCalendar.getTime();
            chartCalendar.setTimeInMillis(timeStampBegin + 1);
            Date beginTimeStampEnd = chartCalendar.getTime();

            chartCalendar.setTimeInMillis(timeStampEnd);
            Date endTimeStampBegin = chartCalendar.getTime();

            chartCalendar.setTimeInMillis(timeStampEnd + 1);
            Date endTimeStampEnd = chartCalendar.getTime();

            // A sample whose detail.fg flag is 1 is drawn on the foreground chart; the others go to
            // the background chart.
            if (level == 1) {
                hasFg = true;
                fgEngCpu += cpu;
                fgEngNetwork += network;
                fgEngScreen += screen;
                fgEngGPS += gps;
                fgEngGPU += gpu;

                double engCpu = cpu;
                // When the previous foreground segment ended exactly at this begin, its end+1
                // point already shares this segment's begin+1 timestamp, so the leading zero is
                // left out and the plot does not drop to zero at the joint.
                if (lastFgTimestamp != timeStampBegin)
                    cpuFgSeries.add(beginTimeStampBegin, 0);

                // Height is energy times 1000 over duration; for cpu 2.0 and network 1.0 over a
                // duration of 60, the cpu series sits at about 33.3 and the network series at
                // 3.0*1000/60 = 50.
                cpuFgSeries.add(beginTimeStampEnd, engCpu * 1000 / duration);
                cpuFgSeries.add(endTimeStampBegin, engCpu * 1000 / duration);
                cpuFgSeries.add(endTimeStampEnd, 0);

                // Each series adds its component to the previous series' value, so the gpu series
                // ends up with the segment's total across all five components.
                double engNetwork = engCpu + network;
                if (lastFgTimestamp != timeStampBegin)
                    networkFgSeries.add(beginTimeStampBegin, 0);

                networkFgSeries.add(beginTimeStampEnd, engNetwork * 1000 / duration);
                networkFgSeries.add(endTimeStampBegin, engNetwork * 1000 / duration);
                networkFgSeries.add(endTimeStampEnd, 0);

                double engScreen = engNetwork + screen;
                if (lastFgTimestamp != timeStampBegin)
                    screenFgSeries.add(beginTimeStampBegin, 0);

                screenFgSeries.add(beginTimeStampEnd, engScreen * 1000 / duration);
                screenFgSeries.add(endTimeStampBegin, engScreen * 1000 / duration);
                screenFgSeries.add(endTimeStampEnd, 0);

                double engGps = engScreen + gps;
                if (lastFgTimestamp != timeStampBegin)
                    gpsFgSeries.add(beginTimeStampBegin, 0);

                gpsFgSeries.add(beginTimeStampEnd, engGps * 1000 / duration);
                gpsFgSeries.add(endTimeStampBegin, engGps * 1000 / duration);
                gpsFgSeries.add(endTimeStampEnd, 0);

                double engGpu = engGps + gpu;
                if (lastFgTimestamp != timeStampBegin)
                    gpuFgSeries.add(beginTimeStampBegin, 0);

                gpuFgSeries.add(beginTimeStampEnd, engGpu * 1000 / duration);
                gpuFgSeries.add(endTimeStampBegin, engGpu * 1000 / duration);
                gpuFgSeries.add(endTimeStampEnd, 0);

                // Storing the end, not the begin, is what lets the next segment find out that it
                // starts right where this one ended.
                lastFgTimestamp = timeStampEnd;
            } else {
                hasBg = true;
                bgEngCpu += cpu;
                bgEngNetwork += network;
                bgEngScreen += screen;
                bgEngGPS += gps;
                bgEngGPU += gpu;

                double engCpu = cpu;
                if (lastBgTimestamp != timeStampBegin)
                    cpuBgSeries.add(beginTimeStampBegin, 0);

                cpuBgSeries.add(beginTimeStampEnd, engCpu * 1000 / duration);
                cpuBgSeries.add(endTimeStampBegin, engCpu * 1000 / duration);
                cpuBgSeries.add(endTimeStampEnd, 0);

                double engNetwork = engCpu + network;
                if (lastBgTimestamp != timeStampBegin)
                    networkBgSeries.add(beginTimeStampBegin, 0);

                networkBgSeries.add(beginTimeStampEnd, engNetwork * 1000 / duration);
                networkBgSeries.add(endTimeStampBegin, engNetwork * 1000 / duration);
                networkBgSeries.add(endTimeStampEnd, 0);

                double engScreen = engNetwork + screen;

                if (lastBgTimestamp != timeStampBegin)
                    screenBgSeries.add(beginTimeStampBegin, 0);

                screenBgSeries.add(beginTimeStampEnd, engScreen * 1000 / duration);
                screenBgSeries.add(endTimeStampBegin, engScreen * 1000 / duration);
                screenBgSeries.add(endTimeStampEnd, 0);

                double engGps = engScreen + gps;
                if (lastBgTimestamp != timeStampBegin)
                    gpsBgSeries.add(beginTimeStampBegin, 0);

                gpsBgSeries.add(beginTimeStampEnd, engGps * 1000 / duration);
                gpsBgSeries.add(endTimeStampBegin, engGps * 1000 / duration);
                gpsBgSeries.add(endTimeStampEnd, 0);

                double engGpu = engGps + gpu;
                if (lastBgTimestamp != timeStampBegin)
                    gpuBgSeries.add(beginTimeStampBegin, 0);

                gpuBgSeries.add(beginTimeStampEnd, engGpu * 1000 / duration);
                gpuBgSeries.add(endTimeStampBegin, engGpu * 1000 / duration);
                gpuBgSeries.add(endTimeStampEnd, 0);

                lastBgTimestamp = timeStampEnd;
            }
        }

        // The cast applies to the summed double before the long division by 10; for example, a sum
        // of 57.9 becomes 57 and then 5.
        fgEnergy = (long) (fgEngCpu + fgEngNetwork + fgEngScreen + fgEngGPS + fgEngGPU) / 10;
        bgEnergy = (long) (bgEngCpu + bgEngNetwork + bgEngScreen + bgEngGPS + bgEngGPU) / 10;

        // A component row is hidden only when both its foreground and background sums are zero;
        // otherwise both figures are shown, even if one of them is 0.00%.
        if (fgEngCpu == 0 && bgEngCpu == 0) {
            cpuFgText.setVisibility(View.GONE);
            cpuBgText.setVisibility(View.GONE);
            findViewById(R.id.cpuTitleTextView).setVisibility(View.GONE);
        } else {
            // Two decimals by scaling: fgEngCpu 3 with totalEng 8 gives 3*10000/8 = 3750, rounded
            // to 3750, then divided by 100.0 = 37.5, shown as "37.50%".
            cpuFgText.setText(String.format("%.2f%%", Math.round(fgEngCpu * 10000 / totalEng) / 100.0));
            cpuBgText.setText(String.format("%.2f%%", Math.round(bgEngCpu * 10000 / totalEng) / 100.0));
            cpuFgText.setVisibility(View.VISIBLE);
            cpuBgText.setVisibility(View.VISIBLE);
            findViewById(R.id.cpuTitleTextView).setVisibility(View.VISIBLE);
        }

        if (fgEngNetwork == 0 && bgEngNetwork == 0) {
            networkFgText.setVisibility(View.GONE);
            networkBgText.setVisibility(View.GONE);
            findViewById(R.id.networkTitleTextView).setVisibility(View.GONE);
        } else {
            networkFgText.setText(String.format("%.2f%%", Math.round(fgEngNetwork * 10000 / totalEng) / 100.0));
            networkBgText.setText(String.format("%.2f%%", Math.round(bgEngNetwork * 10000 / totalEng) / 100.0));
            networkFgText.setVisibility(View.VISIBLE);
            networkBgText.setVisibility(View.VISIBLE);
            findViewById(R.id.networkTitleTextView).setVisibility(View.VISIBLE);
        }

        if (fgEngScreen == 0 && bgEngScreen == 0) {
            screenFgText.setVisibility(View.GONE);
            screenBgText.setVisibility(View.GONE);
            findViewById(R.id.screenTitleTextView).setVisibility(View.GONE);
        } else {
            screenFgText.setText(String.format("%.2f%%", Math.round(fgEngScreen * 10000 / totalEng) / 100.0));
            screenBgText.setText(String.format("%.2f%%", Math.round(bgEngScreen * 10000 / totalEng) / 100.0));
            screenFgText.setVisibility(View.VISIBLE);
            screenBgText.setVisibility(View.VISIBLE);
            findViewById(R.id.screenTitleTextView).setVisibility(View.VISIBLE);
        }

        if (fgEngGPS == 0 && bgEngGPS == 0) {
            gpsFgText.setVisibility(View.GONE);
            gpsBgText.setVisibility(View.GONE);
            findViewById(R.id.gpsTitleTextView).setVisibility(View.GONE);
        } else {
            gpsFgText.setText(String.format("%.2f%%", Math.round(fgEngGPS * 10000 / totalEng) / 100.0));
            gpsBgText.setText(String.format("%.2f%%", Math.round(bgEngGPS * 10000 / totalEng) / 100.0));
            gpsFgText.setVisibility(View.VISIBLE);
            gpsBgText.setVisibility(View.VISIBLE);
            findViewById(R.id.gpsTitleTextView).setVisibility(View.VISIBLE);
        }

        if (fgEngGPU == 0 && bgEngGPU == 0) {
            gpuFgText.setVisibility(View.GONE);
            gpuBgText.setVisibility(View.GONE);
            findViewById(R.id.gpuTitleTextView).setVisibility(View.GONE);
        } else {
            gpuFgText.setText(String.format("%.2f%%", Math.round(fgEngGPU * 10000 / totalEng) / 100.0));
            gpuBgText.setText(String.format("%.2f%%", Math.round(bgEngGPU * 10000 / totalEng) / 100.0));
            gpuFgText.setVisibility(View.VISIBLE);
            gpuBgText.setVisibility(View.VISIBLE);
            findViewById(R.id.gpuTitleTextView).setVisibility(View.VISIBLE);
        }

        // Each chart section is shown only if at least one non-zero segment of that kind fell in
        // the range.
        if (!hasFg)
            fgLayout.setVisibility(View.GONE);
        else
            fgLayout.setVisibility(View.VISIBLE);

        if (!hasBg)
            bgLayout.setVisibility(View.GONE);
        else
            bgLayout.setVisibility(View.VISIBLE);

        // With neither kind present the charts are not rebuilt, and since their views were removed
        // at the start, both chart areas stay empty.
        if (!hasFg && !hasBg)
            Toast.makeText(LocalDetailActivity.this, getResources().getString(R.string.no_power_data_error), Toast.LENGTH_SHORT).show();
        else {
            fgDataset = new XYMultipleSeriesDataset();
            bgDataset = new XYMultipleSeriesDataset();

            // Each chart's peak is the largest g() value among its five series, starting from 0;
            // the y bound passed to the renderer below is this peak times 1.1.
            fgPeak = 0;
            if (fgPeak < gpuFgSeries.g())
                fgPeak = gpuFgSeries.g();
            if (fgPeak < gpsFgSeries.g())
                fgPeak = gpsFgSeries.g();
            if (fgPeak < screenFgSeries.g())
                fgPeak = screenFgSeries.g();
            if (fgPeak < networkFgSeries.g())
                fgPeak = networkFgSeries.g();
            if (fgPeak < cpuFgSeries.g())
                fgPeak = cpuFgSeries.g();
            // Both charts get the same x bounds, taken from the foreground and background cpu
            // series, so the two time axes line up.
            fgAxisMax = Math.max(cpuFgSeries.f(), cpuBgSeries.f());
            fgAxisMin = Math.min(cpuFgSeries.d(),  cpuBgSeries.d());
            fgFloor = 0;

            bgPeak = 0;
            if (bgPeak < gpuBgSeries.g())
                bgPeak = gpuBgSeries.g();
            if (bgPeak < gpsBgSeries.g())
                bgPeak = gpsBgSeries.g();
            if (bgPeak < screenBgSeries.g())
                bgPeak = screenBgSeries.g();
            if (bgPeak < networkBgSeries.g())
                bgPeak = networkBgSeries.g();
            if (bgPeak < cpuBgSeries.g())
                bgPeak = cpuBgSeries.g();

            bgAxisMax = Math.max(cpuFgSeries.f(), cpuBgSeries.f());
            bgAxisMin = Math.min(cpuFgSeries.d(),  cpuBgSeries.d());
            bgFloor = 0;

            // Series are added from gpu, the cumulative total, down to cpu, and the renderers are
            // added below in the same order, because the dataset and renderer lists are paired by
            // position.
            fgDataset.a(gpuFgSeries);
            fgDataset.a(gpsFgSeries);
            fgDataset.a(screenFgSeries);
            fgDataset.a(networkFgSeries);
            fgDataset.a(cpuFgSeries);

            bgDataset.a(gpuBgSeries);
            bgDataset.a(gpsBgSeries);
            bgDataset.a(screenBgSeries);
            bgDataset.a(networkBgSeries);
            bgDataset.a(cpuBgSeries);

            fgRenderer = new XYMultipleSeriesRenderer();
            bgRenderer = new XYMultipleSeriesRenderer();

            // The foreground and background series renderers differ only in the float argument:
            // -1.0f for each foreground series and 0.0f for each background series.
            XYSeriesRenderer fgCpuRenderer = new XYSeriesRenderer();
            fgCpuRenderer.b(getResources().getColor(R.color.cpu));
            fgCpuRenderer.a(true);
            fgCpuRenderer.a(-1.0f);
            fgCpuRenderer.a(0);

            XYSeriesRenderer fgNetworkRenderer = new XYSeriesRenderer();
            fgNetworkRenderer.b(getResources().getColor(R.color.network));
            fgNetworkRenderer.a(true);
            fgNetworkRenderer.a(-1.0f);
            fgNetworkRenderer.a(0);

            XYSeriesRenderer fgScreenRenderer = new XYSeriesRenderer();
            fgScreenRenderer.b(getResources().getColor(R.color.screen));
            fgScreenRenderer.a(true);
            fgScreenRenderer.a(-1.0f);
            fgScreenRenderer.a(0);

            XYSeriesRenderer fgGpsRenderer = new XYSeriesRenderer();
            fgGpsRenderer.b(getResources().getColor(R.color.gps));
            fgGpsRenderer.a(true);
            fgGpsRenderer.a(-1.0f);
            fgGpsRenderer.a(0);

            XYSeriesRenderer fgGpuRenderer = new XYSeriesRenderer();
            fgGpuRenderer.b(getResources().getColor(R.color.gpu));
            fgGpuRenderer.a(true);
            fgGpuRenderer.a(-1.0f);
            fgGpuRenderer.a(0);

            XYSeriesRenderer bgCpuRenderer = new XYSeriesRenderer();
            bgCpuRenderer.b(getResources().getColor(R.color.cpu));
            bgCpuRenderer.a(true);
            bgCpuRenderer.a(0.0f);
            bgCpuRenderer.a(0);

            XYSeriesRenderer bgNetworkRenderer = new XYSeriesRenderer();
            bgNetworkRenderer.b(getResources().getColor(R.color.network));
            bgNetworkRenderer.a(true);
            bgNetworkRenderer.a(0.0f);
            bgNetworkRenderer.a(0);

            XYSeriesRenderer bgScreenRenderer = new XYSeriesRenderer();
            bgScreenRenderer.b(getResources().getColor(R.color.screen));
            bgScreenRenderer.a(true);
            bgScreenRenderer.a(0.0f);
            bgScreenRenderer.a(0);

            XYSeriesRenderer bgGpsRenderer = new XYSeriesRenderer();
            bgGpsRenderer.b(getResources().getColor(R.color.gps));
            bgGpsRenderer.a(true);
            bgGpsRenderer.a(0.0f);
            bgGpsRenderer.a(0);

            XYSeriesRenderer bgGpuRenderer = new XYSeriesRenderer();
            bgGpuRenderer.b(getResources().getColor(R.color.gpu));
            bgGpuRenderer.a(true);
            bgGpuRenderer.a(0.0f);
            bgGpuRenderer.a(0);

            fgRenderer.a(fgGpuRenderer);
            fgRenderer.a(fgGpsRenderer);
            fgRenderer.a(fgScreenRenderer);
            fgRenderer.a(fgNetworkRenderer);
            fgRenderer.a(fgCpuRenderer);

            bgRenderer.a(bgGpuRenderer);
            bgRenderer.a(bgGpsRenderer);
            bgRenderer.a(bgScreenRenderer);
            bgRenderer.a(bgNetworkRenderer);
            bgRenderer.a(bgCpuRenderer);

            fgRenderer.a(getResources().getString(R.string.y_title));
            fgRenderer.c(30.0f);
            fgRenderer.a(30.0f);
            fgRenderer.a(Paint.Align.LEFT);
            fgRenderer.a(false, false);
            // The four values are x min, x max, the y floor of 0 and peak times 1.1; the x terms
            // are multiplied by 0.0 and so add nothing, and a peak of 50 gives an upper y value of
            // 55.
            fgRenderer.a(new double[]{fgAxisMin - (fgAxisMax - fgAxisMin) * 0.0,
                    fgAxisMax + (fgAxisMax - fgAxisMin) * 0.0, fgFloor, fgPeak * 1.1});
            fgRenderer.b(false, false);
            fgRenderer.b(getResources().getColor(R.color.detail_background));
            fgRenderer.a(true);
            fgRenderer.d(true);
            fgRenderer.d(Color.BLACK);
            fgRenderer.r(getResources().getColor(R.color.grid));
            fgRenderer.c(Color.BLACK);
            fgRenderer.v(Color.BLACK);
            fgRenderer.a(0, Color.BLACK);
            fgRenderer.e(false);
            fgRenderer.a(new int[] {20, 40, 10, 20});
            fgRenderer.q(getResources().getColor(R.color.detail_background));

            bgRenderer.a(getResources().getString(R.string.y_title));
            bgRenderer.c(30.0f);
            bgRenderer.a(30.0f);
            bgRenderer.a(Paint.Align.LEFT);
            bgRenderer.a(false, false);
            bgRenderer.a(new double[]{bgAxisMin - (bgAxisMax - bgAxisMin) * 0.0,
                    bgAxisMax + (bgAxisMax - bgAxisMin) * 0.0, bgFloor, bgPeak * 1.1});
            bgRenderer.b(false, false);
            bgRenderer.b(getResources().getColor(R.color.detail_background));
            bgRenderer.a(true);
            bgRenderer.d(true);
            bgRenderer.d(Color.BLACK);
            bgRenderer.r(getResources().getColor(R.color.grid));
            bgRenderer.c(Color.BLACK);
            bgRenderer.v(Color.BLACK);
            bgRenderer.a(0, Color.BLACK);
            bgRenderer.e(false);
            bgRenderer.a(new int[] {20, 40, 10, 20});
            bgRenderer.q(getResources().getColor(R.color.detail_background));

            // The date format puts month-day above hour:minute on each axis label.
            GraphicalView pwv = ChartFactory.getTimeChartView(LocalDetailActivity.this, fgDataset, fgRenderer, "MM-dd\nHH:mm");
            powerDrawLayout.addView(pwv);

            GraphicalView pwv2 = ChartFactory.getTimeChartView(LocalDetailActivity.this, bgDataset, bgRenderer, "MM-dd\nHH:mm");
            bgPowerLayout.addView(pwv2);
        }
    }

    /**
     * Replaces the contents of samples with every stored row for the package; rows come from
     * queryDetails as string arrays whose columns are parsed by position.
     */
    private void loadSamples(String pkgName) {
        samples.clear();

        // The same lock as the stop button's delete keeps a load and a delete of this package's
        // rows from overlapping.
        synchronized (EnergyDatabase.class) {
            EnergyDatabase database = new EnergyDatabase(getApplicationContext());

            ArrayList<String[]> sres = database.queryDetails(pkgName, true);
            for (String[] sample : sres) {
                String sampleName = sample[0];
                // Each numeric column is parsed with Java's parse methods; a non-numeric value
                // throws NumberFormatException, which is not caught here and so leaves the
                // database open.
                int duration = Integer.parseInt(sample[1]);
                float cpuUsage = Float.parseFloat(sample[2]);
                float networkUsage = Float.parseFloat(sample[3]);
                float screenUsage = Float.parseFloat(sample[4]);
                float gpsUsage = Float.parseFloat(sample[5]);
                float gpuUsage = Float.parseFloat(sample[6]);
                long timeStampBegin = Long.parseLong(sample[8]); // why do we skip sample [7] ??
                long timeStampEnd = Long.parseLong(sample[9]);
                samples.add(new TimeSegment(this, timeStampBegin, timeStampEnd, sampleName, duration, cpuUsage, networkUsage, screenUsage, gpsUsage, gpuUsage));
            }
            database.close();
        }
    }

    /**
     * Logs an analytics event named by flurryKey with the package as its only parameter.
     */
    private void logFlurryEvent(String pkg, String flurryKey) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("package", pkg);
        FlurryAgent.logEvent(flurryKey, params);

    }

    /**
     * Shows substitute app list
     *
     * @param apps apps list
     */
    private void showSubstituteApps(ArrayList<AppInfo> apps) {
        // specify an adapter
        mAdapter = new MarketAppsAdapter(apps, context, application.getImageFetcher());
        // Each call builds a new adapter over the given list and makes the row visible, replacing
        // any adapter set before.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Horizontal, non-reversed layout; nested scrolling is turned off so the row does not take
     * part in the outer view's nested scrolling.
     */
    private void initSubstituteView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.substituteAppsRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setNestedScrollingEnabled(false);

    }

    /**
     * Sets rangeStart from the key and redraws from there to now; does nothing when samples is
     * empty, so the charts, percentages and energy totals stay as they were.
     */
    final void applyTimeRange(String key) {
        if (samples.isEmpty())
            return;

        Date dateNow = new Date();
        nowCalendar.setTime(dateNow);
        long nowLong = nowCalendar.getTimeInMillis();

        // A null key or "local_apps" starts at the first sample's begin, which is the earliest one
        // when samples are in time order; a key with no branch leaves rangeStart at whatever the
        // previous call set.
        if(key == null || key.equals("local_apps"))
            rangeStart.setTimeInMillis(((TimeSegment)samples.get(0)).beginTime);
        else if (key.equals("lastcharge_energy"))
            rangeStart.setTimeInMillis(preferences.getLong("last-charge-time-direct", 0));
        else if (key.equals("_7days_energy"))
            rangeStart.setTimeInMillis(nowLong - 7 * 24 * 3600 * 1000);
        else if (key.equals("_1days_energy"))
            rangeStart.setTimeInMillis(nowLong - 24 * 3600 * 1000);
        else if (key.equals("_1hour_energy"))
            rangeStart.setTimeInMillis(nowLong - 2 * 3600 * 1000 - 20 * 60 * 1000);

        // The upper bound is always the current time, so a Refresh also pulls the end of the range
        // forward.
        drawPowerCharts(rangeStart.getTimeInMillis(), nowLong);
    }

    /**
     * Keeps every app returned by getAppsForType(5, packageName) except the profiled package
     * itself, then shows the row or hides the whole section depending on whether any remain.
     */
    final void findSubstituteApps() {
        for (int i = 0; i < application.getAppsForType(5, packageName).size(); i++) {
            AppInfo marketApp = application.getAppsForType(5, packageName).get(i);
            // Compared by package name, so the app never appears as a substitute for itself.
            if (!marketApp.getPackageName().equals(packageName))
                substituteApps.add(marketApp);
        }

        // An empty result hides both the list and its title instead of leaving an empty row on
        // screen.
        if (substituteApps.size() == 0) {
            //no substitute apps found, hide substitute section
            hideSubstituteApps();
            Log.d("LocalDetailActivity", "No substitute apps found");

        } else {
            // put content into substitute apps list
            showSubstituteApps(substituteApps);
            Log.d("LocalDetailActivity", substituteApps.size() + " substitute apps found!!");

        }
    }

    /**
     * The RecyclerView null check covers a call before initSubstituteView; the title view is
     * looked up again on each call.
     */
    private void hideSubstituteApps() {
        if (mRecyclerView != null)
            mRecyclerView.setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.substitutesTitle);
        title.setVisibility(View.GONE);
    }

    /**
     * Requests app data for similar apps
     */
    private void requestAppData() {
        //start app request

        application.initImageFetcher(300, getSupportFragmentManager());

        // The reply to this request reaches loadHandler, which runs findSubstituteApps.
        String appPackageName = appModel.getPackageName();

        // The image fetcher is set up on the line above before the request, so the substitute
        // adapter and later header redraws can get it from application.
        application.requestAppInfo(loadHandler, 5, 20, false, "5", appPackageName, 0, Integer.MAX_VALUE);

    }

    /**
     * Updates app information
     */
    final void updateHeaderViews() {
        // Called from onCreate and again after each popup range change; it redraws the name, icon,
        // battery rating, user info and usage time from appModel.
        TextView name = (TextView) findViewById(R.id.appEntryName);

        final ImageView img = (ImageView) findViewById(R.id.iconImageView);


        name.setText(appModel.getAppName());

        ImageLoader imageFetcher = application.getImageFetcher();
        // Without an image fetcher the icon falls back to the loading drawable; with one, the icon
        // is requested by an "icon:" key built from the package name.
        if (imageFetcher == null) {
            img.setImageDrawable(
                    img.getContext().getResources().getDrawable(R.drawable.image_loading));
        } else {
            imageFetcher.loadImage("icon:" + appModel.getPackageName(), img);
        }

        // if we have fg and bg values then we can evaluate how well the app uses its bg
        ImageView fg_bg_rating = (ImageView) findViewById(R.id.fgImageView);
        double fgbgRatio = 0;
        long[] fginfo = appModel.getEnergies();
        if (fginfo[1] > 0 && fginfo[0] > 0)
            fgbgRatio = 10.0 * fginfo[1] / (fginfo[0]);

        long bgper = (long) fginfo[0];
        double efficiency = 10.0 * fginfo[3] / (double) 3600 / appModel.getTrackedTime() * 1000 * 3600 * 24;
        ImageView batteryRating;
        ImageView userImage;
        TextView userText;

        String packageName = appModel.getPackageName();

        batteryRating = (ImageView) findViewById(R.id.energyImageView);
        // The average energy is read once and used for both the battery rating and the user info,
        // and each is set only if its view exists in the layout.
        double appAveEnergy = appModel.getAveEnergy(-1);
        if (batteryRating != null) {
            BatteryUtils.setBatteryRating(appAveEnergy, batteryRating);
        }

        // set user count rating
        userText = (TextView) findViewById(R.id.userTextView);
        userImage = (ImageView) findViewById(R.id.userImageView);

        String user_count = appModel.getUserCount();
        // Only userText is null-checked; userImage is passed along whatever findViewById returned.
        if (userText != null) {
            BatteryUtils.showUserInfo(user_count, appAveEnergy, userImage, userText);
        }

        // set usage time
        usageTimeView = (TextView) findViewById(R.id.usageTimeTextView);
        // The usage time is formatted by BatteryUtils.formatClock, then wrapped between a leading
        // "+ " and a trailing "  ->".
        usageTimeView.setText("+ " + BatteryUtils.formatClock((int) appModel.getUsageTime()) + "  ->");

    }

    /**
     * Sets the toolbar as the support action bar with an up arrow and a fixed title.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Energy Profile");
        }
    }

    /**
     * Both popups anchor to the overflow view and share menuItemClickListener; the public
     * (MenuItem) signature matches what a menu item's onClick attribute needs.
     */
    public void openPopup(MenuItem item) {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu_overflow));
        popup.setOnMenuItemClickListener(menuItemClickListener);
        popup.inflate(R.menu.overflow);
        popup.show();
    }

    /**
     * Same as openPopup but inflates the sort menu, so any of its items that menuItemClickListener
     * knows are handled the same way.
     */
    public void sort(MenuItem item) {
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu_overflow));
        popup.setOnMenuItemClickListener(menuItemClickListener);
        popup.inflate(R.menu.sort_overflow);
        popup.show();
    }


} // END Class

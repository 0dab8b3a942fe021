/*
 * Hosts a two-page pager with the warning list at position 0 and the all-apps list at position 1,
 * and swaps the toolbar menu to match whichever page is showing. Fragment callbacks arrive through
 * StateListener. onUsageStarted sends the user to the system app-details screen and records the
 * package in static fields, and onResume later checks the running processes and drops the warning
 * if that package is gone. onUsageEnded opens LocalDetailActivity with energy figures as extras. A
 * "dismiss-warning" broadcast and the popup menus change the shared warning list or the time
 * window, then reload the page on screen.
 */
package com.brisatix.estar.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.StateListener;
import com.brisatix.estar.fragments.LocalTabFragment;
import com.brisatix.estar.fragments.WarningTabFragment;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.RunningProcess;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.services.EstarService;
import com.brisatix.estar.utility.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalTabsActivity extends AppCompatActivity implements StateListener{

    public static int refreshCount=0;
    ViewPager pager;
    private String tag = "LocalTabsActivity";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    WarningTabFragment warningTab;
    LocalTabFragment localTab;
    public static ProgressDialog progressDialog;
    /**
     * Set to this activity in onCreate and handed to the pager adapter and used by the callbacks,
     * so it must be assigned before setupViewPager runs.
     */
    private static Context context;
    public static EstarApplication app;
    /**
     * The selected page, 0 when the activity is created as the pager is; the menus, the receiver
     * and the popup actions all branch on it being 0 or 1.
     */
    public static int tabIndex;
    /**
     * Set together with forceStopPackage in onUsageStarted when the settings screen is opened,
     * then read and cleared by the next onResume.
     */
    public static boolean forceStopped = false;
    public static String forceStopPackage = "";
    public static boolean pendingRefresh = false;
    public static String selectedPackage = "";

    PopupMenu popupMenu;
    public static boolean pendingStart = false;

    SharedPreferences preferences;
    Menu menu;
    Bundle savedState;
    /**
     * Time-window key passed to localTab.reloadWithSortField and used to pick the time-menu icon;
     * it starts at the one-hour key and changes only through the three time actions of the popup
     * listener.
     */
    String energyTimeKey="_1hour_energy";
    String selectedApp=null;
    boolean flagL = false;

    public static Context getContext(){
        return context;
    }


    boolean flagM = false;

    /**
     * Registered in onCreate for "app-removed" and "dismiss-warning" and unregistered in
     * onDestroy; only "dismiss-warning" is acted on here, with the "extra" string naming the
     * package whose warning is removed.
     */
    BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                {
                    if (intent.getAction().equals("dismiss-warning")) {
                        String str = intent.getStringExtra("extra");
                        removeWarning(str);
                        // Only the page on screen is reloaded; page 1 reuses the current time
                        // window so the list keeps its sort.
                        if (tabIndex == 1) {
                            if(localTab==null)
                                return;
                            localTab.reloadWithSortField(energyTimeKey);
                        }
                        if (tabIndex == 0 && warningTab != null)
                            warningTab.reload();
                    }
                }
            }
            catch (RuntimeException ex) {

            }
        }
    };



    /**
     * Page order fixes the meaning of tabIndex: warningTab is added first and sits at position 0,
     * localTab second at position 1. Both references are kept for later reloads.
     */
    private void setupViewPager(ViewPager viewPager) {
        LocalTabsPagerAdapter adapter = new LocalTabsPagerAdapter(this, getSupportFragmentManager(), context,app);

        warningTab = new WarningTabFragment();
        adapter.addPage(warningTab, "Warning");
        localTab = new LocalTabFragment();
        adapter.addPage(localTab, "All Apps");
        viewPager.setAdapter(adapter);
        // Maps the selected position to tabIndex and calls selectTab so the toolbar menu follows a
        // swipe; a position other than 0 or 1 leaves tabIndex as it was.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    tabIndex = 0;
                }

                else if (position == 1) {
                    tabIndex = 1;
                }

                selectTab(tabIndex);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }



    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Device Energy Profile");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }




    /**
     * Stores the index, moves the pager there and rebuilds the menu for that page. If
     * onCreateOptionsMenu has not yet run, menu is null and only the index and page change; the
     * later menu creation then reads tabIndex itself.
     */
    public void selectTab(int mtabIndex)
    {
        tabIndex =mtabIndex;
        pager.setCurrentItem(mtabIndex);

        if(menu!=null)
        {
            if(tabIndex == 1)
            {
                menu.clear();
                getMenuInflater().inflate(R.menu.local_menu_bar, menu);
                if (menu != null) {
                    // Each of the five known window keys selects one icon; any other key leaves
                    // the icon from the inflated resource.
                    if (energyTimeKey.equals("local_apps"))
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable.all);
                    else if (energyTimeKey.equals("lastcharge_energy"))
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);
                    else if (energyTimeKey.equals("_1days_energy"))
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
                    else if (energyTimeKey.equals("_1hour_energy"))
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
                    else if (energyTimeKey.equals("_7days_energy"))
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable._7d);
                }
            }

            else if(tabIndex==0)
            {
                menu.clear();
                getMenuInflater().inflate(R.menu.warning_menu_bar, menu);
            }
        }

        if(tabIndex == 1 && localTab ==null)
            return;
        else if (tabIndex ==0 && warningTab==null)
            return;
    }

    @Override
    public void onUsageStarted(AppInfo warnApp) {

        Map<String, String> fEventParams = new HashMap<>();
        fEventParams.put("package", warnApp.getPackageName());
        FlurryAgent.logEvent("warning_app_stop", fEventParams);

        String pkgName = warnApp.getPackageName();
        warnApp.setForceStopped(true);

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo == null) {
            Toast.makeText(context, context.getString(R.string.app_already_uninstall), Toast.LENGTH_SHORT).show();
            // The open, delete and close run while holding the lock on EnergyDatabase.class, so
            // they do not interleave with other code that synchronizes on that class.
            synchronized (EnergyDatabase.class) {
                EnergyDatabase energyDb = new EnergyDatabase(context);
                energyDb.deleteApp(pkgName);
                energyDb.close();
            }
        } else {
            // ACTION_APPLICATION_DETAILS_SETTINGS identifies the target app through a "package:"
            // URI.
            context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkgName)));
            Toast.makeText(context, context.getString(R.string.click_on_force_stop_text), Toast.LENGTH_SHORT).show();
            // Lets onResume check, once the user comes back from the settings screen, whether the
            // process is still running.
            forceStopped = true;
            forceStopPackage = warnApp.getPackageName();
        }
    }

    /**
     * Scans the shared static EstarService.warningApps and removes only the first entry whose
     * package name matches. It then broadcasts "refresh-warning" with int extra 3 and stops at
     * once, so removing inside the loop never skips an element. With no match, nothing is removed
     * or sent.
     */
    void removeWarning(String pkgName) {
        for (int i = 0; i < EstarService.warningApps.size(); i++){
            if(EstarService.warningApps.get(i).getPackageName().equals(pkgName)){
                EstarService.warningApps.remove(i);
                Intent intent = new Intent("refresh-warning");
                intent.putExtra("extra", 3);
                context.sendBroadcast(intent);
                break;
            }
        }
    }

    @Override
    public void onUsageEnded(AppInfo localApp) {
        Map<String, String> fEventParams = new HashMap<>();
        fEventParams.put("package", localApp.getPackageName());
        FlurryAgent.logEvent("_detail", fEventParams);

        Intent i = new Intent(this, LocalDetailActivity.class);

        long [] energy = localApp.getTimeValues();

        i.putExtra("pkg-name", localApp.getPackageName());
        i.putExtra("app-name", localApp.getAppName());

        i.putExtra("fg-energy", energy[1]);
        i.putExtra("bg-energy", energy[3]);
        i.putExtra("fg_time", energy[0]);
        // Computed in floating point and sent as a double; for example energy[3] = 640 gives 640 *
        // 1.0 * 10 / 320 = 20.0.
        i.putExtra("bg_time", energy[3] * 1.0 * 10 / 320);
        i.putExtra("nor-energy", localApp.getNormalEnergy());

        i.putExtra("extra", "lastcharge_energy");
        i.putExtra("cdf", localApp.getCdf((Integer) (-1)));
        i.putExtra("user-count", localApp.getUserCount());

        // Only the warning page sends the app's battery-save value; from the all-apps page the
        // extra is always 0.0.
        if(tabIndex ==0) {
            i.putExtra("battery-save", localApp.getBatterySave());
        }
        else{
            i.putExtra("battery-save", 0.0);
        }
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        Logger.log(tag, "onCreate");
        context = this;
        setContentView(R.layout.activity_market);
        app = (EstarApplication) getApplication();
        setupToolbar();
        app.initImageFetcher(300,getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        // tabIndex is static and may still hold the previous instance's page, so it is reset to
        // match the pager's first page.
        tabIndex = 0;
        setupViewPager(pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The TabLayout builds its tabs from the pager's adapter, so this must follow
        // setupViewPager.
        tabLayout.setupWithViewPager(pager);


        if (getIntent().getBooleanExtra("from-service-notifi", false)) {
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app-removed");
        intentFilter.addAction("dismiss-warning");
        registerReceiver(receiver,intentFilter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        if (tabIndex == 1) {
            getMenuInflater().inflate(R.menu.local_menu_bar, menu);

            MenuItem pie = menu.findItem(R.id.menu_show_time);

            if (energyTimeKey.equals("local_apps"))
                pie.setIcon(R.drawable.all);
            else if (energyTimeKey.equals("lastcharge_energy"))
                pie.setIcon(R.drawable.lastcharge);
            else if (energyTimeKey.equals("_1days_energy"))
                pie.setIcon(R.drawable._1d);
            else if (energyTimeKey.equals("_1hour_energy"))
                pie.setIcon(R.drawable._1h);
            else if (energyTimeKey.equals("_7days_energy"))
                pie.setIcon(R.drawable._7d);
        } else {
            getMenuInflater().inflate(R.menu.warning_menu_bar, menu);

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.log(tag, "onDestroy");
        super.onDestroy();

        // progressDialog is static, so a dialog still showing when this activity goes away is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        unregisterReceiver(receiver);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow item and consumes the event; the search key
        // triggers the search item but still falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && menu!=null) {
            menu.performIdentifierAction(R.id.menu_overflow, 0);
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_SEARCH&& menu!=null) {
                menu.performIdentifierAction(R.id.menu_search, 0);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(tag, "onResume isForceStoped=" + forceStopped);

        if(localTab!=null && preferences.getBoolean("show-local-sample", true)){

            if (preferences.getBoolean("with-history", false) == false) {

            }
        }
        // after returning from the app settings screen, drop the warning if the app is no longer running
        if (forceStopped) {
            // Cleared before the check, so only the first resume after the settings screen runs
            // it.
            forceStopped = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Each running process is matched against the recorded package by exact name.
            List<RunningProcess> rPs = SystemReader.getRunningProcesses(am);
            boolean found = false;
            for(int i = 0; i < rPs.size(); i++){
                if(rPs.get(i).packageName.equals(forceStopPackage)) {
                    found = true;
                    break;
                }
            }
            // If the package no longer runs, its warning is removed and the visible page reloaded;
            // if it still runs, the warning stays.
            if (found == false) {
                removeWarning(forceStopPackage);
                if (tabIndex == 1) {
                    if(localTab==null)
                        return;
                    localTab.reloadWithSortField(energyTimeKey);
                }
                if (tabIndex == 0 && warningTab != null)
                    warningTab.reload();
            }
        }
    }
    /**
     * Shared by the overflow and sort popups; returns false for ids it does not handle.
     */
    PopupMenu.OnMenuItemClickListener menuClickListener =new  PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean isItemSelected = true;
            Intent i;
            switch (item.getItemId()) {
                case R.id.action_setting:
                    i = new Intent(getApplicationContext(), SettingActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_help:
                    i = new Intent(getApplicationContext(), HelpActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_about:
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/about.php"));
                    startActivity(i);
                    break;
                case R.id.action_upload:
                    // The upload broadcast is sent only while the "start-service" preference is
                    // true, which is also its default.
                    if (preferences.getBoolean("start-service", true)) {
                        Intent intent = new Intent("force-upload");
                        sendBroadcast(intent);
                    }
                    break;
                case R.id.action_refresh:
                    // Reloads whichever page is on screen, with the all-apps list keeping the
                    // current time window.
                    if (tabIndex == 1)
                        localTab.reloadWithSortField(energyTimeKey);
                    else
                        warningTab.reload();
                    break;
                case R.id.action_show_lastcharge:
                    // The time actions work only on page 1 with localTab present. They reload with
                    // the new key, change the icon and store the key for later refreshes, menu
                    // rebuilds and broadcasts; choosing one day, for example, sets "_1days_energy"
                    // and the _1d icon.
                    if (tabIndex == 1) {
                        if (localTab != null) {
                            localTab.reloadWithSortField("lastcharge_energy");
                            if (menu != null)
                                menu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);

                            energyTimeKey = "lastcharge_energy";

                        }
                    }
                    break;
                case R.id.action_show_1hour:
                    if (tabIndex == 1) {
                        if (localTab != null) {
                            localTab.reloadWithSortField("_1hour_energy");
                            if (menu != null)
                                menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
                            energyTimeKey = "_1hour_energy";

                        }
                    }
                    break;
                case R.id.action_show_1day:
                    if (tabIndex == 1) {
                        if (localTab != null) {
                            localTab.reloadWithSortField("_1days_energy");
                            if (menu != null)
                                menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
                            energyTimeKey = "_1days_energy";

                        }
                    }
                    break;
                default:
                    isItemSelected = false;
            }
            return isItemSelected;
        }
    };

    /**
     * Builds a new popup on each call, anchored to the overflow item's view, with clicks routed to
     * menuClickListener.
     */
    public void openPopup(MenuItem item)
    {
        popupMenu = new PopupMenu(this,findViewById(R.id.menu_overflow));
        popupMenu.setOnMenuItemClickListener(menuClickListener);
        popupMenu.inflate(R.menu.overflow);
        popupMenu.show();
    }
    /**
     * The sort popup opens only on page 1; its items are handled by the same listener as the
     * overflow.
     */
    public void sort(MenuItem item)
    {
        if(tabIndex==1){
            PopupMenu sortMenu = new PopupMenu(this,findViewById(R.id.menu_overflow));
            sortMenu.setOnMenuItemClickListener(menuClickListener);
            sortMenu.inflate(R.menu.sort_overflow);
            sortMenu.show();
        }
    }
}

/*
 * Shows a per-app energy list for one time span, with rows taken from the shared EstarApplication
 * model. onCreate calls refreshMenu, which calls setTimeRange. That either reloads at once or,
 * with history enabled, reuses entries already loaded; a reload rebuilds the lists and adapter and
 * calls requestData. requestData shows a progress dialog and hands the activity's handler to the
 * application; what code 2 on that handler runs loadEntries, which copies the model's apps into
 * the list the adapter holds and dismisses the dialog. Popup menus send time-span, refresh and
 * upload choices through one shared listener, and sort(boolean) reorders the model and refreshes
 * the same list.
 */
package com.brisatix.estar.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;

public class LocalActivity extends ActionBarActivity {
    public static boolean showSampleBar = false;

    /**
     * Set only by onCreateOptionsMenu, so it stays null until the action bar menu exists; every
     * use checks for null first.
     */
    Menu menu;
    PopupMenu overflowPopup;

    public static String lastSortTag = "";
    public static boolean sampleInitialized = false;

    LocalListAdapter adapter;
    /**
     * The same list object is passed to LocalListAdapter, so loaders clear and refill it in place
     * and then call notifyDataSetChanged instead of handing the adapter a new list.
     */
    ArrayList entries;
    ArrayList chosenEntries;
    EstarApplication estarApp;

    ExpandableListView appEntryList;

    SharedPreferences prefs;
    ProgressDialog loadingDialog;
    public static String lastRequestTag = "";

    /**
     * Assigned in onCreate; requestData does nothing while it is still null.
     */
    Context hostActivity;

    ActionBar actionBar;
    //Add No Local App Monitored element
    AppInfo noLocalEntry = new AppInfo("", "", "", "", "nolocal", -1, "", -1);

    /**
     * Placeholder entry marked by type "stopservice"; createEntryView gives any entry of this type
     * a fixed, non-clickable row.
     */
    AppInfo stopServiceEntry = new AppInfo("", "", "", "", "stopservice", -1, "", -1);
    /**
     * Passed unchanged as the mode argument to every EstarApplication call in this class.
     */
    int dataMode = 2;
    String sortType = "_1hour_energy";
    /**
     * The range most recently requested or loaded; selectedTimeSpan is what the menu icon shows,
     * and refreshMenu copies it into this field through setTimeRange.
     */
    String timeRange = "_1hour_energy";

    boolean firstLoad = true;

    int remainBattery = -1;
    float fgAvgPower = -1;
    float avgPower = -1;
    int batteryCapacity = -1;
    /**
     * 7200000 ms is 2 hours.
     */
    long refreshInterval = 7200000L; //in milliseconds
    boolean showMore;
    String selectedTimeSpan = "_1hour_energy";
    PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                // overflow menu
                case R.id.action_setting:
                    startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                    return true;
                case R.id.action_help:
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    return true;
                case R.id.action_about:
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://product-site.example/index.php"));
                    startActivity(intent);
                    return true;
                case R.id.action_upload:
                    // The upload broadcast goes out only while the "start-service" preference is
                    // on, with a default of true; otherwise the item is consumed silently.
                    if (prefs.getBoolean("start-service", true)) {
                        Intent i = new Intent("force-upload");
                        sendBroadcast(i);
                    }
                    return true;
                case R.id.action_refresh:
                    // Reloads the span already chosen without changing the icon or
                    // selectedTimeSpan.
                    reloadTimeRange(selectedTimeSpan, true);
                    return true;
                case R.id.action_show_lastcharge:
                    // Each time-span item reloads first, then updates the toolbar icon if the menu
                    // exists, and then records the span so that refreshMenu and the refresh item
                    // pick it up later.
                    reloadTimeRange("lastcharge_energy", true);
                    if (menu != null) {
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);
                    }
                    selectedTimeSpan = "lastcharge_energy";
                    return true;

                case R.id.action_show_1hour:
                    reloadTimeRange("_1hour_energy", true);
                    if (menu != null) {
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
                    }
                    selectedTimeSpan = "_1hour_energy";
                    return true;
                case R.id.action_show_1day:
                    reloadTimeRange("_1days_energy", true);
                    if (menu != null) {
                        menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
                    }
                    selectedTimeSpan = "_1days_energy";
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * Messages arrive on the thread whose looper created this handler; the what codes are 1 to
     * request the energy CDF, 2 to load the model's entries into the list, and 4 to redraw the
     * adapter with a sort tag in obj.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Both branches make the same call, so arg2 does not change what is requested.
                    if (msg.arg2 == 2) {
                        estarApp.requestEnergyCdf(handler, dataMode, false, timeRange);
                    } else {
                        estarApp.requestEnergyCdf(handler, dataMode, false, timeRange);
                    }
                    break;
                case 2:
                    loadEntries();
                    break;
                case 4:
                    // obj must be a String, or the cast throws ClassCastException.
                    final String sortTag = (String) msg.obj;
                    refreshAdapter(sortTag);
                    break;
            }

            return true;
        }
    });

    /**
     * sortBatteryUsage, sortType and timeRange are passed straight to requestAppInfo; the
     * parameter timeRange shadows the field of the same name.
     */
    private void requestData(boolean sortBatteryUsage, boolean shouldShowLoading, String sortType, final String timeRange) {
        // skip while a loading dialog is already showing or the activity is gone
        if ((loadingDialog != null && loadingDialog.isShowing()) || hostActivity == null || ((Activity) hostActivity).isFinishing()) {
            return;
        }

        // The alert only informs the user; the request below still runs whether or not the service
        // is enabled.
        if (!prefs.getBoolean("start-service", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.stopservice_message);
            builder.setPositiveButton(R.string.setting_start_summary, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Pressing the positive button only switches the preference back on; it does
                    // not start a new request.
                    prefs.edit().putBoolean("start-service", true).commit();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        if (shouldShowLoading) {

            // Shown before the request so that a second call returns early at the guard above
            // until loadEntries or onDestroy dismisses it.
            loadingDialog = ProgressDialog.show(this, null, getResources()
                    .getString(R.string.loading_text), true);
            loadingDialog.setCancelable(true);
        }


        if (estarApp == null)
            estarApp = ((EstarApplication) getApplication());
        // Passes the widest int bounds so that no count or range limit of its own narrows the
        // request.
        estarApp.requestAppInfo(handler, dataMode, Integer.MAX_VALUE,
                sortBatteryUsage, sortType, timeRange, 0, Integer.MAX_VALUE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-showing progress dialog from outliving its window when the
        // activity is destroyed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * sortTag is accepted for the handler's what code 4 but not used; the redraw uses whatever the
     * entries list holds now.
     */
    final void refreshAdapter(final String sortTag) {
        adapter.notifyDataSetChanged();
    }

    private void initLists() {
        // Replacing the lists detaches the old adapter's data, so setupListView must follow to
        // build an adapter around the new list.
        entries = new ArrayList();
        chosenEntries = new ArrayList();
    }

    private void setupListView() {
        appEntryList = (ExpandableListView) findViewById(R.id.appEntryList);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The handler is shared with the adapter, so it can post the same what codes back to this
        // activity.
        adapter = new LocalListAdapter(this, this, entries, handler);

        appEntryList.setAdapter(adapter);
    }

    private void showListWithSample() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Weight 14, one less than showFullList's 15, gives the list slightly less of the parent's
        // height. The local param is built but never applied.
        findViewById(R.id.appEntryList).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 14));
    }

    private void showFullList() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        findViewById(R.id.appEntryList).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 15));
    }

    private void showNoLocalMessage() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        // Weight 0 with height 0 collapses the list so the no-local layout made visible next takes
        // the space.
        findViewById(R.id.appEntryList).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
        findViewById(R.id.noLocalLayout).setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) findViewById(R.id.noLocalImageView);
        TextView tv = (TextView) findViewById(R.id.noLocalTextView);
        iv.setImageResource(R.drawable.no_local);
        tv.setText(getResources().getString(R.string.no_local_text));
    }

    /**
     * Restores weight 15 before hiding the message, undoing both changes made by
     * showNoLocalMessage.
     */
    private void hideNoLocalMessage() {
        showFullList();
        findViewById(R.id.noLocalLayout).setVisibility(View.GONE);
    }

    /**
     * A fresh view is always inflated; the incoming rowView is never reused. Layout and binder
     * depend on showMore first and then on isParent: for example, showMore false and isParent true
     * gives chosen_local_app_entry bound by bindUsageEntry.
     */
    public View createEntryView(final int i, ArrayList entries, final Context context, View rowView,
                                ViewGroup parent, LayoutInflater inflater, boolean isFirst, boolean isParent, boolean showWhtBar) {
        LinearLayout itemLayout;

        // Checks the type for null first, so entries without a type fall through to the normal
        // layouts.
        if (((AppInfo) entries.get(i)).getType() != null && ((AppInfo) entries.get(i)).getType().equals("stopservice")) {
            rowView = inflater.inflate(R.layout.stopservice_app_entry, parent, false);
            rowView.setClickable(false);
            return rowView;
        }

        if (!showMore){
			/* row view properties for all rows */
            if (!isParent) {
                rowView = inflater.inflate(R.layout.local_app_entry, parent, false);

            } else {
                rowView = inflater.inflate(R.layout.chosen_local_app_entry, parent, false);

            }

            itemLayout = (LinearLayout) rowView;

            // showWhtBar is passed on as the int flag 1 or 0.
            BatteryUtils.bindUsageEntry((AppInfo) entries.get(i), itemLayout, i, 0,
                    estarApp.getImageFetcher(), prefs, showWhtBar ? 1 : 0);

        } else {
			/* row view properties for all rows */
            rowView = inflater.inflate(R.layout.local_app_entry_more, parent, false);
            itemLayout = (LinearLayout) rowView;
            BatteryUtils.bindPowerEntry((AppInfo) entries.get(i), itemLayout, i, 0,
                    estarApp.getImageFetcher(), prefs, showWhtBar ? 1 : 0);

        }

        return rowView;

    }

    public View createChildView(final Context context, final int childPosition, View rowView, ViewGroup parent,
                                ArrayList entries, LayoutInflater inflater) {
        // Like createEntryView, this inflates a new child row each time;
        // BatteryUtils.bindLocalButtons fills it for the entry at childPosition, using the current
        // sortType, and returns the view.
        rowView = inflater.inflate(R.layout.local_child_entry, parent, false);
        LinearLayout itemLayout = (LinearLayout) rowView;
        return BatteryUtils.bindLocalButtons(context, (AppInfo) entries.get(childPosition), itemLayout, estarApp
                .getImageFetcher(), sortType, prefs);
    }

    public void refreshMenu() {
        if (menu != null) {
            // Clearing before inflating keeps items from being added twice when this runs after
            // onCreateOptionsMenu.
            menu.clear();
            getMenuInflater().inflate(R.menu.local_menu_bar, menu);
            if (selectedTimeSpan.equals("local_apps")) {
                // A span that matches none of these strings keeps the icon from the menu resource.
                menu.findItem(R.id.menu_show_time).setIcon(R.drawable.all);
            } else if (selectedTimeSpan.equals("lastcharge_energy")) {
                menu.findItem(R.id.menu_show_time).setIcon(R.drawable.lastcharge);
            } else if (selectedTimeSpan.equals("_1days_energy")) {
                menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1d);
            } else if (selectedTimeSpan.equals("_1hour_energy")) {
                menu.findItem(R.id.menu_show_time).setIcon(R.drawable._1h);
            } else if (selectedTimeSpan.equals("_7days_energy")) {
                menu.findItem(R.id.menu_show_time).setIcon(R.drawable._7d);
            }
        }

        // Runs even when menu is null, as it is during onCreate, so the first data load starts
        // from here.
        setTimeRange(selectedTimeSpan);
    }

    public void setTimeRange(String timePeriod) {
        timeRange = timePeriod;
        showFullList();
        hideNoLocalMessage();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without history, every span change takes the full reload path through reloadTimeRange.
        if (!prefs.getBoolean("with-history", false)) {
            reloadTimeRange(timePeriod, true);
            return;
        }

        // getType() is called without a null check here, so a lone entry with a null type would
        // throw.
        if (entries == null || entries.size() == 0 || (entries.size() == 1 && ((AppInfo) entries.get(0)).getType().equals("nolocal"))) {
            initLists();
            setupListView();
            requestData(true, true, sortType, timeRange);
            return;
        }
        // The entries are already loaded, so the list is reattached and rebuilt around them, and
        // loadEntries refills them from the model without a new request.
        appEntryList.setAdapter(adapter);
        setupListView();

        if (prefs.getBoolean("show-local-sample", true) && prefs.getBoolean("with-history", false)) {
            showListWithSample();
        }

        loadEntries();
    }

    /**
     * triggerLoader is not read; every call clears the lists, resets the layout and starts a
     * request, with a loading dialog, sorted by battery usage.
     */
    public void reloadTimeRange(String timePeriod, boolean triggerLoader) {
        timeRange = timePeriod;
        initLists();
        showFullList();
        hideNoLocalMessage();
        setupListView();
        requestData(true, true, sortType, timeRange);
    }

    protected void loadEntries() {
        // Reads cached battery figures with fallbacks, for example 25f for average power and
        // 1800000 for capacity, whenever the preferences lack them.
        remainBattery = prefs.getInt("remain-battery", -1);
        avgPower = prefs.getFloat("avg-power", 25f);
        fgAvgPower = prefs.getFloat("fg-avg-power", 230f);
        batteryCapacity = prefs.getInt("battery-capacity", 1800000);

        // Refills the shared list in place so that the adapter built in setupListView sees the new
        // rows.
        entries.clear();
        ArrayList buf = estarApp.getAppsForType(dataMode, timeRange);
        for (AppInfo e : (ArrayList<AppInfo>) buf) {
            entries.add(e);
        }


        // An empty model shows the no-local message instead of the list; the adapter is only
        // notified when there are rows.
        if (entries.size() == 0) {
            showNoLocalMessage();
        } else {

            if (prefs.getBoolean("show-local-sample", true) && prefs.getBoolean("with-history", false)) {
                showListWithSample();
            } else {
                showFullList();
            }

            adapter.notifyDataSetChanged();
        }
        // Dismisses the dialog on both branches, so a request that returns no apps still clears
        // the loading state.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void reloadSortedDescending() {
        entries.clear();
        // Asks the model to reorder for the current range before reading it back; the numeric
        // arguments are passed as they stand.
        estarApp.updateModel(dataMode, 6, 1, timeRange);
        ArrayList buf = estarApp.getAppsForType(dataMode, timeRange);
        for (AppInfo e : (ArrayList<AppInfo>) buf) {
            entries.add(e);
        }

        adapter.notifyDataSetChanged();
    }

    public void clickSampleBar(View view) {
        startActivity(new Intent(LocalActivity.this, HelpActivity.class));
    }


    public void reloadSortedAscending() {
        entries.clear();
        // The mirror of reloadSortedDescending with a different order argument; neither method
        // makes a network request or shows a dialog.
        estarApp.updateModel(dataMode, 1, 1, timeRange);
        ArrayList buf = estarApp.getAppsForType(dataMode, timeRange);
        for (AppInfo e : (ArrayList<AppInfo>) buf) {
            entries.add(e);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        estarApp = (EstarApplication) getApplication();

        // Set up before the content view and the first load, because row binding reads
        // estarApp.getImageFetcher() for each row.
        estarApp.initImageFetcher(300, getSupportFragmentManager());

        setContentView(R.layout.fragment_local_app);


        Logger.log("LocalActivity", "onCreate");
        hostActivity = this;

        actionBar = getSupportActionBar();
        // Zero elevation removes the action bar's shadow.
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.local_title_new);
        // Triggers the first data load; menu is normally still null here, so only setTimeRange
        // does work.
        refreshMenu();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.local_menu_bar, menu);
        // Sets the same span icons as refreshMenu, so the icon matches selectedTimeSpan when the
        // menu is first built.
        MenuItem item = menu.findItem(R.id.menu_show_time);


        if (selectedTimeSpan.equals("local_apps")) {
            item.setIcon(R.drawable.all);
        } else if (selectedTimeSpan.equals("lastcharge_energy")) {
            item.setIcon(R.drawable.lastcharge);
        } else if (selectedTimeSpan.equals("_1days_energy")) {
            item.setIcon(R.drawable._1d);
        } else if (selectedTimeSpan.equals("_1hour_energy")) {
            item.setIcon(R.drawable._1h);
        } else if (selectedTimeSpan.equals("_7days_energy")) {
            item.setIcon(R.drawable._7d);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && menu != null) {
            // The hardware menu key opens the overflow item and consumes the event.
            menu.performIdentifierAction(R.id.menu_overflow, 0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH && menu != null) {
            // The search key triggers the search item but still passes the event to the
            // superclass.
            menu.performIdentifierAction(R.id.menu_search, 0);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void openPopup(MenuItem item) {
        // A new popup is built on each call, anchored to the overflow view and sharing
        // menuItemListener with sort(MenuItem).
        overflowPopup = new PopupMenu(this, findViewById(R.id.menu_overflow));
        overflowPopup.setOnMenuItemClickListener(menuItemListener);
        overflowPopup.inflate(R.menu.overflow);
        overflowPopup.show();
    }

    public void sort(MenuItem item) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu_overflow));
        // The sort popup uses the same listener, so its items must use the ids handled there; any
        // other id returns false.
        popup.setOnMenuItemClickListener(menuItemListener);
        //Inflating the Popup using xml file
        popup.inflate(R.menu.sort_overflow);

        popup.show();
    }

    public void sort(boolean descending) {
        if (descending) {
            // sortType is kept for later requestData calls and child rows; the reload itself
            // reorders only the model already loaded.
            sortType = "5";
            reloadSortedDescending();
        } else {
            sortType = "1";
            reloadSortedAscending();
        }
    }



}

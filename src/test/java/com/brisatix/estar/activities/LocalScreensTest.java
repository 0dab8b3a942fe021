/*
 * Robolectric tests of the app's local energy screens: the warning and all-apps tabs of
 * LocalTabsActivity, the per-app energy profile in LocalDetailActivity, and the expandable list of
 * LocalActivity. Before each test, the test server is started and the phone is seeded with two
 * running apps and their stored runs. Static service state (the warning list and the running flag)
 * and the remembered tab are then reset, because they outlive each activity. The detail tests
 * write their own usage samples and build the profile intent by hand, so the percentages and times
 * the screen shows can be traced from those inputs.
 */
package com.brisatix.estar.activities;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.TestSupport;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.services.EstarService;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LocalScreensTest {
    /**
     * One clock reading per test, shared by every run and sample below, so time-range boundaries
     * fall in the same place for all of them.
     */
    final long now = System.currentTimeMillis();

    @Before
    public void phone() throws Exception {
        // Points the app's server and search settings at the local test server, which supplies the
        // substitute apps in the profile test.
        TestSupport.server();
        TestSupport.storedRuns();
        // as a visit that ended on the all-apps page leaves it
        LocalTabsActivity.tabIndex = 1;
        // warningApps and running are static on the service, so they are cleared and set here;
        // otherwise a warning left by an earlier test could appear in this one.
        EstarService.warningApps.clear();
        EstarService.running = true;
    }

    private String rows(RecyclerView list) {
        // Idles the looper first so pending adapter updates reach the rows before their text is
        // read.
        TestSupport.idle();
        return TestSupport.text(list);
    }

    private AppInfo warning(String pkg, String name, double saving) {
        // Only package, name and battery saving matter to the warning rows; the other constructor
        // arguments are empty strings or -1.
        AppInfo app = new AppInfo(pkg, name, "", "", "", -1, "", -1);
        app.setBatterySave(saving);
        return app;
    }

    @Test
    public void warningsAreListedStopOpensTheAppSettingsAndAStoppedAppLeavesTheList() {
        EstarService.warningApps.addAll(Arrays.asList(warning("com.example.chat", "Chat Now", 9600),
                warning("com.example.torch", "Torch Light", 700)));
        ActivityController<LocalTabsActivity> controller = Robolectric.buildActivity(LocalTabsActivity.class).setup();
        LocalTabsActivity tabs = controller.get();
        // With warnings pending, the activity opens on tab 0, even though tabIndex was left at 1.
        assertEquals(0, LocalTabsActivity.tabIndex);
        assertNull(tabs.menu.findItem(R.id.menu_show_time));
        RecyclerView list = (RecyclerView) tabs.warningTab.getView().findViewById(R.id.recyclerViewAllApps);
        // The rows expect a saving of 9600 to show as +02 : 40 and 700 as +00 : 11, that is whole
        // minutes of seconds with the remainder dropped (9600 s = 160 min; 700 s = 11 min 40 s).
        assertTrue(rows(list).contains("Chat Now|+02 : 40|STOP|Torch Light|+00 : 11|STOP|"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stopButton).performClick();
        Intent stop = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, stop.getAction());
        assertEquals("package:com.example.chat", stop.getDataString());

        // Chat Now is no longer among the running processes, so resuming drops it from the
        // warnings and leaves one entry.
        TestSupport.running(new String[]{"com.example.torch", "com.example.radio"}, new int[][]{{10051, 999999}, {10052, 999997}});
        controller.pause().resume();
        TestSupport.waitFor(() -> !rows(list).contains("Chat Now"));
        assertEquals(1, EstarService.warningApps.size());
        assertTrue(rows(list).contains("Torch Light"));

        // A dismiss-warning broadcast naming a package removes that app's warning without any
        // resume.
        tabs.sendBroadcast(new Intent("dismiss-warning").putExtra("extra", "com.example.torch"));
        TestSupport.waitFor(() -> !rows(list).contains("Torch Light"));
        assertEquals(0, EstarService.warningApps.size());
    }

    @Test
    public void allAppsShowEachTimeRangeInBothOrders() {
        // A second torch run, 600 s in the foreground, ended 19 hours ago, and the last charge is
        // set 30 hours back, so the default range covers it.
        TestSupport.run("com.example.torch", "Torch Light", 600, 500, 0, 0, now - 20 * 3600000L, now - 19 * 3600000L);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("last-charge-time-direct", now - 30 * 3600000L).commit();
        LocalTabsActivity tabs = Robolectric.buildActivity(LocalTabsActivity.class).setup().get();
        tabs.selectTab(1);
        RecyclerView list = (RecyclerView) tabs.localTab.getView().findViewById(R.id.recyclerViewAllApps);
        TestSupport.waitFor(() -> rows(list).contains("Torch Light"));
        // Since the last charge, the torch totals 600 + 60 s = 11 minutes, shown as 00 : 11, and
        // Chat Now's 1800 s shows as 00 : 30; both have no background time.
        assertTrue(rows(list), rows(list).contains("Chat Now|00 : 30(F) + 00 : 00(B)|DETAIL|Torch Light|00 : 11(F) + 00 : 00(B)|DETAIL|"));

        // The menu listener is called directly with a fake item, which switches the range without
        // opening the menu.
        tabs.menuClickListener.onMenuItemClick(new RoboMenuItem(R.id.action_show_1hour));
        // the torch's long run ended 19 hours ago, outside the last hours
        TestSupport.waitFor(() -> rows(list).contains("Torch Light|00 : 01(F)"));
        // In the one-hour range only the torch's 60 s run counts, shown as 00 : 01.
        assertTrue(rows(list), rows(list).contains("Torch Light|00 : 01(F)"));
        tabs.menuClickListener.onMenuItemClick(new RoboMenuItem(R.id.action_show_1day));
        // Switching to one day brings the 19-hour-old run back, so the total returns to 00 : 11.
        TestSupport.waitFor(() -> rows(list).contains("Torch Light|00 : 11(F)"));

        tabs.localTab.sort(true);
        // Sorting one way puts the torch first; the other order is checked only for Chat Now being
        // present.
        assertTrue(rows(list), rows(list).startsWith("Torch Light"));
        tabs.localTab.sort(false);
        assertTrue(rows(list), rows(list).contains("Chat Now"));

        // On this tab the row button with the stopButton id reads DETAIL and opens the app's
        // energy profile, which here receives a battery saving of 0.0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stopButton).performClick();
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.example.torch", detail.getStringExtra("pkg-name"));
        assertEquals(0.0, detail.getDoubleExtra("battery-save", -1), 0);
    }

    private void sample(int fg, float cpu, float network, float screen, long start, long end) {
        // Stores one usage sample for Chat Now: fg marks foreground (1) or background (0), and the
        // cpu, network and screen values are what the profile turns into shares.
        ContentValues detail = new ContentValues();
        detail.put("pkg_name", "com.example.chat");
        detail.put("fg", fg);
        detail.put("cpu", cpu);
        detail.put("network", network);
        detail.put("screen", screen);
        detail.put("gps", 0);
        detail.put("gpu", 0);
        detail.put("camera", 0);
        detail.put("start_time", start);
        detail.put("end_time", end);
        EnergyDatabase db = new EnergyDatabase(context());
        db.saveRuns(new ArrayList<ContentValues>(), new ArrayList<>(Arrays.asList(detail)));
        db.close();
    }

    private LocalDetailActivity detail(String range) {
        // A foreground sample from half an hour ago (cpu 100, screen 50) and a background sample
        // from ten hours ago (network 30); which of them count depends on the range.
        sample(1, 100, 0, 50, now - 1800000, now - 1700000);
        sample(0, 0, 30, 0, now - 10 * 3600000L, now - 10 * 3600000L + 100000);
        // Builds the intent the profile expects, with 1800 s of foreground time and 3600 s of
        // background time; range picks the time window.
        Intent intent = new Intent(context(), LocalDetailActivity.class)
                .putExtra("pkg-name", "com.example.chat").putExtra("app-name", "Chat Now")
                .putExtra("fg-energy", 1800L).putExtra("bg-energy", 0L).putExtra("fg_time", 1800L)
                .putExtra("bg_time", 3600.0).putExtra("nor-energy", 1800L).putExtra("extra", range)
                .putExtra("cdf", 0.9).putExtra("user-count", "5,000,000").putExtra("battery-save", 9600.0);
        return Robolectric.buildActivity(LocalDetailActivity.class, intent).setup().get();
    }

    private String shown(LocalDetailActivity detail, int id) {
        View view = detail.findViewById(id);
        // Returns "hidden" for a view that is not visible, so one string comparison covers both
        // text and visibility.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "hidden";
    }

    @Test
    public void theEnergyProfileChartsTheStoredSamplesOfItsTimeRange() {
        // The last charge was 5 hours ago, so the 10-hour-old background sample falls outside the
        // range and the background section stays hidden.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("last-charge-time-direct", now - 5 * 3600000L).commit();
        LocalDetailActivity detail = detail("lastcharge_energy");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fgLinearLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.bgLinearLayout).getVisibility());
        assertTrue(((LinearLayout) detail.findViewById(R.id.powerDrawLinearLayout)).getChildAt(0) instanceof GraphicalView);
        // Only the foreground sample counts: cpu 100 / (100 + 50) = 66.67% and screen 50 / 150 =
        // 33.33%. Network has no share, so its view is hidden.
        assertEquals("66.67%", shown(detail, R.id.cpuFgTextView));
        assertEquals("33.33%", shown(detail, R.id.screenFgTextView));
        assertEquals("hidden", shown(detail, R.id.networkFgTextView));
        // The times come from the intent, not from the samples: 1800 s shows as 00 : 30 and 3600 s
        // as 01 : 00.
        assertEquals("00 : 30", shown(detail, R.id.fgTimeTextView));
        assertEquals("01 : 00", shown(detail, R.id.bgTimeTextView));

        detail.menuItemClickListener.onMenuItemClick(new RoboMenuItem(R.id.action_show_1day));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bgLinearLayout).getVisibility());
        // In the one-day range both samples count, and shares are taken over their sum of 180:
        // network 30 / 180 = 16.67% and cpu 100 / 180 = 55.56%.
        assertEquals("16.67%", shown(detail, R.id.networkBgTextView));
        assertEquals("55.56%", shown(detail, R.id.cpuFgTextView));
    }

    @Test
    public void theCallersRangeHoldsOnRefresh() {
        // In the one-hour range the ten-hour-old background sample is outside the window, so the
        // background section is hidden both before and after the refresh.
        LocalDetailActivity detail = detail("_1hour_energy");
        assertEquals(View.GONE, detail.findViewById(R.id.bgLinearLayout).getVisibility());
        detail.menuItemClickListener.onMenuItemClick(new RoboMenuItem(R.id.action_refresh));
        assertEquals(View.GONE, detail.findViewById(R.id.bgLinearLayout).getVisibility());
    }

    @Test
    public void theProfileStopsTheAppAndOffersSubstitutesFromTheServer() {
        LocalDetailActivity detail = detail("lastcharge_energy");
        // The stop section is visible for this profile, and its button opens the app's settings
        // page by package URI.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.stopLayout).getVisibility());
        detail.findViewById(R.id.stopButton).performClick();
        assertEquals("package:com.example.chat", shadowOf(detail).getNextStartedActivity().getDataString());

        RecyclerView substitutes = (RecyclerView) detail.findViewById(R.id.substituteAppsRecyclerView);
        TestSupport.waitFor(() -> substitutes.getAdapter() != null);
        // The substitutes load from the test server in the background, so the test waits for an
        // adapter before counting its two items.
        assertEquals(2, substitutes.getAdapter().getItemCount());
        TestSupport.idle();
        assertTrue(TestSupport.text(substitutes).contains("Friend Finder|Meet Apps|"));

        // a card tapped while the list is being updated has no position and opens nothing
        View card = substitutes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card);
        // notifyDataSetChanged before any new layout leaves the holder without an adapter
        // position, which is the case the click below exercises.
        substitutes.getAdapter().notifyDataSetChanged();
        card.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theLoadingDialogClosesWithTheLocalList() {
        ActivityController<LocalActivity> controller = Robolectric.buildActivity(LocalActivity.class).setup();
        // The dialog is shown during setup and must be dismissed when the activity is destroyed.
        android.app.ProgressDialog loading = controller.get().loadingDialog;
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void theLocalListExpandsToItsFourButtons() {
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) local.findViewById(R.id.appEntryList);
        // The list fills in the background; two groups, one per stored app, mark it as loaded.
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertTrue(TestSupport.text(adapter.getGroupView(0, false, null, list)).startsWith("Chat Now|"));
        list.expandGroup(0);
        // The expanded group's single child row holds the four action buttons, each checked in
        // turn below.
        View buttons = adapter.getChildView(0, 0, true, null, list);

        buttons.findViewById(R.id.stopButton).performClick();
        assertEquals("package:com.example.chat", shadowOf(local).getNextStartedActivity().getDataString());
        buttons.findViewById(R.id.similarButton).performClick();
        Intent similar = shadowOf(local).getNextStartedActivity();
        assertEquals(RelatedDetailActivity.class.getName(), similar.getComponent().getClassName());
        // The similar-apps screen receives the package name in its category extra.
        assertEquals("com.example.chat", similar.getStringExtra("category"));
        buttons.findViewById(R.id.detailButton).performClick();
        assertEquals(LocalDetailActivity.class.getName(), shadowOf(local).getNextStartedActivity().getComponent().getClassName());
        buttons.findViewById(R.id.settingButton).performClick();
        // The setting button opens the store page URL stored with the app's run (its gp_url).
        assertEquals("https://play.google.com/store/apps/details?id=com.example.chat", shadowOf(local).getNextStartedActivity().getDataString());
    }
}

/*
 * Robolectric tests of the home screen (ScanActivity) and the screens it opens: the first-run
 * terms and guide, the grid of battery hogs and recent apps, the drag-to-stop flow, the drawer and
 * overflow menus, help and history. Most tests seed two installed, running apps with stored runs
 * through TestSupport.storedRuns(), then use home() to build the activity and wait for its
 * background scan to fill the grid. Started activities are read back one at a time from the
 * activity's shadow, so each assertion sees the intent of the action just before it. The grid
 * holds section headers and app tiles, and tile() reaches a tile's clickable view by its adapter
 * position.
 */
package com.brisatix.estar.activities;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.TestSupport;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.services.EstarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Gives every activity a 1000dp-high screen so the lists lay out enough rows for the view-holder
 * lookups these tests make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HomeScreenTest {
    /**
     * Default shared preferences, where the tests read the flags the screens write.
     */
    SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // lastRefreshTime is static and outlives one activity, so it is reset to -1 before each
        // test; without this, a refresh time left by an earlier test could change what this one
        // sees.
        ScanActivity.lastRefreshTime = -1;
    }

    /**
     * Kept so tests can drive the later lifecycle steps (pause, resume, destroy) of the activity
     * home() built.
     */
    ActivityController<ScanActivity> controller;

    private ScanActivity home() {
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity home = controller.get();
        // With storedRuns() the grid reaches four items: two section headers plus the two apps,
        // the hog at position 1 and the recent app at 3. Tests that read tiles depend on this
        // layout.
        TestSupport.waitFor(() -> home.appAdapter != null && home.appAdapter.getItemCount() == 4);
        return home;
    }

    private Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private View tile(ScanActivity home, int position) {
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerViewOpenApps);
        // Returns the first child of the item view, which is the view that takes the tile's clicks
        // and long clicks; it is null-unsafe if the position has not been laid out.
        return ((ViewGroup) grid.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    @Test
    public void theFirstRunAsksForTheTermsOpensTheGuideAndStartsTheService() {
        // No storedRuns() here, so new_install_ is unset and the first-run path with the terms
        // dialog runs.
        TestSupport.phone(80, 0);
        ScanActivity home = Robolectric.buildActivity(ScanActivity.class).setup().get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of Service", shadowOf(terms).getTitle());
        // Accepting the terms is what writes the first-run preferences and opens the guide checked
        // below.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertFalse(prefs.getBoolean("new_install_", true));
        assertEquals(GuidePageActivity.class.getName(), next(home).getComponent().getClassName());
        assertFalse(prefs.getBoolean("first-run", true));
        assertTrue(prefs.getBoolean("start-service", false) && prefs.getBoolean("show-notification", false)
                && prefs.getBoolean("auto-start-permission", false) && !prefs.getBoolean("default-always", true));
        // Advances the looper clock five seconds so work scheduled for later runs, including the
        // service start that the next assertion expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(EstarService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theGuideGoesNextPreviousAndCloses() {
        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        // Pages are found by their text, not by child index, because the pager's child order need
        // not match page order.
        View first = page(pager, "Stop battery hogs");
        // Draws the first page into a 320x480 bitmap so its drawing code runs before the buttons
        // are used.
        first.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        first.findViewById(R.id.nextButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The second page is looked up again after the move, because the pager may have created or
        // rebound it.
        page(pager, "Energy Profile").findViewById(R.id.previousButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        first.findViewById(R.id.closeButton).performClick();
        assertTrue(guide.isFinishing());
    }

    private View page(ViewPager pager, String title) {
        TestSupport.idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (TestSupport.text(pager.getChildAt(i)).contains(title)) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test with the missing title rather than returning null, so a wrong page name
        // fails clearly.
        throw new AssertionError("no page " + title);
    }

    @Test
    public void theHomeShowsTheRemainingTimeTheHogsAndTheRecentApps() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        String screen = TestSupport.text(home.findViewById(R.id.drawer_layout));
        // The expected remaining time, 16 : 00, is the value later compared with 16 : 07 once the
        // recent app is stopped.
        assertTrue(screen, screen.contains("16   :   00|"));
        assertTrue(screen, screen.contains("Battery Hogs|"));
        assertTrue(screen, screen.contains("Recent Apps|"));
        assertTrue(home.appAdapter.isHeaderPosition(2));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) ((RecyclerView) home.findViewById(R.id.recyclerViewOpenApps))
                .getLayoutManager()).getSpanSizeLookup();
        // An app tile takes 2 of the grid's 4 spans, so two tiles share a row, while the header at
        // position 2 takes all 4.
        assertEquals(2, spans.getSpanSize(1));
        assertEquals(4, spans.getSpanSize(2));
        // The hog's saving (+ 02 : 40) must appear above the Recent Apps header and the torch's (+
        // 00 : 07) below it, which shows each app sits in its own section.
        assertTrue(screen, screen.indexOf("+ 02 : 40|") < screen.indexOf("Recent Apps|"));
        assertTrue(screen, screen.indexOf("+ 00 : 07|") > screen.indexOf("Recent Apps|"));
    }

    @Test
    public void leavingTheHomeLetsGoOfTheService() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        controller.pause().stop().destroy();
        // Destroying the activity must unbind the same connection object it bound, which is why
        // the test compares against home.serviceConnection.
        assertTrue(shadowOf(home.getApplication()).getUnboundServiceConnections().contains(home.serviceConnection));
    }

    @Test
    public void rescanReadsTheRunsAgain() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        EnergyDatabase db = new EnergyDatabase(context());
        // Clears every stored run, then stores two light runs of 60 s each, so neither app
        // qualifies as a hog when the grid is rebuilt.
        db.clearAll();
        db.close();
        long now = System.currentTimeMillis();
        TestSupport.run("com.example.chat", "Chat Now", 60, 72, 0, 0, now - 3600000, now - 60000);
        TestSupport.run("com.example.torch", "Torch Light", 60, 72, 0, 0, now - 3600000, now - 60000);
        home.rescan(null);
        // The header moves from position 2 to 1 once the empty hog section collapses to just its
        // header at 0; waiting on that position marks the end of the background rescan.
        TestSupport.waitFor(() -> home.appAdapter.isHeaderPosition(1));
        // no hog left: both recent apps show under their header
        assertTrue(home.appAdapter.isHeaderPosition(1));
        assertEquals(4, home.appAdapter.getItemCount());
    }

    @Test
    public void aTappedTileOpensTheAppsEnergyProfile() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        // Position 1 is the Chat Now hog tile.
        tile(home, 1).performClick();
        Intent detail = next(home);
        assertEquals(LocalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.chat", detail.getStringExtra("pkg-name"));
        assertEquals("Chat Now", detail.getStringExtra("app-name"));
        // The stored run's foreground energy and time (1800 each) travel to the profile in the
        // intent, together with the last-charge range and a saving above 600.
        assertEquals(1800, detail.getLongExtra("fg-energy", 0));
        assertEquals(1800, detail.getLongExtra("fg_time", 0));
        assertEquals("lastcharge_energy", detail.getStringExtra("extra"));
        assertTrue(detail.getDoubleExtra("battery-save", 0) > 600);
    }

    @Test
    public void aTileDroppedOnTheWaterAsksToStopTheApp() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        // A long click on the torch tile (position 3) starts the drag, and the drop on the wave
        // view then asks to stop that app.
        tile(home, 3).performLongClick();
        View wave = home.findViewById(R.id.wave);
        // The drop is dispatched straight to the wave view at (10, 10) with no drag in flight,
        // which is enough to take the drop branch.
        wave.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(10).setY(10).build());
        Intent stop = next(home);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, stop.getAction());
        assertEquals("package:com.example.torch", stop.getDataString());
        // The dropped app stays flagged so that, on return, the screen can tell whether it was
        // stopped.
        assertTrue(home.appAdapter.selectedApp.isFlagged());

        // back from the settings with the app stopped: the time saved counts up to the new remaining time
        TestSupport.running(new String[]{"com.example.chat", "com.example.radio"}, new int[][]{{10050, 999998}, {10052, 999997}});
        // Pausing then resuming stands in for coming back from the settings screen, and resuming
        // is what re-reads the running processes.
        controller.pause().resume();
        // The torch is no longer running and the radio app is new, so the 00 : 07 saving shown for
        // the torch is added: 16 : 00 becomes 16 : 07.
        TestSupport.waitFor(() -> ((TextView) home.findViewById(R.id.remainTimeTextView)).getText().toString().equals("16   :   07"));
        assertEquals("+00   :   07", ((TextView) home.findViewById(R.id.savedBatteryTextView)).getText().toString());
        assertEquals("16   :   07", ((TextView) home.findViewById(R.id.remainTimeTextView)).getText().toString());
    }

    @Test
    public void theDrawerAndTheOverflowOpenTheirScreens() {
        TestSupport.storedRuns();
        ScanActivity home = home();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        // Each menu action starts one activity, and next() pops it straight away, so every
        // assertion sees only the intent of the item just tapped.
        drawer.getMenu().performIdentifierAction(R.id.menu_history, 0);
        assertEquals(HistoryActivity.class.getName(), next(home).getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.menu_rate, 0);
        assertEquals("market://details?id=com.brisatix.estar", next(home).getDataString());
        drawer.getMenu().performIdentifierAction(R.id.menu_comment, 0);
        // Comment opens in the settings activity, which shows the fragment whose class name is
        // passed in EXTRA_SHOW_FRAGMENT.
        assertEquals(CommentFragment.class.getName(), next(home).getStringExtra(SettingActivity.EXTRA_SHOW_FRAGMENT));
        drawer.getMenu().performIdentifierAction(R.id.menu_share, 0);
        assertEquals(Intent.ACTION_CHOOSER, next(home).getAction());
        drawer.getMenu().performIdentifierAction(R.id.menu_fb, 0);
        assertEquals("http://m.facebook.com/exampleapp", next(home).getDataString());

        // The overflow menu only exists after openPopup, so it must be called before overflowMenu
        // is used.
        home.openPopup(null);
        home.overflowMenu.getMenu().performIdentifierAction(R.id.action_setting, 0);
        assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
        home.overflowMenu.getMenu().performIdentifierAction(R.id.action_help, 0);
        assertEquals(HelpActivity.class.getName(), next(home).getComponent().getClassName());
        home.overflowMenu.getMenu().performIdentifierAction(R.id.action_about, 0);
        assertEquals("http://batteryapp.example/estar.php", next(home).getDataString());
        // Upload starts no activity; it sends a force-upload broadcast, so every broadcast sent is
        // searched for that action.
        home.overflowMenu.getMenu().performIdentifierAction(R.id.action_upload, 0);
        boolean sent = false;
        for (Intent intent : shadowOf(home.getApplication()).getBroadcastIntents()) {
            sent |= "force-upload".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void helpHidesTheSampleAndOpensTheGuide() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        CheckBox hide = (CheckBox) help.findViewById(R.id.showLocalSampleCheckBox);
        // The box starts unchecked, and one click writes show-local-sample as false.
        assertFalse(hide.isChecked());
        hide.performClick();
        assertFalse(prefs.getBoolean("show-local-sample", true));
        help.findViewById(R.id.guideButton).performClick();
        assertEquals(GuidePageActivity.class.getName(), next(help).getComponent().getClassName());
    }

    @Test
    public void historyShowsTheStoredApps() {
        TestSupport.storedRuns();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.historyList);
        // One history row per stored app, two after storedRuns().
        assertEquals(2, list.getAdapter().getCount());
        String chat = (String) list.getAdapter().getItem(0);
        // Chat Now's stored 1800 s of foreground time shows as 30min.
        assertTrue(chat, chat.startsWith("Chat Now\nForeground 1.0% in 30min"));
    }
}

/*
 * Tests the local energy store and the models built on it. Before each test, runs are recorded
 * through TestSupport.run. EnergyDatabase must sum them per app, keep totals in 64 bits and close
 * every cursor it opens. EstarApplication and LocalCdfTask must turn the runs into AppInfo lists
 * that share one normaliser. AppStore must reorder apps by CDF, energy or rank in either
 * direction.
 */
package com.brisatix.estar;

import static com.brisatix.estar.TestSupport.context;
import static com.brisatix.estar.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brisatix.estar.database.DatabaseHelper;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.request.LocalCdfTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
    /**
     * Fixed once per test, so every run time and query cut-off is an offset from the same moment.
     */
    final long now = System.currentTimeMillis();

    @Before
    public void runs() {
        TestSupport.phone(80, 0);
        // The first a.one run ends an hour ago and the second starts 30 minutes ago, so a cut-off
        // between them separates the two.
        run("a.one", "One", 10, 100, 20, 200, now - 7200000, now - 3600000);
        run("a.one", "One", 5, 50, 5, 50, now - 1800000, now - 60000);
        run("a.two", "Two", 1, 10, 1, 10, now - 1800000, now - 60000);
    }

    private HashMap<String, String[]> byPackage(ArrayList rows) {
        HashMap<String, String[]> map = new HashMap<>();
        for (Object row : rows) {
            map.put(((String[]) row)[0], (String[]) row);
        }
        return map;
    }

    @Test
    public void runsComeBackSummedPerApp() {
        EnergyDatabase db = new EnergyDatabase(context());
        db.saveApps(new ArrayList<>(Arrays.asList(new AppInfo("a.three", "Three", "", "", "", -1, "", -1),
                new AppInfo("a.four", "Four", "", "", "", -1, "", -1))));
        // -1 means no cut-off; now - 2000000 (about 33 minutes back) drops the a.one run that
        // ended an hour ago.
        HashMap<String, String[]> all = byPackage(db.queryAppSummaries(-1));
        HashMap<String, String[]> recent = byPackage(db.queryAppSummaries(now - 2000000));
        db.close();

        // The two apps with runs plus the two saved without any; the saved ones come back as
        // zeros.
        assertEquals(4, all.size());
        // Columns 4 to 7 sum the run figures as 10+5, 20+5, 100+50 and 200+50, which are the
        // first, third, second and fourth numbers passed to run.
        assertEquals(Arrays.asList("15", "25", "150", "250"), Arrays.asList(all.get("a.one")).subList(4, 8));
        assertEquals(Arrays.asList("0", "0", "0", "0"), Arrays.asList(all.get("a.four")).subList(4, 8));
        // With the cut-off, only apps that have a run after it are listed, so the two saved apps
        // drop out.
        assertEquals(2, recent.size());
        assertEquals(Arrays.asList("5", "5", "50", "50"), Arrays.asList(recent.get("a.one")).subList(4, 8));
    }

    @Test
    public void cumulativeTotalsPastTheIntRangeStayWhole() {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so getting exactly 3000000001 after
        // the second run shows the running total was not held in an int.
        run("a.big", "Big", 1, 3000000000L, 0, 0, now - 600000, now - 300000);
        run("a.big", "Big", 1, 1, 0, 0, now - 300000, now - 60000);
        try (Cursor totals = new DatabaseHelper(context()).getReadableDatabase()
                .rawQuery("select fg_energy from local_apps where pkg_name=?", new String[]{"a.big"})) {
            totals.moveToFirst();
            assertEquals(3000000001L, totals.getLong(0));
        }
    }

    @Test
    public void everyQueryClosesItsCursors() {
        // Clears earlier close-guard reports so that only leaks from the calls below are counted.
        ShadowCloseGuard.reset();
        EnergyDatabase db = new EnergyDatabase(context());
        db.insertBattery(now - 3 * 3600000, 90, 1);
        db.insertBattery(now - 2 * 3600000, 90, 0);
        db.insertBattery(now - 3600000, 80, 0);
        run("a.one", "One", 1, 1, 1, 1, now - 60000, now - 30000);
        db.saveApps(new ArrayList<>(Arrays.asList(new AppInfo("a.one", "One", "", "", "", -1, "", -1))));
        db.queryAppSummaries(-1);
        db.queryAppSummaries(now - 2000000);
        db.queryDetails("a.one", true);
        db.queryAppStats(now - 7200000, "a.one");
        db.countRows("runs");
        db.updateBatteryStats();
        db.close();
        // Fails only on a leak whose stack trace names both a Cursor and EnergyDatabase; leaks
        // from other classes are ignored.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            StringWriter trace = new StringWriter();
            open.printStackTrace(new PrintWriter(trace));
            assertFalse(trace.toString(), trace.toString().contains("Cursor") && trace.toString().contains("EnergyDatabase"));
        }
    }

    @Test
    public void localEnergyFillsTheStoreForATimeKey() {
        TestSupport.install("a.one", "One", 10001);
        TestSupport.install("a.two", "Two", 10002);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putLong("last-charge-time-direct", now - 3 * 3600000).commit();
        EstarApplication app = (EstarApplication) context();
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));

        app.requestAppInfo(handler, 2, Integer.MAX_VALUE, true, "x", "lastcharge_energy", 0, Integer.MAX_VALUE);
        app.requestAppInfo(handler, 2, Integer.MAX_VALUE, true, "x", "_1hour_energy", 0, Integer.MAX_VALUE);
        TestSupport.waitFor(() -> replies.size() == 2);

        assertEquals(1, replies.get(0).what);
        assertEquals(2, replies.get(0).arg2);
        assertEquals(1, replies.get(1).arg2);
        ArrayList<AppInfo> apps = app.getAppsForType(2, "lastcharge_energy");
        assertEquals(2, apps.size());
        AppInfo one = apps.get(0).getPackageName().equals("a.one") ? apps.get(0) : apps.get(1);
        // Energies come back in the order the figures were passed to run, unlike the column order
        // of queryAppSummaries.
        assertEquals(Arrays.toString(new long[]{15, 150, 25, 250}), Arrays.toString(one.getEnergies()));
        // 400 = 150 + 250, the sums of a.one's second and fourth figures (100+50 and 200+50);
        // a.two's 10 + 10 is smaller, so a.one's value is the normaliser.
        assertEquals(400, one.getNormalizedEnergy());
        assertEquals(2, app.getAppsForType(2, "_1hour_energy").size());
    }

    @Test
    public void theWindowGivesEveryAppTheLargestEnergyAsNormaliser() {
        TestSupport.install("a.one", "One", 10001);
        TestSupport.install("a.two", "Two", 10002);
        run("a.two", "Two", 0, 1000, 0, 0, now - 600000, now - 60000);
        List<ArrayList> results = new ArrayList<>();
        WindowListener listener = (apps, fg, bg) -> results.add(apps);
        new LocalCdfTask(listener, "total_energy", context()).execute();
        TestSupport.waitFor(() -> results.size() == 1);

        assertEquals(2, results.get(0).size());
        for (Object app : results.get(0)) {
            // a.two's second and fourth figures add up to 10 + 1000 + 10 = 1020, the largest, and
            // both apps carry that value.
            assertEquals(1020, ((AppInfo) app).getNormalizedEnergy());
        }
        // a.two, which has the larger energy, comes first.
        assertEquals("a.two", ((AppInfo) results.get(0).get(0)).getPackageName());
    }

    private AppInfo app(String pkg, double cdf, long energy, int rank) {
        AppInfo app = new AppInfo(pkg, pkg, "", "", "", -1, "", -1);
        if (cdf >= 0) {
            app.setCdf(-1, cdf);
        }
        app.setEnergies(0, energy, 0, 0);
        app.setRank(1, rank);
        return app;
    }

    private String order(AppStore store) {
        StringBuilder s = new StringBuilder();
        for (AppInfo app : store.getApps("ALL")) {
            s.append(app.getPackageName());
        }
        return s.toString();
    }

    /**
     * Key 5 sorts by CDF, 6 by energy and 1 by rank, with 1 ascending and -1 descending. Example:
     * CDFs 0.2 and 0.5 give c then a, while b, which has no CDF, stays last in both directions.
     * Energies 10, 20, 30 give b, c, a and the reverse. Ranks 1, 2, 3 belong to c, a, b.
     */
    @Test
    public void updateRanksSortsByCdfEnergyAndRank() {
        AppStore store = new AppStore(0, (EstarApplication) context());
        store.addApp("a", app("a", 0.5, 30, 2), "ALL");
        store.addApp("b", app("b", -1, 10, 3), "ALL");
        store.addApp("c", app("c", 0.2, 20, 1), "ALL");
        store.updateRanks(5, 1, "ALL");
        assertEquals("cab", order(store));
        store.updateRanks(5, -1, "ALL");
        assertEquals("acb", order(store));
        store.updateRanks(6, 1, "ALL");
        assertEquals("bca", order(store));
        store.updateRanks(6, -1, "ALL");
        assertEquals("acb", order(store));
        store.updateRanks(1, 1, "ALL");
        assertEquals("cab", order(store));
        store.updateRanks(1, -1, "ALL");
        assertEquals("bac", order(store));
        // Reordering leaves the last-update time at zero.
        assertTrue(store.getLastUpdateTime() == 0);
    }
}

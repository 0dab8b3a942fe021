/*
 * Robolectric tests of EstarService. Before each test two apps are installed and shown as running,
 * the chat app under this JVM's own process id. start() builds and starts the service and blocks
 * until usage.xml in the files directory holds a startup entry; tests then change the battery
 * through TestSupport.phone, send broadcasts or call the service directly, and check the
 * DatabaseHelper tables, the log, the preferences and what the shadows recorded. The service field
 * lets stop() destroy whatever a test left running.
 */
package com.brisatix.estar.services;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.telephony.SignalStrength;

import com.brisatix.estar.TestSupport;
import com.brisatix.estar.database.DatabaseHelper;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.EventLogger;
import com.brisatix.estar.utility.AppDataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    ServiceController<EstarService> service;
    final File log = new File(context().getFilesDir(), "usage.xml");

    @Before
    public void phone() throws Exception {
        TestSupport.server();
        TestSupport.install("com.example.chat", "Chat Now", 10030);
        TestSupport.install("com.example.torch", "Torch Light", 10031);
        // the chat app's process is this test's own, which the service can read in /proc
        TestSupport.running(new String[]{"com.example.chat", "com.example.torch"},
                new int[][]{{10030, (int) ProcessHandle.current().pid()}, {10031, 999999}});
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    private void start() {
        // startCommand(0, 1) passes no flags and start id 1; waiting for the startup entry means
        // later steps act on a service that has already written to its log.
        service = Robolectric.buildService(EstarService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> read(log).contains("<startup"));
    }

    private static String read(File file) {
        try {
            // Gives "" for a missing or unreadable file, so waitFor predicates keep polling
            // instead of throwing while the log is not yet written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private int count(String sql) {
        SQLiteDatabase db = new DatabaseHelper(context()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // Reads the first column of the first row; getInt truncates a fractional result, so an
            // energy total of 0.7 would count as 0 and fail the > 0 check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void theServiceSamplesARunningAppAndStoresItsEnergy() throws Exception {
        TestSupport.phone(80, 0);
        start();
        Thread.sleep(1000);
        // After a one-second pause this thread spins for 1.5 s; since the chat app's process is
        // this JVM, the spin is CPU time the service can see for it. busy gains 1 on the first
        // step, so the later assert on it always holds.
        long end = System.currentTimeMillis() + 1500;
        double busy = 0;
        while (System.currentTimeMillis() < end) {
            busy += Math.sqrt(busy + 1);
        }
        // Turning the screen off is what the test then waits on for runs rows to appear.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor(() -> count("select count(*) from runs") > 0);

        assertTrue(busy > 0);
        assertTrue(count("select sum(fg_energy + bg_energy) from runs where pkg_name='com.example.chat'") > 0);
        assertEquals(1, count("select count(*) from local_apps where pkg_name='com.example.chat'"));
        assertTrue(count("select count(*) from detail where pkg_name='com.example.chat' and cpu > 0") > 0);
        TestSupport.waitFor(() -> read(log).contains("name=\"com.example.chat\""));
        assertTrue(read(log).contains("<energy all="));
    }

    private AppInfo saving(String pkg, double saving) {
        AppInfo app = new AppInfo(pkg, pkg, "", "", "", -1, "", -1);
        app.setSavedEnergy(saving);
        return app;
    }

    @Test
    public void theNotificationShowsEachAppWorthStoppingOnce() {
        TestSupport.phone(80, 0);
        start();
        // Three copies of the chat app at saving 900 and the torch app at 700; the asserts expect
        // the chat app once and the torch app not at all in warningApps.
        AppDataHolder.getInstance().recentApps = new java.util.ArrayList(java.util.Arrays.asList(
                saving("com.example.chat", 900), saving("com.example.chat", 900), saving("com.example.chat", 900)));
        AppDataHolder.getInstance().unusedApps = new java.util.ArrayList(java.util.Arrays.asList(saving("com.example.torch", 700)));
        service.get().showNotification(true);

        assertEquals(1, EstarService.warningApps.size());
        assertEquals("com.example.chat", EstarService.warningApps.get(0).getPackageName());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().contentView);
    }

    @Test
    public void signalChangesAreLoggedWhileTheServiceRuns() {
        TestSupport.phone(80, 0);
        start();
        java.util.List<String> signals = new java.util.ArrayList<>();
        EventLogger recording = new EventLogger(context(), new Object(), new Object()) {
            @Override
            public void logEvent(String key, long time, String value) {
                signals.add(key + "=" + value);
            }
        };
        EstarService running = service.get();
        EventLogger logger = running.eventLogger;
        // The recorder is swapped in only around the signal change and the original restored in
        // finally, so the service has its own logger again for the rest of the test.
        running.eventLogger = recording;
        try {
            // the phone's signal text is made of key=value tokens
            shadowOf(running.telephony).setSignalStrength(new SignalStrength());
        } finally {
            running.eventLogger = logger;
        }
        assertEquals("[cellularSignal=-100]", signals.toString());

        service.destroy();
        // Cleared so the @After step does not destroy the service a second time.
        service = null;
        // The recorder is put back after destroy and the signal changed again; the list still
        // holding one entry shows the destroyed service logged nothing more.
        running.eventLogger = recording;
        shadowOf(running.telephony).setSignalStrength(new SignalStrength());
        assertEquals(1, signals.size());
    }

    @Test
    public void forceUploadSendsTheLogToTheServer() {
        TestSupport.phone(80, 0);
        File upload = new File("target/uploads/usage.zip");
        // Deleted first, so waiting on exists() cannot pass on a file left by an earlier run.
        upload.delete();
        start();
        context().sendBroadcast(new Intent("force-upload"));
        TestSupport.waitFor(upload::exists);
        assertTrue(upload.length() > 0);
    }

    @Test
    public void anUnplugPrunesTheBatteryHistory() {
        long now = System.currentTimeMillis();
        // A chat run from nine to eight days ago (86400000 ms is one day), which the unplug is
        // expected to prune.
        TestSupport.run("com.example.chat", "Chat Now", 1, 1, 1, 1, now - 9 * 86400000L, now - 8 * 86400000L);
        TestSupport.phone(90, 1);
        start();
        TestSupport.phone(85, 1);
        assertEquals(2, count("select count(*) from battery"));
        // phone(84, 0) is the unplug: battery keeps the two rows it had while plugged, the old run
        // goes, and both battery-level preferences become 84.
        TestSupport.phone(84, 0);

        assertEquals(2, count("select count(*) from battery"));
        assertEquals(0, count("select count(*) from runs"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        assertEquals(84, prefs.getInt("last-charge-battery-level", -1));
        assertEquals(84, prefs.getInt("remain-battery", -1));
    }

    @Test
    public void startupStartsTheServiceOnlyWhileAutoStartIsAllowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        prefs.edit().putBoolean("auto-start-permission", false).commit();
        // With auto-start-permission false the boot broadcast starts nothing; with it true it
        // starts EstarService and also stores start-service as true.
        new StartupReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf((android.app.Application) context()).getNextStartedService());

        prefs.edit().putBoolean("auto-start-permission", true).commit();
        new StartupReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(EstarService.class.getName(),
                shadowOf((android.app.Application) context()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("start-service", false));
    }
}

package com.brisatix.estar;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.brisatix.estar.database.EnergyDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * What the tests share: the stand-in server pointed at by the app's settings, the phone's battery,
 * and waiting for the app's background work.
 */
public class TestSupport {
    /**
     * Static, so one server serves every test in the JVM.
     */
    private static StandInServer server;

    /**
     * Starts the stand-in server once and points the server and search settings at it.
     */
    public static StandInServer server() throws IOException {
        if (server == null) {
            // Port 0 takes any free port. Uploads land under target/uploads, where ServerTest
            // looks for usage.zip.
            server = new StandInServer(0, new File("stubs/catalogue.tsv"), new File("target/uploads"));
        }
        // Set on every call, not only the first, because a test may repoint estar.server at
        // another server.
        System.setProperty("estar.server", server.base());
        System.setProperty("estar.search", server.base());
        return server;
    }

    /**
     * The phone: its id, and its battery as the sticky broadcast reports it.
     */
    public static void phone(int level, int plugged) {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5a1");
        // Manual brightness mode (0) at 128.
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // A scale of 100 makes the level a percentage.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // Sticky, so a later registration for battery changes still receives it. idle() delivers
        // it to receivers already registered.
        context().sendStickyBroadcast(battery);
        idle();
    }

    /**
     * Installs an app under its own uid, as the package manager knows it.
     */
    public static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        // Maps the uid to the package in both directions, so lookups by uid find the app.
        shadowOf(context().getPackageManager()).setPackagesForUid(uid, pkg);
        shadowOf(context().getPackageManager()).setNameForUid(uid, pkg);
        // Forces full alpha so each icon is an opaque colour that differs per package.
        shadowOf(context().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF000000 | pkg.hashCode()));
    }

    /**
     * The processes the activity manager reports as running: {uid, pid} each, named by package.
     */
    public static void running(String[] packages, int[][] uidPids) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < packages.length; i++) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    packages[i], uidPids[i][1], new String[]{packages[i]});
            // The constructor takes the process name, the pid and the package list but not the
            // uid, so the uid is set here.
            process.uid = uidPids[i][0];
            processes.add(process);
        }
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(processes);
    }

    /**
     * Stores one run of an app (times in seconds, energies as the database keeps them).
     */
    public static void run(String pkg, String name, long fgTime, long fgEnergy, long bgTime, long bgEnergy, long start, long end) {
        ContentValues run = new ContentValues();
        run.put("pkg_name", pkg);
        run.put("app_name", name);
        run.put("company", "");
        run.put("fg_time", fgTime);
        run.put("bg_time", bgTime);
        run.put("fg_energy", fgEnergy);
        run.put("bg_energy", bgEnergy);
        run.put("start_time", start);
        run.put("end_time", end);
        run.put("gp_url", "https://play.google.com/store/apps/details?id=" + pkg);
        // Each call opens and closes its own database. The second list passed to saveRuns is
        // empty.
        EnergyDatabase db = new EnergyDatabase(context());
        db.saveRuns(new ArrayList<>(Arrays.asList(run)), new ArrayList<ContentValues>());
        db.close();
    }

    /**
     * Two running apps with an hour of stored runs: a battery hog (Chat Now) and a light recent
     * app (Torch Light), on a phone at 80 % with a learnt capacity; first run already done.
     */
    public static void storedRuns() {
        phone(80, 0);
        // commit() writes synchronously, so the values are stored before any activity reads them.
        // The false flags skip the terms dialog and the guide.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt("battery-capacity", 1800000).putBoolean("new_install_", false)
                .putBoolean("new_feature", false).commit();
        install("com.example.chat", "Chat Now", 10050);
        install("com.example.torch", "Torch Light", 10051);
        running(new String[]{"com.example.chat", "com.example.torch"}, new int[][]{{10050, 999998}, {10051, 999999}});
        long now = System.currentTimeMillis();
        // Chat Now: 1800 s (30 min) in the foreground with energy 1800. Torch Light: 60 s with 72.
        run("com.example.chat", "Chat Now", 1800, 1800, 0, 0, now - 3600000, now - 60000);
        run("com.example.torch", "Torch Light", 60, 72, 0, 0, now - 3600000, now - 60000);
    }

    /**
     * The text of every visible view under the view.
     */
    public static String text(android.view.View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(android.view.View view, StringBuilder text) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            // Each text ends in "|", so tests can match a whole text such as "Battery Hogs|".
            text.append(((android.widget.TextView) view).getText()).append("|");
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Capped at ten seconds and returns without failing, so the caller's own assertion reports
        // the timeout.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

/*
 * Runs one scan at a time over the running apps and keeps the main screen's battery gauge current.
 * scan() reads the battery and the running package names, then starts LocalCdfTask and
 * RecentCdfTask, which report back through onWindowReady, onDataReady and onFinished. The first
 * two keep only running apps whose saving falls in their range, and every report calls stepDone,
 * which passes both lists to the callback. pendingApps counts the reports and blocks a new scan
 * while it holds one to three entries. The battery receiver registered in the constructor redraws
 * the gauge on each battery change until unregister is called.
 */
package com.brisatix.estar.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.request.LocalCdfTask;
import com.brisatix.estar.request.RecentCdfTask;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;

/**
 * Scans the running apps for EstarMainActivity as ScanActivity does: the battery hogs since the
 * last charge and the recent apps, handed to the callback; it also keeps the battery gauge.
 */
public class Scanner implements DataListener, WindowListener {
    final EstarMainActivity activity;
    final ResultCallback callback;
    final SharedPreferences prefs;
    /**
     * The finished scan steps; four mean the scan is done.
     */
    ArrayList pendingApps = new ArrayList();
    /**
     * Not cleared when a scan starts, so until onWindowReady replaces it the callback still gets
     * the previous scan's list.
     */
    ArrayList<AppInfo> unusedApps = new ArrayList<>();
    ArrayList<AppInfo> recentApps = new ArrayList<>();
    /**
     * Filled at the start of each scan; both result filters keep only apps whose package is in it.
     */
    ArrayList runningPackages = new ArrayList();
    boolean windowReady, recentReady;
    int batteryPercent, remainingTime;

    /**
     * Shows on the remaining-time view the text a message carries under "time-str".
     */
    Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            activity.remainTimeView.setText(msg.getData().getString("time-str"));
            return true;
        }
    });

    /**
     * The gauge sweeps up to the battery level while the scan runs.
     */
    Handler progressBarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the sweep as a percentage: with the battery at 80 and arg1 at 50 the gauge
            // shows 40.
            showGauge(batteryPercent * msg.arg1 / 100);
            return true;
        }
    });

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readBattery();
            showGauge(batteryPercent);
        }
    };

    public Scanner(EstarMainActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The receiver is registered on the activity given here, so unregister must be called with
        // that same activity.
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void readBattery() {
        batteryPercent = BatteryUtils.getBatteryLevel(activity, prefs);
        // Kept in a field because every gauge message also carries it (see showGauge).
        remainingTime = BatteryUtils.getSavedEnergy(prefs, BatteryUtils.computeEnergy(prefs, batteryPercent, -1, -1), activity, -1);
    }

    private void showGauge(int value) {
        Message msg = activity.gaugeHandler.obtainMessage();
        // The gauge gets the shown value and the remaining time together in one int array.
        msg.obj = new int[]{value, remainingTime};
        activity.gaugeHandler.sendMessage(msg);
    }

    /**
     * Counts the remaining battery time up on the screen, then scans.
     */
    public void resume() {
        readBattery();
        // readBattery runs first so the time runner gets the current remaining time.
        new Thread(new ScannerTimeRunner(this, 0, remainingTime)).start();
        scan(false);
    }

    public void scan(boolean all) {
        // A scan is running while one to three steps are in; an empty list (no scan yet) or four
        // entries (done) lets a new one start.
        if (pendingApps.size() > 0 && pendingApps.size() < 4) {
            return;
        }
        if (all) {
            // Only a full scan clears the stopped apps kept in the preferences.
            BatteryUtils.clearStoppedApps(prefs);
        }
        readBattery();
        runningPackages = SystemReader.getRunningPackageNames(activity);
        // Reset after the guard above, so from here on a second call to scan returns early until
        // this scan has finished.
        pendingApps = new ArrayList();
        windowReady = false;
        recentReady = false;
        new LocalCdfTask(this, "lastcharge_energy", activity).execute();
        new RecentCdfTask(this, activity).execute();
        new Thread(new ScannerProgressRunnable(this)).start();
    }

    @Override
    public void onWindowReady(ArrayList apps, long totalForeground, long totalBackground) {
        unusedApps = new ArrayList<>();
        for (Object object : apps) {
            AppInfo app = (AppInfo) object;
            // Only running apps with a saving above 600 count as unused battery hogs.
            if (runningPackages.contains(app.getPackageName()) && app.getBatterySaving() > 600) {
                unusedApps.add(app);
            }
        }
        windowReady = true;
        stepDone();
    }

    @Override
    public void onDataReady(ArrayList apps) {
        recentApps = new ArrayList<>();
        for (Object object : apps) {
            AppInfo app = (AppInfo) object;
            // The recent list keeps savings strictly between 20 and 900, so an app at 700 appears
            // here and also in the unused list.
            if (runningPackages.contains(app.getPackageName())
                    && app.getBatterySaving() > 20 && app.getBatterySaving() < 900) {
                recentApps.add(app);
            }
        }
        recentReady = true;
        stepDone();
    }

    @Override
    public void onFinished() {
        // Ends the recent step even when no recent data came, so the scan can still reach four
        // entries.
        recentReady = true;
        stepDone();
    }

    private void stepDone() {
        // Each report adds one entry, whichever step it comes from.
        pendingApps.add(null);
        if (windowReady && recentReady) {
            // Once both steps are in, the count is padded to four, which marks the scan done and
            // lets scan() start again.
            while (pendingApps.size() < 4) {
                pendingApps.add(null);
            }
        }
        // Called on every step, so the callback sees partial results as each task reports.
        callback.onResults(unusedApps, recentApps);
    }

    public void unregister(EstarMainActivity activity) {
        activity.unregisterReceiver(batteryReceiver);
    }
}

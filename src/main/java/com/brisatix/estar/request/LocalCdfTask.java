/*
 * Builds the list of per-app energy statistics for one time window, asks a server for each app's
 * CDF values, and then hands the list to a WindowListener. As an AsyncTask, doInBackground runs
 * runLoad, which resets apps and calls loadEnergyData. That method picks the window from
 * requestType, queries EnergyDatabase and fills apps through collectApps, which also adds up the
 * totalEnergy and totalTime sums. onPostExecute then runs requestCdf on the main thread, which
 * starts a RemoteCdfTask with this task as its DataListener. The consumer hears back through
 * onDataReady or onFinished, and both report the sums gathered in the background.
 */
package com.brisatix.estar.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.EnergyComparator;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class contains logic for collecting the energy statistics within a
 * monitoring window.
 */
public class LocalCdfTask
        extends AsyncTask<String, Void, Boolean>
        implements DataListener {
    private final SharedPreferences prefs;
    Context context;

    /**
     * AppInfo list, recreated by runLoad on each run and passed to RemoteCdfTask, which updates
     * these same objects in place.
     */
    ArrayList apps;

    WindowListener consumer;

    String requestType;

    /**
     * Both sums are reset in loadEnergyData before collectApps adds each row to them, including
     * this app's own row.
     */
    private long totalEnergy;
    private long totalTime;

    private String tag = "LOCAL-APP-REQUEST";


    public LocalCdfTask(WindowListener consumer, String requestType, Context context) {
        this.consumer = consumer;
        this.requestType = requestType;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Turns each database row into an AppInfo and deletes the stored data of packages that no
     * longer resolve. maxAt and denomAt arrive as zero and are accumulated locally: maxAt becomes
     * the largest cpu + network seen and is set on every collected app afterwards, while denomAt
     * sums cpu + network only when sys is true. Closes db when done.
     */
    private void collectApps(EnergyDatabase db, ArrayList<String[]> sql_apps, boolean sys, long timeSpan, long end, long maxAt, long denomAt, PackageManager pm){
        for (int i = 0; i < sql_apps.size(); i++) {
            String[] row = sql_apps.get(i);

            String pkgName = row[0];
            String name = row[1];

            if (name == null || name.isEmpty()) continue;

            PackageInfo pInfo = null;
            try {
                pInfo = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // An uninstalled package makes getPackageInfo throw and leaves pInfo null, so the row
            // is removed from the database and adds nothing to the totals.
            if (pInfo == null) {
                db.deleteApp(pkgName);
                continue;
            }

            String cat = row[3];

            long totalEnergy = Long.parseLong(row[4]);
            long wakelock = Long.parseLong(row[5]);
            long cpu = Long.parseLong(row[6]);
            long network = Long.parseLong(row[7]);

            float screen = (row[8].isEmpty())?-1: Float.parseFloat(row[8]);
            String ipRemote = row[9];

            long lastUsedTime = -1;
            if (!row[10].isEmpty()) {
                lastUsedTime = Long.parseLong(row[10]);
                // A last-used time more than one day (86,400,000 ms) before end is treated as
                // unknown (-1).
                if (end - lastUsedTime > 24 * 3600 * 1000) lastUsedTime = -1;
            }

            maxAt = maxAt < cpu + network ? cpu + network : maxAt;

            denomAt += (sys)?cpu + network:0;

            long startTime = Long.parseLong(row[11]);

            // Rate of cpu + network over the app's recorded duration, with end and startTime in
            // milliseconds: cpu 300 and network 60 over 3,600,000 ms gives 1000 * 3600 / 3,600,000
            // = 1.0.
            double averageAt = 1000 * ((cpu + network) * 10.0 / (end - startTime));

            this.totalEnergy += totalEnergy;

            // The compound assignment truncates the double sum back to long, so network 64 adds 64
            // * 10 / 320 = 2, while network 31 adds 0.
            this.totalTime += network * 10.0 / 320;

            // The own package has already been counted in both totals but is kept out of the list.
            if (pkgName.equals("com.brisatix.estar")) continue;

            AppInfo info = new AppInfo(pkgName, name, "", "", cat, -1, ipRemote, -1);
            info.setCdf(-1, screen);
            info.setLastUsedTime(lastUsedTime);
            info.setEnergyBreakdown(totalEnergy, cpu, wakelock, network);
            info.setTimeSpan(timeSpan);
            info.setAveragePower(averageAt);
            info.setDuration(end - startTime);

            // Battery impact is the saved-energy estimate with no extra load minus the estimate
            // with the stored average power (default 25) plus averageAt; the battery level is read
            // again for every row.
            double avgBaseAt = prefs.getFloat("avg-power", 25);
            int battery = BatteryUtils.getBatteryLevelAndHealth(context,prefs)[0];
            int currEnergy = BatteryUtils.computeEnergy(prefs, battery, -1, -1);
            int beforeScreen = BatteryUtils.getSavedEnergy(prefs, currEnergy,
                    context, -1);
            int afterScreen = BatteryUtils.getSavedEnergy(prefs, beforeScreen,
                    context, avgBaseAt
                            + averageAt);
            info.setBatteryImpact((double) beforeScreen - afterScreen);

            apps.add(info);
        }
        for (Object app : apps) {
            ((AppInfo) app).setMaxEnergy(maxAt);
        }
        // Only a window that starts at the last charge updates the estimate. With denomAt 5000,
        // charge level 80 and remaining 60, one-percent-energy becomes 5000 * 10 / 20 = 2500. A
        // missing value (-1) or no drop in level leaves the stored value as it is.
        if(sys) {
            int lastChargeBattLevel = prefs.getInt("last-charge-battery-level",
                    -1);
            int remainBattery = prefs.getInt("remain-battery", -1);
            if (lastChargeBattLevel >= 0 && remainBattery >= 0
                    && lastChargeBattLevel > remainBattery) {
                double averageAt = (denomAt * 10.0)
                        / (double) (lastChargeBattLevel - remainBattery);
                prefs.edit().putFloat("one-percent-energy", (float) averageAt)
                        .commit();
            }
        }

        sortApps(0, 6, -1, apps);
        db.close();
    }

    private boolean loadEnergyData() {
        // The class-level lock keeps this work from overlapping with other code that locks
        // EnergyDatabase.class, such as RecentCdfTask.
        synchronized (EnergyDatabase.class) {
            EnergyDatabase db = new EnergyDatabase(this.context);
            ArrayList<String[]> sql_apps;
            boolean sys = false;
            long start, end = System.currentTimeMillis();
            // total_energy queries every row (start -1) but then reports a two-hour timeSpan. The
            // next three types use windows of 2 hours, 1 day and 7 days. Any other type starts at
            // the stored last charge time and sets sys, or falls back to two hours when no time is
            // stored.
            if(requestType.equals("total_energy")) {
                start = -1;
                sql_apps = db.queryAppSummaries(start);
                start = end - (2 * 60 * 60 * 1000);
            } else if(requestType.equals("_1hour_energy")) {
                start = end - (2 * 60 * 60 * 1000);
                sql_apps = db.queryAppSummaries(start);
            } else if(requestType.equals("_1days_energy")) {
                start = end - (24 * 60 * 60 * 1000);
                sql_apps = db.queryAppSummaries(start);
            } else if(requestType.equals("_7days_energy")) {
                start = end - (7 * 24 * 60 * 60 * 1000);
                sql_apps = db.queryAppSummaries(start);
            } else {

                start = prefs.getLong("last-charge-time-direct", -1);

                if (start < 0) {
                    start = end - (2 * 60 * 60 * 1000);
                } else {
                    sys = true;
                }

                sql_apps = db.queryAppSummaries(start);
            }
            long timeSpan = end - start;
            PackageManager pm = context.getPackageManager();

            totalEnergy = 0;
            totalTime = 0;

            long maxAt = 0, denomAt = 0;

            collectApps(db, sql_apps, sys, timeSpan, end, maxAt, denomAt, pm);
        }
        return apps.size() > 0;
    }

    protected Boolean runLoad(String... params) {

        apps = new ArrayList();
        return loadEnergyData();
    }

    public void sortApps(int key, int mode, int order, ArrayList appList) {
        Collections.sort(appList, new EnergyComparator(key, mode, order));
    }

    /**
     * The result flag is not consulted, so an empty list still sends a request that carries only
     * the device parameter.
     */
    protected void requestCdf(Boolean result) {

        String baseUrl = ExternalLinks.serverBase() + "/estar-php/request/energy_cdf_fb.php?";

        String url = baseUrl + "deviceid_app[]=" + -1 + "&";

        for (int i = 0, ier = apps.size(); i < ier; i++) {
            AppInfo app = (AppInfo) apps.get(i);

            // An app is requested only when it has a positive second or fourth breakdown entry and
            // a negative remote CDF time; each one appends a pkgname[] parameter, which leaves a
            // trailing '&'.
            if (app.getEnergyBreakdown() != null && (app.getEnergyBreakdown()[1] > 0 || app.getEnergyBreakdown()[3] > 0) && app.getRemoteCdfTime() < 0) { // Check if energy is meaningful

                url += "pkgname[]=" + app.getPackageName() + "&";
            }
        }

        new RemoteCdfTask(apps, url, this).execute();
        Logger.log(tag, "requestEnergyCdf,appType=local, url=" + url);
    }

    @Override
    public void onDataReady(ArrayList result) {

        Logger.log(tag, "requestEnergyCdf succeeded with "
                + result.size() + " apps");

        consumer.onWindowReady(result, totalEnergy, totalTime);
    }

    @Override
    public void onFinished(){
        Logger.log(tag, "requestEnergyCdf Failed!");

        if (apps != null && apps.size() > 0) {
            consumer.onWindowReady(apps, totalEnergy, totalTime);
        }
    }

    @Override
    protected Boolean doInBackground(String...params ){
        return runLoad(params);
    }

    protected void onPostExecute(Boolean result) {
        requestCdf(result);
    }
}

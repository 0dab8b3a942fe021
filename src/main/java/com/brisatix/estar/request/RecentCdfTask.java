/*
 * Collects energy statistics for the apps that have a running process, measured since the last
 * charge or over the last two hours, and delivers them to a DataListener. doInBackground first
 * gathers distinct application uids in collectRecent, then collectAppEnergy builds an AppInfo for
 * each installed package from EnergyDatabase. On the main thread, requestCdf passes the local list
 * to the listener at once and then starts a RemoteCdfTask on that same list. A second call
 * follows, with server CDF values after a successful fetch, or with the unchanged list when the
 * fetch fails and the list is not empty.
 */
package com.brisatix.estar.request;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.RunningProcess;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.EnergyComparator;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class contains logic for collecting the energy statistics within a
 * monitoring window.
 */
public class RecentCdfTask
        extends AsyncTask<String, Void, Boolean>
        implements DataListener {
    Context context;

    /**
     * AppInfo list, created once and passed to RemoteCdfTask, which writes CDF values into these
     * same objects.
     */
    ArrayList apps;

    DataListener listener;
    boolean hasData = false;
    private final SharedPreferences prefs;

    private String tag = "Recent-App-Request";

    public RecentCdfTask(DataListener listner, Context context) {
        apps = new ArrayList();
        this.listener = listner;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * uids holds Integer values. Each one is mapped to a package through SystemReader's cache, and
     * only a five-element result is used. The own package, nameless apps and uninstalled packages
     * are skipped, and uninstalled packages also have their stored data deleted.
     */
    private void collectAppEnergy(ArrayList uids, PackageManager pm, long now){
        synchronized (EnergyDatabase.class) {
            EnergyDatabase db = new EnergyDatabase(this.context);
            for (Integer uid : (ArrayList<Integer>)uids) {
                String[] pkgs = SystemReader.getCachedPackages(uid, pm);

                String pkgName = null;
                String name = null;
                if (pkgs != null && pkgs.length == 5) {
                    pkgName = pkgs[0];
                    name = pkgs[1];
                }

                if (pkgName == null || pkgName.equals("com.brisatix.estar")){
                    continue;
                }

                if (name == null || name.isEmpty()) continue;

                PackageInfo pInfo = null;
                try {
                    pInfo = pm.getPackageInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (pInfo == null){
                    db.deleteApp(pkgName);
                    continue;
                }

                // The window start is read for each uid, falling back to two hours before now.
                // queryAppStats returns one row, which is read with the same column positions as
                // the summary rows in LocalCdfTask.
                long start = prefs.getLong("last-charge-time-direct", -1);

                if (start < 0) {
                    start = now - (2 * 60 * 60 * 1000);
                }
                String[] sql_app = db.queryAppStats(start, pkgName);

                String cat = sql_app[3];

                long totalEnergy = Long.parseLong(sql_app[4]);
                long wakelock = Long.parseLong(sql_app[5]);
                long cpu = Long.parseLong(sql_app[6]);
                long network = Long.parseLong(sql_app[7]);
                // Unlike the summary path, a null screen or last-used column is also accepted and
                // becomes -1.
                float screen = (sql_app[8] == null || sql_app[8]
                        .isEmpty()) ? -1 : Float
                        .parseFloat(sql_app[8]);
                String ipRemote = sql_app[9];

                long lastUsedTime = -1;
                if (sql_app[10] != null && !sql_app[10].isEmpty()) {
                    lastUsedTime = Long.parseLong(sql_app[10]);
                    if (now - lastUsedTime > 24 * 3600 * 1000) lastUsedTime = -1;
                }
                long startTime = Long.parseLong(sql_app[11]);

                // Rate of cpu + network up to now: cpu 100 and network 20 over 600,000 ms gives
                // 1000 * 1200 / 600,000 = 2.0.
                double averageAt = 1000 * ((cpu + network) * 10.0 / (now - startTime));

                AppInfo info = new AppInfo(pkgName, name, "", "", cat, -1, ipRemote, -1);
                info.setCdf(-1, screen);
                info.setLastUsedTime(lastUsedTime);
                info.setAveragePower(averageAt);
                info.setDuration(now - startTime);
                info.setEnergyBreakdown(totalEnergy, cpu, wakelock, network);

                // Battery impact is the saved energy under the base load alone minus the saved
                // energy with the stored average power (default 25) plus averageAt.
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

            // Sorting happens once, after every uid is processed, while still holding the lock and
            // before the database closes.
            sortApps(0, 6, -1, apps);

            db.close();
        }
    }
    protected Boolean runCollect(String... params) {

        return collectRecent();
    }

    public void sortApps(int key, int mode, int order, ArrayList appList) {
        Collections.sort(appList, new EnergyComparator(key, mode, order));
    }

    /**
     * The listener receives the local results, or onFinished when nothing was collected, before
     * the remote request starts. The request is sent whatever result is.
     */
    protected void requestCdf(Boolean result) {

        if (result) {

            listener.onDataReady(apps);

        } else {
            listener.onFinished();
        }

        String baseUrl = ExternalLinks.serverBase() + "/estar-php/request/energy_cdf_fb.php?";

        String url = baseUrl + "deviceid_app[]=" + -1 + "&";

        for (int i = 0, ier = apps.size(); i < ier; i++) {
            AppInfo app = (AppInfo) apps.get(i);

            // Same selection as in LocalCdfTask: a positive second or fourth breakdown entry and a
            // negative remote CDF time.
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

        listener.onDataReady(result);
    }

    /**
     * Keeps each running uid at or above FIRST_APPLICATION_UID once; a null process list leaves
     * uids empty. Returns true exactly when collectAppEnergy added at least one app.
     */
    boolean collectRecent() {
        boolean found = false;

        ArrayList uids = new ArrayList();

        ActivityManager mAm = (ActivityManager) context
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);

        PackageManager pm = context.getApplicationContext()
                .getPackageManager();

        long end;

        end = System.currentTimeMillis();


        List<RunningProcess> processes = SystemReader.getRunningProcesses(mAm);
        int i = 0;
        if (processes != null) {
            do {
                if (i >= processes.size()) break;

                int uid = processes.get(i).uid;
                // uid is boxed for contains, so duplicates are matched by value.
                if (processes.get(i).uid >= android.os.Process.FIRST_APPLICATION_UID && !uids.contains(uid)) {
                    uids.add(uid);
                }
                i++;
            } while (true);
        }
        collectAppEnergy(uids, pm, end);
        return apps.size() > 0 ? true : found;
    }


    @Override
    public void onFinished(){
        Logger.log(tag, "requestEnergyCdf Failed!");

        if (apps != null && apps.size() > 0) {
            listener.onDataReady(apps);
        }
    }

    @Override
    protected Boolean doInBackground(String...params ){
        return runCollect(params);
    }

    protected void onPostExecute(Boolean result) {
        requestCdf(result);
    }
}

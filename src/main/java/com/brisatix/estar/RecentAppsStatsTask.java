/*
 * Builds usage records for apps with running processes and stores them in an AppStore under the
 * task's category. collectRecentApps gathers distinct app uids and maps each to a package and
 * label. It then reads that package's last two days of stats from EnergyDatabase, derives a power
 * figure, and puts the AppInfo into appStore, flushing it at the end. reportResult then posts a
 * message with what 1: arg2 is 1, or 2 when flagged, and -3 on failure. The EnergyDatabase class
 * monitor is taken before app.lock.
 */
package com.brisatix.estar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.power.RunningProcess;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.List;

class RecentAppsStatsTask extends AsyncTask<String, Void, Boolean> {
    String category;
    AppStore appStore;
    Handler handler;
    boolean flagged = false;
    Context context;
    final EstarApplication app;

    public RecentAppsStatsTask(EstarApplication app,Handler handler, AppStore appStore, String category, Context context) {
        super();
        this.app = app;
        this.appStore = appStore;
        this.handler = handler;
        this.context = context;
        this.category = category;
    }

    protected Boolean executeTask(String... str) {
        return collectRecentApps();
    }

    protected void reportResult(Boolean result) {
        if (result) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            if(flagged){
                msg.arg2 = 2;
            }else{
                msg.arg2 = 1;
            }
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.arg2 = -3;
            handler.sendMessage(msg);
        }
    }

    boolean collectRecentApps() {
        Logger.info("EstarApplication", "Before get getRecentApps");
        ArrayList<Integer> uids = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        long currentTimeMillis = System.currentTimeMillis();
        List<RunningProcess> runningProcesses = SystemReader.getRunningProcesses(activityManager);
        if(runningProcesses != null)
            for (int i = 0; i < runningProcesses.size(); i++) {
                int uid = runningProcesses.get(i).uid;
                // Only uids of 10000 and up, Android's range for installed apps, are kept, each
                // once even when several processes share it.
                if(runningProcesses.get(i).uid >= 10000)
                    if (!uids.contains(uid)) {
                        uids.add(uid);
                    }
            }

        synchronized (EnergyDatabase.class) {
            EnergyDatabase database = new EnergyDatabase(app.getApplicationContext());
            synchronized (app.lock) {
                for(Integer uid:uids){
                    String[] packages = SystemReader.getCachedPackages(uid, packageManager);
                    String packageName = null;
                    String appName = null;
                    // The cached entry is used only when it has exactly five fields. Otherwise the
                    // uid is skipped, as it also is for this app's own package or an empty label.
                    if(packages != null && packages.length == 5){
                        packageName = packages[0];
                        appName = packages[1];
                    }

                    if (packageName == null || packageName.equals("com.brisatix.estar") ||
                            appName == null || appName.isEmpty()){
                        continue;
                    }

                    PackageInfo processInfo = null;

                    try {
                        processInfo = packageManager.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A package the PackageManager no longer knows is deleted from the database
                    // before moving on.
                    if (processInfo == null){
                        database.deleteApp(packageName);
                        continue;
                    }
                    // The window starts 86400 * 1000 * 2 = 172,800,000 ms (two days) before now.
                    // Columns 3 to 11 hold category, CPU, wakelock, GPS and Wi-Fi times, rating,
                    // user count, last use and first use.
                    String[] appStat = database.queryAppStats(currentTimeMillis - 86400L * 1000L * 2, packageName);
                    String category = appStat[3];
                    long cpuTime = Long.parseLong(appStat[4]);
                    long wakelockTime = Long.parseLong(appStat[5]);
                    long gpsTime = Long.parseLong(appStat[6]);
                    long wifiTime = Long.parseLong(appStat[7]);
                    float rating = -1;
                    if(appStat[8] != null && !appStat[8].isEmpty()){
                        rating = Float.parseFloat(appStat[8]);
                    }
                    String userCount = appStat[9];
                    // A last use older than one day, or a missing one, becomes -1.
                    long lastUsed = -1;
                    if (appStat[10] != null && !appStat[10].isEmpty()){
                        lastUsed = Long.parseLong(appStat[10]);
                        if (currentTimeMillis - lastUsed > 86400L * 1000L)
                            lastUsed = -1;
                    }
                    long firstUsedTime = Long.parseLong(appStat[11]);
                    // Here app is this AppInfo, shadowing the field; the stored rating goes to
                    // setEnergy.
                    AppInfo app = new AppInfo(packageName, appName, "", "", category, -1, userCount, -1);
                    app.setEnergy(-1, rating);
                    app.setLastUsed(lastUsed);
                    // Power is 10 * (GPS + Wi-Fi ms) / ms since first use * 1000. For example,
                    // 360,000 ms over one hour gives 10 * 360000 / 3600000 * 1000 = 1000. If first
                    // use equals now, the double division yields infinity or NaN.
                    double appPower = 10.0 * (gpsTime + wifiTime) / (currentTimeMillis - firstUsedTime) * 1000;
                    app.setPower(appPower);
                    app.setDuration(currentTimeMillis - firstUsedTime);
                    app.setStats(cpuTime, gpsTime, wakelockTime, wifiTime);
                    // Uses the task's category field, not the category read from the row.
                    appStore.putApp(packageName,app, this.category);
                }
                // Close and flush happen only after every uid has been processed.
                database.close();
                appStore.flush();
                return true;
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return executeTask(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        reportResult(result);
    }
}

/*
 * Builds the local energy list for one time window from app summaries in EnergyDatabase and puts
 * each installed app into the AppStore under that window's category. The window is chosen by the
 * type string: total energy, one of three fixed windows, or since the last charge saved in
 * preferences. While walking the rows it also resets and sums the application's total energy and
 * battery use, tracks the largest per-app energy and, when the window starts at the last charge,
 * stores the energy cost of one percent of battery. The handler then gets what=2 for total_energy
 * or what=1 otherwise.
 */
package com.brisatix.estar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;

class LocalEnergyTask extends AsyncTask<String, Integer, Boolean> {
    Handler handler;
    AppStore appStore;
    /**
     * Also used as the category, since both come from the same constructor argument.
     */
    String type;
    String category;
    Context context;
    final EstarApplication application;
    /**
     * Set by loadLocalEnergy when the window starts at a saved last-charge time. It makes
     * reportResult send arg2=2 instead of 1.
     */
    boolean withCharge = false;

    public LocalEnergyTask(EstarApplication application, Handler handler, AppStore appStore, String type, Context context) {
        this.application = application;
        this.appStore = appStore;
        this.handler = handler;
        this.type = type;
        this.category = type;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return runTask(params);
    }

    protected Boolean runTask(String... params) {
        boolean success = true;
        success = loadLocalEnergy();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        reportResult(success);
    }

    /**
     * Runs on the UI thread. arg2 is 2 for a since-charge window, 1 for other successful loads and
     * -3 on failure.
     */
    protected void reportResult(Boolean success) {
        boolean result = success;

        if (result) {
            Message msg = handler.obtainMessage();
            if (type.equals("total_energy")) {
                msg.what = 2;
            } else {
                msg.what = 1;
            }
            if (withCharge) {
                msg.arg2 = 2;
            } else {
                msg.arg2 = 1;
            }
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            if (type.equals("total_energy")) {
                msg.what = 2;
            } else {
                msg.what = 1;
            }
            msg.arg2 = -3;
            handler.sendMessage(msg);
        }
    }

    boolean loadLocalEnergy() {
        Logger.debug("EstarApplication", "Before get Localapp:" + type);
        long lastChargeTime;
        // The class-level lock keeps this read and the row deletes from overlapping the save done
        // in EnergyCdfTask.
        synchronized (EnergyDatabase.class) {
            EnergyDatabase db = new EnergyDatabase(application.getApplicationContext());
            long currentTime = System.currentTimeMillis();
            ArrayList<String[]> rows = null;
            long periodMillisec = 0;
            // Total energy reads all summaries, passing -1, but reports a two-hour period.
            if (type.equals("total_energy")) {
                rows = db.queryAppSummaries(-1);
                // 2 * 60 * 60 * 1000 is 7,200,000 ms, which is two hours.
                periodMillisec = currentTime - 2 * 60 * 60 * 1000;
            } else {
                switch (type) {
                    case "_1hour_energy":
                        periodMillisec = currentTime - 2 * 60 * 60 * 1000;
                        lastChargeTime = periodMillisec;
                        break;
                    case "_1days_energy":
                        periodMillisec = currentTime - 24 * 60 * 60 * 1000;
                        lastChargeTime = periodMillisec;
                        break;
                    case "_7days_energy":
                        // 604,800,000 ms still fits in an int, so this product does not overflow.
                        periodMillisec = currentTime - 7 * 24 * 60 * 60 * 1000;
                        lastChargeTime = periodMillisec;
                        break;
                    default:
                        // Without a saved charge time the window falls back to two hours. With
                        // one, the window starts at that time and withCharge is set.
                        lastChargeTime = application.prefs.getLong("last-charge-time-direct", -1);
                        if (lastChargeTime < 0) {
                            periodMillisec = currentTime - 2 * 60 * 60 * 1000;
                            lastChargeTime = periodMillisec;
                        } else {
                            periodMillisec = lastChargeTime;
                            withCharge = true;
                        }
                        break;
                }
                rows = db.queryAppSummaries(lastChargeTime);
            }

            // The window length in milliseconds, for example 7,200,000 for the two-hour windows.
            long periodUSec = currentTime - periodMillisec;

            long maxChargedEnergy = 0;
            long totalChargedEnergy = 0;
            PackageManager manager = context.getPackageManager();
            PackageInfo info;
            // Totals are reset and rebuilt under the lock, so readers never see a half-summed
            // value.
            synchronized (application.lock) {
                application.totalEnergy = 0;
                application.totalBatteryUse = 0;

                for (String[] row : rows) {
                    String packageName = row[0];
                    String appName = row[1];
                    // Rows without an app name are skipped before the package lookup, so they are
                    // never deleted.
                    if (appName == null || appName.isEmpty()) {
                        continue;
                    }

                    info = null;
                    try {
                        info = manager.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // drop rows of apps that are no longer installed
                    if (info == null) {
                        db.deleteApp(packageName);
                        continue;
                    }

                    String company = row[3];
                    long defaultBat = Long.parseLong(row[4]);
                    long screenBat = Long.parseLong(row[5]);
                    long cpuBat = Long.parseLong(row[6]);
                    long networkBat = Long.parseLong(row[7]);
                    float timePercent = -1;
                    if (!row[8].isEmpty()) {
                        timePercent = Float.parseFloat(row[8]);
                    }
                    String cdScore = row[9];


                    long batteryLevel = -1;
                    if (!row[10].isEmpty()) {
                        batteryLevel = Long.parseLong(row[10]);
                        // The value in this column is treated as a timestamp, and anything older
                        // than a day is replaced by -1.
                        if (currentTime - batteryLevel > 24 * 60 * 60 * 1000) {
                            batteryLevel = -1;
                        }
                    }

                    // Per-app use is CPU plus network energy. The largest of these becomes the
                    // store's max energy.
                    long appTotalBatUses = cpuBat + networkBat;
                    maxChargedEnergy = maxChargedEnergy < appTotalBatUses ? appTotalBatUses : maxChargedEnergy;
                    if (withCharge)
                        totalChargedEnergy += appTotalBatUses;
                    long appStartTimestamp = Long.parseLong(row[11]);
                    long cumulatedTime = currentTime - appStartTimestamp;

                    // For example, 500 units over 100,000 ms gives 500 * 10 / 100000 * 1000 = 50.
                    double powerConsumption = appTotalBatUses * 10.0 / cumulatedTime * 1000;
                    application.totalEnergy += defaultBat;
                    // The compound assignment truncates to long, so network energy of 100 adds 3
                    // (100 * 10 / 320 is 3.125).
                    application.totalBatteryUse += networkBat * 10.0 / 320;

                    // This app's own row is counted in the totals but not listed.
                    if (packageName.equals("com.brisatix.estar")) continue;

                    AppInfo appInfo = new AppInfo(packageName, appName, "", "", company, -1, cdScore, -1);
                    appInfo.setCdf(-1, timePercent);
                    appInfo.setCdfTimestamp(batteryLevel);
                    appInfo.setEnergies(defaultBat, cpuBat, screenBat, networkBat);
                    appInfo.setPeriod(periodUSec);
                    appInfo.setPower(powerConsumption);
                    appInfo.setCumulatedTime(cumulatedTime);
                    appStore.addApp(packageName, appInfo, category);
                }

                if (withCharge) {// energy per battery percent used since the last charge
                    int lastBatteryLevel = application.prefs.getInt("last-charge-battery-level", -1);
                    int batteryLevel = application.prefs.getInt("remain-battery", -1);

                    // The value is only saved when the battery has dropped since the charge. For
                    // example, going from 80 to 60 with 1000 charged energy stores 1000 * 10 / 20
                    // = 500.
                    if (lastBatteryLevel >= 0 && batteryLevel >= 0 && lastBatteryLevel > batteryLevel) {
                        application.prefs.edit().
                                putFloat("one-percent-energy", (float) (totalChargedEnergy * 10.0 / (lastBatteryLevel - batteryLevel))).
                                commit();
                    }
                }

                appStore.setMaxEnergy(maxChargedEnergy, category);
                int batteryLevel = 0;
                int acVoltage = 6;
                appStore.setSystemInfo(batteryLevel, acVoltage, -1, category);
                appStore.finishUpdate();
            }
            // The database is closed after the app lock is released but still inside the
            // EnergyDatabase class lock.
            db.close();
        }

        Logger.debug("EstarApplication", "After get Localapp " + appStore.getAppCount(category));
        return true;
    }


}

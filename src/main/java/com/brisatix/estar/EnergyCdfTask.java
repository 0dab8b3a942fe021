/*
 * Asks the server for energy CDF values of a list of packages and stores each value in the
 * AppStore under the given title, grouped by device id. For the local energy store (type 2) it
 * also marks system services, sets fixed OS and system figures, and saves the updated apps to
 * EnergyDatabase. The outcome goes to the handler as what=2, with arg2 set to 1 on success or -1
 * on failure.
 */
package com.brisatix.estar;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.power.SystemReader;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class EnergyCdfTask extends AsyncTask<String, Integer, Boolean> {
    Handler handler;
    AppStore appStore;
    String title;
    String url;
    final EstarApplication application;

    public EnergyCdfTask(EstarApplication application, Handler handler, AppStore appStore, String url, String title) {
        this.application = application;
        this.handler = handler;
        this.appStore = appStore;
        this.url = url;
        this.title = title;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return runTask(params);
    }

    protected Boolean runTask(String... params) {
        return fetchCdf();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        reportResult(success);
    }

    /**
     * Runs on the UI thread. The single what code 2 lets the receiver tell CDF updates apart from
     * list loads.
     */
    protected void reportResult(Boolean success) {
        boolean result = success;

        if (result) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = 1;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = -1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only when the page was read and parsed without an IOException. A network
     * failure is swallowed and reported as -1.
     */
    boolean fetchCdf() {
        boolean success = false;
        try {
            Document doc = Jsoup.connect(url).userAgent("Mozilla").get();
            Elements fbInfos = doc.select(".device-app-info");

            // The lock is held for the whole parse and the database save, so readers never see a
            // mix of old and new CDF values.
            synchronized (application.lock) {

                for (int i = 0; i < fbInfos.size(); ++i) {
                    Elements appEnergies = fbInfos.get(i).select(".app-energy-cdf");
                    // Every device block must carry a numeric device-id, otherwise parseInt
                    // throws.
                    int deviceId = Integer.parseInt(fbInfos.get(i).attr("device-id"));
                    if (!appEnergies.isEmpty()) {
                        for (Element app : appEnergies) {
                            String pkgName = app.attr("pkg-name");

                            double cdf = Double.parseDouble(app.attr("cdf"));
                            String userCount = app.attr("user-count");

                            appStore.setEnergyCdf(pkgName, deviceId, cdf, userCount, title);
                        }
                    }
                }


                // Only the local energy store gets system-app marks, the OS share and a database
                // save. Stores for other types just receive the CDF values.
                if (appStore.getAppType() == 2) {
                    //System service info
                    Map serviceInfo = SystemReader.parseWarningInfo(null, application.prefs);
                    // Each key of the warning map returned by SystemReader names a service, which
                    // is marked as a system app in this title.
                    for (String serviceName : (Set<String>) serviceInfo.keySet()) {
                        appStore.markSystemApp(serviceName, true, title);
                    }

                    //OS info
                    double appEngeryPercent = 0.0056;
                    appStore.setOsEnergyPercent(appEngeryPercent, title);
                    int batteryLevel = 0;
                    int acVoltage = 6;
                    appStore.setSystemInfo(batteryLevel, acVoltage, -1, title);

                    // Locks on the EnergyDatabase class, as LocalEnergyTask does, so the two never
                    // open the database at the same time.
                    synchronized (EnergyDatabase.class) {
                        EnergyDatabase db = new EnergyDatabase(application.getApplicationContext());
                        db.saveApps(appStore.getApps(title));
                        db.close();
                    }
                }

                success = true;
            }

        } catch (IOException e) {
        }
        return success;
    }
}

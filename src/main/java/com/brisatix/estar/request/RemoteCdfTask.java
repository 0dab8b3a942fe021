/*
 * Fetches a server page of per-device energy CDF values with Jsoup, writes them into an existing
 * list of AppInfo objects, and then reports to a DataListener. doInBackground runs loadCdfPage off
 * the main thread. onPostExecute calls deliverResult, which passes the same list to onDataReady on
 * success or calls onFinished after an IOException.
 */
package com.brisatix.estar.request;

import android.os.AsyncTask;

import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.models.AppInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;

public class RemoteCdfTask extends AsyncTask<String, Void, Boolean> {

    private final DataListener listener;

    private final String url;

    private ArrayList apps;

    public RemoteCdfTask(ArrayList apps, String url, DataListener listener){
        this.apps = apps;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String...params ){
        return loadCdfPage();
    }

    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    protected void deliverResult(Boolean result) {
        if (result) {
            listener.onDataReady(apps);
        } else {
            listener.onFinished();
        }
    }

    /**
     * Updates every app whose package name matches, so duplicate entries all receive the value; an
     * unknown package name changes nothing.
     */
    public void applyCdf(String pkgName, int devId, double cdf, String userCount){
        for (int i = 0; i < apps.size(); i++) {
            AppInfo app = (AppInfo) apps.get(i);
            if (app.getPackageName().equals(pkgName)) {

                app.setCdf(devId, cdf);
                app.setUserCount(userCount);
            }
        }
    }

    /**
     * Each .device-app-info element supplies a device-id, and each .app-energy-cdf element inside
     * it supplies pkg-name, cdf and user-count. The page counts as found even when it contains
     * none of these elements.
     */
    boolean loadCdfPage() {
        boolean found = false;
        Document doc;
        try {
            doc = Jsoup.connect(url).userAgent("Mozilla")
                    .get();

            Elements divs = doc.select(".device-app-info");
            Elements cdfTags;
            int devId;
            for (int i = 0; i < divs.size(); i++) {
                cdfTags = divs.get(i).select(".app-energy-cdf");
                devId = Integer.parseInt(divs.get(i).attr("device-id"));
                if (!cdfTags.isEmpty()) {
                    for (Element e : cdfTags) {
                        String pkgName = e.attr("pkg-name");
                        applyCdf(pkgName, devId,  Double.parseDouble(e.attr("cdf")), e.attr("user-count"));
                    }

                }
            }
            found = true;
        } catch (IOException e) {
            found = false;
        }
        return found;
    }
}

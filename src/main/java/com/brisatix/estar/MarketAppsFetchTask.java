/*
 * Downloads a market listing page in the background, turns each element with class app-info into
 * an AppInfo, and appends them to the caller's results list, grouped by category. doInBackground
 * runs fetchMarketApps through executeTask. onPostExecute passes its boolean to reportResult,
 * which posts a message with what 2 to the handler. On success arg2 is 1; otherwise it is
 * resultCode, which is -5 when the page has no listings and -1 when the download or a number parse
 * fails.
 */
package com.brisatix.estar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.Logger;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class MarketAppsFetchTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    /**
     * Filled in place; each entry pairs a category name with the apps listed under it.
     */
    ArrayList<Map.Entry<String, ArrayList<AppInfo>>> results;
    Handler handler;
    String url;
    int resultCode = 1;
    final EstarApplication app;

    public MarketAppsFetchTask(EstarApplication app, Handler handler, ArrayList<Map.Entry<String, ArrayList<AppInfo>>> results, String url, Context context) {
        super();
        this.app = app;
        this.results = results;
        this.handler = handler;
        this.url = url;
        this.context = context;
    }

    protected Boolean executeTask(String... params) {
        return fetchMarketApps();
    }

    protected void reportResult(Boolean result) {
        if (result) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = 1;
            handler.sendMessage(msg);

        } else {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = resultCode;
            handler.sendMessage(msg);
        }
    }

    boolean fetchMarketApps(){
        try {
            // An HTTP error status or a network failure surfaces as IOException and is reported as
            // -1.
            Document doc = Jsoup.connect(url)
                    .header("Unique-Id", SystemReader.getUniqueId(app.prefs, context))
                    .userAgent("Mozilla")
                    .get();
            Logger.info("EstarApplication", "getAppsFromMobe get connection");
            Elements apps = doc.select(".app-info");
            if(apps.size() == 0){
                resultCode = -5;
                return false;
            }
            // Maps a category to its index in results so later apps join the same entry. It only
            // knows categories added in this call, so a category already in results from an
            // earlier fetch gets a second entry.
            Map<String, Integer> catMap = new HashMap<>();

            synchronized (app.lock) {
                // Here app is the jsoup Element and url below is the listing's link, both
                // shadowing the fields. Listings without an icon are skipped.
                for ( Element app : apps ) {

                    String packageName = app.attr("pkg-name");
                    String iconUrl = app.attr("icon");
                    if(iconUrl.isEmpty())
                        continue;
                    String appName = app.attr("app-name");
                    String company = app.attr("company");
                    // The rating is scaled by 20, so 4.5 becomes 90. A missing or non-numeric
                    // attribute throws NumberFormatException, which fails the fetch below.
                    double rating = Double.parseDouble(app.attr("rating")) *  20;
                    String url = app.attr("gp-url");
                    double energy = Double.parseDouble(app.attr("cdf"));
                    String userCount = app.attr("user-count");
                    String category = app.attr("category");
                    String priceStr = app.attr("price");
                    // A missing price stays -1; a non-numeric one fails the whole fetch.
                    double price = -1;
                    if(!priceStr.isEmpty())
                        price = Double.parseDouble(priceStr);
                    AppInfo appInfo = new AppInfo(packageName, appName, company, iconUrl, url, rating, userCount, price, category);
                    // A negative cdf value leaves the energy unset.
                    if(energy >= 0){
                        appInfo.setEnergy(-1,energy);
                    }

                    ArrayList<AppInfo> catAppList  ;
                    if(catMap.containsKey(category)){
                        int catIndex = catMap.get(category);
                        catAppList = results.get(catIndex).getValue();
                    }else{
                        catAppList = new ArrayList<>();
                        Map.Entry<String, ArrayList<AppInfo> > catEntry = new AbstractMap.SimpleEntry<>(category, catAppList);
                        results.add(catEntry);
                        catMap.put(category, results.size() - 1);
                    }
                    catAppList.add(appInfo);
                }
            }
        } catch (IOException | NumberFormatException e) {
            resultCode = -1;
            Logger.error("EstarApplication", "getAppsFromMobe IOException");
            return false;
        }
        return true;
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

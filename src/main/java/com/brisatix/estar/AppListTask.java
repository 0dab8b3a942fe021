/*
 * Downloads one page of app listings, either from the app's own server or from a Google Play
 * search page, and adds each entry to the shared AppStore under the given category. The work runs
 * on the AsyncTask background thread, and onPostExecute then sends one Message to the handler
 * saying which list changed and whether the load worked. appType picks the parser, the rank kind
 * and the message code. Every write to the AppStore is made while holding application.lock, so UI
 * code reading the store under that lock never sees a list that is half filled.
 */
package com.brisatix.estar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.power.SystemReader;
import com.brisatix.estar.utility.Logger;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// fetches an app list from the server or from Google Play into an AppStore
class AppListTask extends AsyncTask<String, Integer, Boolean> {
    Handler handler;
    AppStore appStore;
    int limit;
    String url;
    String category;
    String offset;
    int appType;
    /**
     * Failure code sent in arg2 when the load fails: -5 for an empty server list, -1 for a network
     * error. It is only read on the failure path, so the starting value of 1 never reaches the
     * handler.
     */
    int resultCode = 1;
    final EstarApplication application;
    Context context;

    public AppListTask(EstarApplication application, int appType, int limit, Handler handler, AppStore appStore,
                       String url, Context context, String offset, String category) {
        this.application = application;
        this.appStore = appStore;
        this.limit = limit;
        this.handler = handler;
        this.url = url;
        this.appType = appType;
        this.context = context;
        this.offset = offset;
        this.category = category;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return runTask(params);
    }

    /**
     * Type 1 is a Play Store search and is scraped from HTML cards. Every other type reads the
     * server's app-info markup.
     */
    protected Boolean runTask(String... params) {
        boolean success = true;
        if (appType == 1) {
            success = fetchGooglePlayApps();
        } else {
            success = fetchApps();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        reportResult(success);
    }


    /**
     * Runs on the UI thread. what tells the receiver which list to refresh: 1 for search, 4 for
     * related apps (with the category in obj), 2 for the rest. arg2 carries the status.
     */
    protected void reportResult(Boolean success) {
        if (success) {
            Message msg = handler.obtainMessage();
            switch (appType) {
                case 1:
                    msg.what = 1;
                    break;
                case 5:
                    msg.what = 4;
                    msg.obj = category;
                    break;
                default:
                    msg.what = 2;
                    break;
            }
            msg.arg2 = 1;
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            switch (appType) {
                case 1:
                    msg.what = 1;
                    break;
                case 5:
                    msg.what = 4;
                    msg.obj = category;
                    break;
                default:
                    msg.what = 2;
                    break;
            }
            // For example, a server page with no apps for type 0 arrives here with what=2 and
            // arg2=-5.
            msg.arg2 = resultCode;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns true only after finishUpdate has run. On an IOException it sets resultCode to -1 and
     * leaves the store as far as it got.
     */
    boolean fetchApps() {
        boolean success = false;
        try {
            // The Unique-Id header tells the server which install is asking, using the id
            // SystemReader builds from the saved preferences.
            Document doc = Jsoup.connect(url)
                    .header("Unique-Id", SystemReader.getUniqueId(application.prefs, context))
                    .userAgent("Mozilla")
                    .get();
            Elements apps = doc.select(".app-info");
            Logger.debug("EstarApplication", "getAppsFromMobe get connection " + category
                    + " " + appType + " " + apps.size());

            // An empty page counts as success only for related apps (type 5), because having no
            // related apps is a valid answer. For the other types it fails with -5.
            if (apps.size() == 0) {
                if (appType == 5) {
                    success = true;
                } else {
                    success = false;
                    resultCode = -5;
                }
            } else {
                int index = 0;
                // New ranks follow the apps already in this category. If 20 are stored, this
                // page's entries get ranks 20, 21 and so on, so paged loads extend the list.
                int baseIdx = appStore.getAppCount(category);
                for (Element app : apps) {
                    String packageName = app.attr("pkg-name");
                    String iconUrl = app.attr("icon");
                    // Top-free entries (type 0) with no icon are skipped, and index is not
                    // advanced for them.
                    if (appType == 0 && iconUrl.isEmpty()) {
                        continue;
                    }

                    String name = app.attr("app-name");
                    String company = app.attr("company");

                    String sscore = app.attr("rating");
                    // -1 stands for a missing value here and in cdScore and price below.
                    double score = -1;
                    if (!sscore.isEmpty()) {
                        // The rating is scaled by 20, so a rating of 4.5 is stored as 90.
                        score = 20 * Double.parseDouble(sscore);
                    }
                    String gpUrl = app.attr("gp-url");
                    String csCore = app.attr("cdf");
                    double cdScore = -1;
                    if (!csCore.isEmpty()) {
                        cdScore = Double.parseDouble(csCore);
                    }

                    double price = -1;
                    String cPrice = app.attr("price");
                    if (!cPrice.isEmpty()) {
                        price = Double.parseDouble(cPrice);
                    }

                    String userCount = app.attr("user-count");
                    AppInfo temp = new AppInfo(packageName, name, company, iconUrl, gpUrl, score, userCount, price);
                    if (cdScore >= 0) {
                        temp.setCdf(-1, cdScore);
                    }

                    // Rank kind 1 is used for the top free and top paid lists, kind 2 for search
                    // and related results. Type 4 gets no rank.
                    if (appType == 0 || appType == 3) {
                        temp.setRank(1, baseIdx + index);
                    } else if (appType == 1 || appType == 5) {
                        temp.setRank(2, baseIdx + index);
                    }
                    synchronized (application.lock) {
                        appStore.addApp(packageName, temp, category);
                        index++;
                    }
                }

                synchronized (application.lock) {
                    // When an offset was passed, ranks are recomputed from that start position. A
                    // non-numeric offset would throw NumberFormatException here.
                    if (offset != null && !offset.isEmpty()) {
                        appStore.updateRanks(Integer.parseInt(offset), 1, category);
                    }
                    appStore.finishUpdate();
                    success = true;
                }
            }
        } catch (IOException e) {
            success = false;
            resultCode = -1;
            Logger.error("EstarApplication", "getAppsFromMobe IOException");
        }
        return success;
    }

    /**
     * Scrapes Play search cards in page order and stops after limit apps. Ranks start at 0,
     * because search results always replace the list.
     */
    boolean fetchGooglePlayApps() {
        boolean success = false;

        try {
            Document doc = Jsoup.connect(url).userAgent("Mozilla").get();
            Elements apps = doc.select(".card.apps");

            Logger.debug("EstarApplication", "getAppsFromGP get connection "+category+" "+appType+" "+apps.size());
            int index = 0;
            for (Element app : apps) {
                // index only counts apps that were added, so the skipped own-package card does not
                // use up the limit.
                if(index == limit) break;
                String packageName = app.attr("data-docid");

                // This app's own listing is left out of search results.
                if (packageName.equals("com.brisatix.estar")) continue;
                // The cover image URL is rewritten from https to http before it is stored.
                String iconUrl = app.select("img.cover-image").first().attr("src").replace("https://", "http://");
                String name = app.select(".title").first().attr("title");
                String company = app.select(".subtitle").first().attr("title");
                String score;
                // An empty selection prints as an empty string, so cards with no rating get the
                // score -1.
                if (app.select(".current-rating").toString().length() == 0) {
                    score = "-1";
                } else {
                    // Takes the text after the colon in the style attribute and cuts it at the
                    // percent sign. For example, "width: 84%" becomes " 84", which parseDouble
                    // reads as 84.
                    score = app.select(".current-rating").first().attr("style").split(":")[1];
                    score = score.substring(0, score.indexOf("%"));
                }
                String gpUrl = "https://play.google.com" + app.select(".card-click-target").first().attr("href");
                double gpScore = Double.parseDouble(score);
                String strPrice = app.select("button.price.buy").first().select("span").text();
                double price = -1;
                // "Free" gives 0 and "$1.99" gives 1.99. Any other text, such as another currency,
                // leaves -1.
                if (strPrice.equals("Free"))
                    price = 0;
                else if (strPrice.startsWith("$"))
                    price = Double.parseDouble(strPrice.substring(1));
                AppInfo temp = new AppInfo(packageName, name, company, iconUrl, gpUrl, gpScore, "", price);
                if (appType == 0 || appType == 3) {
                    temp.setRank(1, index);
                } else if (appType == 1) {
                    temp.setRank(2, index);
                }
                synchronized (application.lock) {
                    appStore.addApp(packageName, temp, category);
                    index++;
                }
            }
            synchronized (application.lock) {
                appStore.finishUpdate();
                success = true;
            }

        } catch (IOException e) {
            success = false;
            resultCode = -1;
        }
        return success;
    }
}

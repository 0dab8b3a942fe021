/*
 * Holds the process-wide app lists, with one AppStore per app type, and starts the background
 * tasks that fill them: server or Play lists, local energy data, recent apps stats, energy CDF
 * values and recommend covers. Each request method either answers from the cache by sending a
 * Message straight to the caller's handler and returning true, or starts a task that sends the
 * Message when it finishes and returns false. The stores, the cover list and the energy totals are
 * shared with those tasks, and changes to them are guarded by lock. onCreate must run first,
 * because it builds the stores and the lock.
 */
package com.brisatix.estar;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import com.brisatix.estar.image.ImageCacheConfig;
import com.brisatix.estar.image.ImageLoader;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.models.AppStore;
import com.brisatix.estar.utility.ExternalLinks;
import com.brisatix.estar.utility.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class EstarApplication extends Application {

    SharedPreferences prefs;
    /**
     * Indexed by appType from 0 to 6. onCreate fills all seven slots.
     */
    private AppStore[] appTypeStores;

    private ImageLoader imageFetcher = null;
    /**
     * Shared monitor that every task and this class hold while changing an AppStore, the covers or
     * the totals.
     */
    Object lock;


    /**
     * Only the first call builds the loader, so later calls with a different size have no effect.
     * The size passed to ImageLoader is half of size, and the memory cache may use a quarter of
     * the available memory.
     */
    public void initImageFetcher(int size, FragmentManager fragmentManager) {
        if (imageFetcher == null) {
            ImageCacheConfig cacheConfig = new ImageCacheConfig(this, "images");
            cacheConfig.setMemCacheSizePercent(0.25f);
            imageFetcher = new ImageLoader(this, size / 2);

            imageFetcher.addImageCache(fragmentManager, cacheConfig);
            imageFetcher.setImageFadeIn(false);
        }
    }

    /**
     * Returns true when the cached list was reported at once with what=1 and arg2=0. Otherwise it
     * returns false, and the task started here reports later.
     */
    public boolean requestAppInfo(Handler hand, int appType, int limit, boolean needRefresh, String pkgName, String category, int startRank, int limitNumber) {
        Logger.debug("EstarApplication", "requestAppInfo for " + appType + " " + pkgName + " " + category);

        if (category == null) {
            category = "ALL";
        }
        // Search results (type 1) are never served from cache, because each query is different.
        if (appType == 1) {
            needRefresh = true;
        }


        AppStore appStore = appTypeStores[appType];

        if (!appStore.hasCategory(category)) {
            appStore.addCategory(category);
        }

        // cached lists expire after ten minutes
        if (!needRefresh && System.currentTimeMillis() - appStore.getLastUpdateTime() > 600000L) {
            needRefresh = true;
        }

        boolean isCached = false;
        // A category with no apps is always fetched, even when the data was refreshed recently.
        if (appStore.getAppCount(category) > 0 && !needRefresh) {
            Message msg = hand.obtainMessage();
            msg.what = 1;
            msg.arg2 = 0;
            hand.sendMessage(msg);
            isCached = true;
        } else {
            String url = "";

            // For local energy (type 2) the category is passed as the task's type, so it also
            // chooses the time window LocalEnergyTask reads.
            if (appType == 2) {
                synchronized (lock) {
                    appStore.clearApps(category);
                }
                LocalEnergyTask task = new LocalEnergyTask(this, hand, appStore, category, this);
                task.execute();
            } else if (appType == 6) {
                synchronized (lock) {
                    appStore.clearApps(category);
                }
                RecentAppsStatsTask getRecentApps = new RecentAppsStatsTask(this, hand, appStore, category, this);
                getRecentApps.execute();
            } else {
                synchronized (lock) {
                    // Records the rank range being requested, starting from how many apps this
                    // category already holds.
                    appStore.setRequestRange(startRank, appStore.getAppCount(category), category);
                }

                // pkgName serves two purposes: for search it becomes the query, and for the server
                // types AppListTask parses it as a rank offset.
                String offset = pkgName;

                if (appType == 0) {
                    url = ExternalLinks.serverBase() + "/estar-php/request/topfree.php?start=" + startRank + "&end=" + limitNumber + "&category=" + category;
                } else if (appType == 1) {
                    try {
                        offset = URLEncoder.encode(offset, "UTF-8");//encode
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    url = ExternalLinks.searchBase() + "/store/search?q=" + offset + "&c=apps";
                } else if (appType == 3) {
                    url = ExternalLinks.serverBase() + "/estar-php/request/toppaid.php?start=" + startRank + "&end=" + limitNumber + "&category=" + category;
                } else if (appType == 4) {
                    url = ExternalLinks.serverBase() + "/estar-php/request/recommend2.php?start=" + startRank + "&end2=" + limitNumber + "&category=" + category;
                } else if (appType == 5) {
                    // For related apps the category string is the package name sent to the server.
                    url = ExternalLinks.serverBase() + "/estar-php/request/related.php?pkg_name=" + category;
                } else {
                    return true;
                }
                AppListTask task = new AppListTask(this, appType, limit, hand, appStore, url, this, offset, category);
                Logger.debug("EstarApplication", "requestAppInfo,url=" + url);
                task.execute();
            }
        }
        return isCached;
    }

    /**
     * Requests the energy CDF values of the apps of the given type from the server.
     * Returns true when no request was sent and the handler was notified directly.
     */
    public boolean requestEnergyCdf(Handler handler, int appType, boolean needRefresh, String title) {
        boolean isCached = false;
        // Only types 1, 2 and 6 have CDF data to fetch. The others are answered at once with
        // what=2 and arg2=0.
        if (appType != 1 && appType != 2 && appType != 6) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = 0;
            handler.sendMessage(msg);
            isCached = true;
        } else {
            AppStore appStore = appTypeStores[appType];

            synchronized (lock) {
                if (!appStore.hasCategory(title)) {
                    appStore.addCategory(title);
                }
            }

            // The query starts with deviceid_app[]=-1, and each selected package is added as
            // pkgname[]=name&.
            String url = ExternalLinks.serverBase() + "/estar-php/request/energy_cdf_fb.php?" + "deviceid_app[]=" + -1 + "&";
            int count = 0;

            int appNum = appTypeStores[appType].getApps(title).size();
            for (int i = 0; i < appNum; i++) {
                AppInfo app = (AppInfo) appTypeStores[appType].getApps(title).get(i);

                if (appType == 2) {
                    // Local apps are only asked about when they have energy data with a positive
                    // value at index 1 or 3 and have not yet received a CDF (negative timestamp).
                    if (app.getEnergies() != null && (app.getEnergies()[1] > 0 || app.getEnergies()[3] > 0)
                            && app.getCdfTimestamp() < 0) {
                        url += "pkgname[]=" + app.getPackageName() + "&";
                        count++;
                    }
                } else if (appType == 6) {
                    if (app.getCdfTimestamp() < 0) {
                        url += "pkgname[]=" + app.getPackageName() + "&";
                        count++;
                    }
                } else {
                    url += "pkgname[]=" + app.getPackageName() + "&";
                    count++;
                }
            }

            EnergyCdfTask task = new EnergyCdfTask(this, handler, appTypeStores[appType], url, title);
            // When no package qualifies, no request is made and the handler is told at once, the
            // same as for a cached list.
            if (count != 0) {
                task.execute();
                Logger.debug("EstarApplication", "requestEnergyCdf,appType=" + appType + ",withRequest=false, url=" + url);
            } else {
                Logger.debug("EstarApplication", "requestEnergyCdf,appType=" + appType + ",withRequest=true, url=" + url);
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.arg2 = 0;
                handler.sendMessage(msg);
                isCached = true;
            }
        }
        return isCached;
    }

    private ArrayList recommendCovers;

    /**
     * The covers are reused unless a refresh is asked for. A refresh clears the list under lock
     * before MarketAppsFetchTask fills it again.
     */
    public boolean requestRecommendCover(Handler handler, boolean needRefresh) {
        Logger.debug("EstarApplication", "requestRecommendCover");

        boolean isCached = false;
        if (recommendCovers.size() > 0 && !needRefresh) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg2 = 0;
            handler.sendMessage(msg);
            isCached = true;
        } else {
            synchronized (lock) {
                recommendCovers.clear();
            }

            MarketAppsFetchTask fetchAppTask = new MarketAppsFetchTask(this, handler, recommendCovers, ExternalLinks.serverBase() + "/estar-php/request/recommend_cover.php", this);
            Logger.debug("EstarApplication", "requestAppInfo,url=" + ExternalLinks.serverBase() + "/estar-php/request/recommend_cover.php");
            fetchAppTask.execute();
        }
        return isCached;
    }

    /**
     * Set to zero and summed by LocalEnergyTask under lock each time it loads local energy.
     */
    long totalEnergy = 0;
    long totalBatteryUse = 0;

    public long getTotalBatteryUse() {
        return totalBatteryUse;
    }

    public long getTotalEnergy() {
        return totalEnergy;
    }

    /**
     * A category that was never requested gives a new empty list instead of a store lookup.
     */
    public ArrayList<AppInfo> getAppsForType(int appType, String category) {
        if (category == null) {
            category = "ALL";
        }
        if (!appTypeStores[appType].hasCategory(category)) {
            return new ArrayList<AppInfo>();
        }
        return appTypeStores[appType].getApps(category);
    }

    public void updateModel(int pos, int startRank, int endRank, String category) {
        synchronized (lock) {
            appTypeStores[pos].updateRanks(startRank, endRank, category);
        }
    }

    public ArrayList getRecommendCovers() {
        return recommendCovers;
    }

    public ImageLoader getImageFetcher() {
        return imageFetcher;
    }

    /**
     * Empties every store and the cover list under one lock, so no task can add to them halfway
     * through.
     */
    public void clearAll() {
        synchronized (lock) {
            for (int i = 0; i < appTypeStores.length; i++) {
                if (appTypeStores[i] != null)
                    appTypeStores[i].clearAll();
            }
            recommendCovers.clear();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appTypeStores = new AppStore[7];
        for (int i = 0; i < 7; i++) {
            appTypeStores[i] = new AppStore(i, this);
        }

        recommendCovers = new ArrayList();

        // The lock is created last, so no request may start before onCreate returns.
        lock = new Object();
    }

}

/*
 * Holds, for one app type, an ordered app list per category together with that category's maximum
 * energy, OS energy share and system info. Categories are created on first use, and apps are
 * matched by package name for replacement and updates. Paging trims a list before new results are
 * appended, and updateRanks sorts a list in place.
 */
package com.brisatix.estar.models;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.utility.EnergyComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The apps of one app type, kept per category in list order. Callers hold the application's lock
 * while they change it.
 */
public class AppStore {
    private final int appType;
    final EstarApplication application;
    /**
     * Keyed by category name; entries are added by addCategory or on first use by the category
     * helper.
     */
    private final HashMap<String, Category> categories = new HashMap<>();
    private long lastUpdateTime = 0;

    /**
     * One category's apps plus values that apply to the whole category.
     */
    static class Category {
        final ArrayList<AppInfo> apps = new ArrayList<>();
        long maxEnergy;
        double osEnergyPercent;
        int[] systemInfo;
    }

    public AppStore(int appType, EstarApplication application) {
        this.appType = appType;
        this.application = application;
    }

    public int getAppType() { return appType; }

    public boolean hasCategory(String category) { return categories.containsKey(category); }

    /**
     * Replaces any existing category of that name with an empty one.
     */
    public void addCategory(String category) { categories.put(category, new Category()); }

    private Category category(String category) {
        Category c = categories.get(category);
        // Reading or changing an unknown category creates it empty, so hasCategory is true
        // afterwards; getAppCount alone does not create one.
        if (c == null) {
            c = new Category();
            categories.put(category, c);
        }
        return c;
    }

    public int getAppCount(String category) {
        Category c = categories.get(category);
        return c == null ? 0 : c.apps.size();
    }

    /**
     * Returns the live list, so changes by callers show in the store.
     */
    public ArrayList<AppInfo> getApps(String category) { return category(category).apps; }

    /**
     * Appends the app, or replaces the entry of the same package where it stands.
     */
    public void addApp(String packageName, AppInfo app, String category) {
        ArrayList<AppInfo> apps = category(category).apps;
        // Linear search; only the first entry with that package is replaced.
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getPackageName().equals(packageName)) {
                apps.set(i, app);
                return;
            }
        }
        apps.add(app);
    }

    public void putApp(String packageName, AppInfo app, String category) { addApp(packageName, app, category); }

    /**
     * Wall-clock time; reads 0 until the first update finishes.
     */
    public void finishUpdate() { lastUpdateTime = System.currentTimeMillis(); }

    public void flush() { finishUpdate(); }

    public long getLastUpdateTime() { return lastUpdateTime; }

    public void clearApps(String category) { category(category).apps.clear(); }

    public void clearAll() {
        for (Category c : categories.values()) {
            c.apps.clear();
        }
    }

    /**
     * Keeps the first start entries, so a request from 0 starts over and a next page appends.
     */
    public void setRequestRange(int start, int count, String category) {
        ArrayList<AppInfo> apps = category(category).apps;
        // Keeps min(start, count) entries: start 20 with count 10 keeps 10, and start 0 clears the
        // list.
        while (apps.size() > Math.max(0, Math.min(start, count))) {
            apps.remove(apps.size() - 1);
        }
    }

    /**
     * Sorts the category: mode 1 and 2 by rank, 5 by CDF, 6 by energy; order 1 ascending, -1
     * descending.
     */
    public void updateRanks(int sortMode, int order, String category) {
        // Sorts in place; Collections.sort is stable, so equal entries keep their list order.
        Collections.sort(category(category).apps, new EnergyComparator(-1, sortMode, order));
    }

    public void setEnergyCdf(String packageName, int deviceId, double cdf, String userCount, String category) {
        for (AppInfo app : category(category).apps) {
            if (app.getPackageName().equals(packageName)) {
                app.setCdf(deviceId, cdf);
                app.setUserCount(userCount);
                // Each matching entry gets the time of this update.
                app.setCdfTimestamp(System.currentTimeMillis());
            }
        }
    }

    public void markSystemApp(String packageName, boolean system, String category) {
        for (AppInfo app : category(category).apps) {
            if (app.getPackageName().equals(packageName)) {
                app.ignoreFlag = system ? 1 : 0;
            }
        }
    }

    public void setOsEnergyPercent(double percent, String category) { category(category).osEnergyPercent = percent; }

    public void setSystemInfo(int batteryLevel, int acVoltage, int extra, String category) {
        // Stored in this order: battery level, AC voltage, extra.
        category(category).systemInfo = new int[]{batteryLevel, acVoltage, extra};
    }

    public void setMaxEnergy(long maxEnergy, String category) {
        Category c = category(category);
        c.maxEnergy = maxEnergy;
        // Only apps already in the list get the value; apps added later keep their own.
        for (AppInfo app : c.apps) {
            app.setNormalizedEnergy(maxEnergy);
        }
    }
}

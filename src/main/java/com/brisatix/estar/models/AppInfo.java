/*
 * Holds one app's store details together with the energy data that tasks and screens attach to it.
 * The constructor fixes the listing fields, and setters fill the rest as data arrives: CDFs per
 * device id, ranks per sort mode, foreground and background stats, a saving value and flags.
 * Missing CDFs and ranks read as -1. AppStore sets ignoreFlag directly.
 */
package com.brisatix.estar.models;

import java.util.HashMap;
import java.util.Map;

/**
 * One app as the lists, tasks and screens hold it. The several names the callers use for one value
 * all read and write the same field.
 */
public class AppInfo {
    private final String packageName;
    private final String appName;
    private final String company;
    private final String iconUrl;
    /**
     * The Play URL, or a row sentinel such as "showmore", "nosearch", "nolocal" or "stopservice".
     */
    private final String url;
    private final double rating;
    private final double price;
    /**
     * Set only by the nine-argument constructor; otherwise null.
     */
    private String category;
    /**
     * Never null: the setter turns null into an empty string.
     */
    private String userCount;

    /**
     * Energy CDF per device id; a missing entry reads as -1.
     */
    private final Map<Integer, Double> cdfs = new HashMap<>();
    /**
     * Rank per sort mode key, written by setRank and read back by getEnergyByType.
     */
    private final Map<Integer, Integer> ranks = new HashMap<>();
    /**
     * -1 until a CDF is stored; AppStore sets it to the wall-clock time of each CDF update.
     */
    private long cdfTimestamp = -1;
    /**
     * fg_time, fg_energy, bg_time, bg_energy.
     */
    private long[] stats = new long[4];
    /**
     * AppStore.setMaxEnergy writes the category's maximum here for every app then in the list.
     */
    private long normalizedEnergy;
    /**
     * Written by setPower and setAveragePower and read by getAverageEnergy.
     */
    private double averagePower;
    private long duration;
    private long period;
    private long lastUsed = -1;
    /**
     * Read by every saving getter, including getUsageTime and getPriority; Scanner filters its
     * lists on this value.
     */
    private double saving;
    private boolean flagged;
    /**
     * Package-private so AppStore.markSystemApp can set it: 1 for a system app, 0 otherwise.
     */
    long ignoreFlag;

    public AppInfo(String packageName, String appName, String company, String iconUrl, String url,
                   double rating, String userCount, double price) {
        this.packageName = packageName;
        this.appName = appName;
        this.company = company;
        this.iconUrl = iconUrl;
        this.url = url;
        this.rating = rating;
        this.price = price;
        // Goes through the setter so a null user count is stored as an empty string.
        setUserCount(userCount);
    }

    public AppInfo(String packageName, String appName, String company, String iconUrl, String url,
                   double rating, String userCount, double price, String category) {
        this(packageName, appName, company, iconUrl, url, rating, userCount, price);
        this.category = category;
    }

    public String getPackageName() { return packageName; }

    public String getAppName() { return appName; }

    public String getLabel() { return appName; }

    public String getCompany() { return company; }

    public String getIconUrl() { return iconUrl; }

    public String getUrl() { return url; }

    public String getLink() { return url; }

    public String getType() { return url; }

    public String getDetails() { return url; }

    public double getRating() { return rating; }

    public double getPrice() { return price; }

    public String getUserCount() { return userCount; }

    public void setUserCount(String userCount) { this.userCount = userCount == null ? "" : userCount; }

    public void setCdf(int deviceId, double cdf) { cdfs.put(deviceId, cdf); }

    public void setEnergy(int deviceId, double cdf) { setCdf(deviceId, cdf); }

    public void setAveEnergy(int deviceId, double cdf) { setCdf(deviceId, cdf); }

    public double getCdf(int deviceId) {
        Double cdf = cdfs.get(deviceId);
        // A device with no stored CDF gives -1, so callers can tell it from a real 0.
        return cdf == null ? -1 : cdf;
    }

    public double getEnergy(int deviceId) { return getCdf(deviceId); }

    public double getEnergyFor(int deviceId) { return getCdf(deviceId); }

    public double getAveEnergy(int deviceId) { return getCdf(deviceId); }

    public void setCdfTimestamp(long time) { cdfTimestamp = time; }

    public long getCdfTimestamp() { return cdfTimestamp; }

    public long getRemoteCdfTime() { return cdfTimestamp; }

    public void setStats(long fgTime, long fgEnergy, long bgTime, long bgEnergy) {
        // A new array each call, so an array obtained before keeps its old values.
        stats = new long[]{fgTime, fgEnergy, bgTime, bgEnergy};
    }

    public void setEnergies(long fgTime, long fgEnergy, long bgTime, long bgEnergy) {
        setStats(fgTime, fgEnergy, bgTime, bgEnergy);
    }

    public void setEnergyBreakdown(long fgTime, long fgEnergy, long bgTime, long bgEnergy) {
        setStats(fgTime, fgEnergy, bgTime, bgEnergy);
    }

    /**
     * Returns the stored array itself; writes into it change this app's stats.
     */
    public long[] getStats() { return stats; }

    public long[] getEnergies() { return stats; }

    public long[] getEnergyBreakdown() { return stats; }

    public long[] getCurrent() { return stats; }

    public long[] getTimeValues() { return stats; }

    public long[] getUsageStats() { return stats; }

    public long[] getStateTimes() { return stats; }

    /**
     * The rank stored under the sort mode (1 top lists, 2 search and related), or -1.
     */
    public double getEnergyByType(int mode) {
        Integer rank = ranks.get(mode);
        // The integer rank is returned as a double; no rank for the mode gives -1.
        return rank == null ? -1 : rank;
    }

    public void setRank(int key, int rank) { ranks.put(key, rank); }

    public void setNormalizedEnergy(long energy) { normalizedEnergy = energy; }

    public void setMaxEnergy(long energy) { normalizedEnergy = energy; }

    public long getNormalEnergy() { return normalizedEnergy; }

    public long getNormalizedEnergy() { return normalizedEnergy; }

    public void setPower(double power) { averagePower = power; }

    public void setAveragePower(double power) { averagePower = power; }

    public double getAverageEnergy() { return averagePower; }

    public void setDuration(long time) { duration = time; }

    public void setCumulatedTime(long time) { duration = time; }

    public long getDuration() { return duration; }

    public long getElapsedTime() { return duration; }

    public long getTrackedTime() { return duration; }

    public long getTotalTime() { return duration; }

    public void setPeriod(long time) { period = time; }

    public void setTimeSpan(long time) { period = time; }

    public void setLastUsed(long time) { lastUsed = time; }

    public void setLastUsedTime(long time) { lastUsed = time; }

    public void setSavedEnergy(double value) { saving = value; }

    public void setBatteryImpact(double value) { saving = value; }

    public void setBatterySave(double value) { saving = value; }

    public double getSaving() { return saving; }

    public double getSavings() { return saving; }

    public double getBatterySaving() { return saving; }

    public double getBatterySave() { return saving; }

    public double getUsageTime() { return saving; }

    public double getPriority() { return saving; }

    public void setStopRequested(boolean flag) { flagged = flag; }

    public void setForceStopped(boolean flag) { flagged = flag; }

    public boolean isFlagged() { return flagged; }

    public long getIgnoreFlag() { return ignoreFlag; }
}

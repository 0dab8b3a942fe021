/*
 * Holds a context, a last update time starting at -1 and two maps; callers read the snapshot map
 * only through a shallow copy and empty it with clearSnapshots.
 */
package com.brisatix.estar.power;

import android.content.Context;

import java.util.HashMap;

public class AppUsageCache
{
    private HashMap cache;
    private HashMap snapshots;
    Context context;
    long lastUpdate;


    public AppUsageCache(Context context) {
        this.cache = new HashMap();
        this.snapshots = new HashMap();
        this.context = context;
        this.lastUpdate = -1;
    }

    public HashMap getSnapshots() {
        return (HashMap)this.snapshots.clone();
    }

    public void clearSnapshots() {
        this.snapshots.clear();
    }
}

/*
 * State for one interval of a tracker's CPU use: at creation addInterval fills sysTimes, userTimes
 * and appStats with cumulative readings, and later calls add the differences into sysTotal,
 * userTotal and appTotals.
 */
package com.brisatix.estar.power;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

class ProcessInterval {

    long startTime;
    long endTime;
    ArrayList pids;
    String processName;
    SparseArray userTimes;
    SparseArray sysTimes;
    HashMap appStats;
    long userTotal;
    long sysTotal;
    HashMap appTotals;
    int statCount;
    final ProcessEnergyTracker owner;

    public ProcessInterval(ProcessEnergyTracker owner, ArrayList pids, long time, String originalPName) {
        this.owner = owner;
        // Holds the owner's own pids list, not a copy; endTime stays -1 until a service total is
        // accumulated.
        this.pids = pids;
        this.startTime = time;
        this.endTime = -1;
        this.processName = originalPName;

        this.userTimes = new SparseArray();
        this.sysTimes = new SparseArray();
        this.appStats = new HashMap();

        this.userTotal = 0;
        this.sysTotal = 0;
        this.appTotals = new HashMap();
        this.statCount = 0;
    }
}

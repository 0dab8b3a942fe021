/*
 * Tracks CPU, network and GPU usage for one uid by sampling cumulative counters through
 * SystemReader and keeping earlier readings as baselines, so each sample yields a difference.
 * updateAppStats keeps per-snapshot deltas for every pid and service, addInterval does the same
 * for intervals tied to a process name, recordUsage appends network byte increments to history and
 * recordGpuTimes sums GPU readings per clock. Each sampler ignores a repeated call for the same
 * snapshot or time and treats -1 as no baseline yet. Energy and foreground/background figures are
 * not computed here: callers store them through the setters, and read then clear history, GPU
 * times and intervals.
 */
package com.brisatix.estar.power;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessEnergyTracker
{
    private static String LOG_TAG = "ProcessKeeper";
    private int uid;
    String processName;
    private ArrayList pids;
    private ArrayList tids;
    /**
     * Bit set: addFlags ORs bits in and clearFlags zeroes it.
     */
    private int flags;
    private long startTime;
    private long sessionId;
    private double gpuEnergy;
    private double screenEnergy;
    private double networkEnergy;
    private double cpuEnergy;
    private double totalEnergy;
    private double backgroundEnergy;
    private double foregroundEnergy;
    private double backgroundTime;
    private double foregroundTime;
    private int currentState;
    /**
     * ProcessInterval list in creation order; addInterval only accumulates into the last one and
     * trimIntervals keeps at most that one.
     */
    ArrayList intervals;


    private boolean active = false;

    /**
     * Each entry is a Long[6] from recordUsage: previous sample time, this sample time, sent
     * increment, received increment, then the two cumulative counts.
     */
    private ArrayList history = new ArrayList();

    /**
     * Per-pid cumulative user and system CPU times from the latest updateAppStats, kept across
     * calls as the baselines for the next deltas.
     */
    private SparseArray lastUserTimes = new SparseArray();
    private SparseArray lastSysTimes = new SparseArray();
    private long prevSentBytes = -1;
    private long prevReceivedBytes = -1;
    /**
     * Service name to Long[2] of the first two cumulative thread values last seen; never cleared,
     * so a service keeps its baseline through snapshots in which it is absent.
     */
    private HashMap lastAppStats = new HashMap();
    private long sysTimeDelta = 0;
    private long userTimeDelta = 0;
    /**
     * Service name to Long[5] for the latest snapshot: [0] and [1] summed increments, [2] and [3]
     * the latest raw values, [4] 1 when no baseline existed so [0] and [1] hold absolute totals,
     * otherwise -1.
     */
    private HashMap appStats = new HashMap();
    /**
     * GPU clock to long[2] of readings summed over recordGpuTimes calls at that clock.
     */
    private SparseArray gpuTimes = new SparseArray();
    private long pendingCount = 0;
    /**
     * Last snapshot id and sample times handled; -1 means none yet and also turns off delta
     * computation.
     */
    private long lastAppSnapshot = -1;
    private long lastVersion = -1;
    private long lastUsageTime = -1;
    private long lastGpuTime = -1;
    /**
     * Thread entries read over all pids in the latest updateAppStats, including those later
     * skipped for negative values.
     */
    private int statCount;


    /**
     * Starts with no pids, the given tid as the only tid, zeroed energies, startTime and
     * currentState -1 and no baselines.
     */
    public ProcessEnergyTracker(int uid, int flags, int tid, String processName) {
        this.uid = uid;
        this.pids = new ArrayList();
        this.flags = flags;
        this.tids = new ArrayList();
        this.tids.add(tid);
        this.startTime = -1;
        this.gpuEnergy = 0.0;
        this.screenEnergy = 0.0;
        this.networkEnergy = 0.0;
        this.cpuEnergy = 0.0;
        this.totalEnergy = 0.0;
        this.backgroundEnergy = 0.0;
        this.foregroundEnergy = 0.0;
        this.backgroundTime = 0.0;
        this.foregroundTime = 0.0;
        this.currentState = -1;
        this.processName = processName;
        this.statCount = 0;
        this.intervals = new ArrayList();
    }

    public double getGpuEnergy() {
        return gpuEnergy;
    }

    public double getTotalEnergy() { return totalEnergy; }

    public double getForegroundTime() {
        return foregroundTime;
    }

    public double getBackgroundTime() {
        return backgroundTime;
    }

    public double getForegroundEnergy() {
        return foregroundEnergy;
    }

    public double getBackgroundEnergy() {
        return backgroundEnergy;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getUid() {
        return uid;
    }

    public void setForegroundBackground(double foregroundTime, double backgroundTime, double foregroundEnergy, double backgroundEnergy) {
        this.foregroundTime = foregroundTime;
        this.backgroundTime = backgroundTime;
        this.foregroundEnergy = foregroundEnergy;
        this.backgroundEnergy = backgroundEnergy;
    }

    /**
     * Stores the figures as given; totalEnergy is neither checked against nor derived from the
     * parts.
     */
    public void setPowerValues(double totalEnergy, double cpuEnergy, double networkEnergy, double screenEnergy, double gpuEnergy) {
        this.cpuEnergy = cpuEnergy;
        this.networkEnergy = networkEnergy;
        this.screenEnergy = screenEnergy;
        this.gpuEnergy = gpuEnergy;
        this.totalEnergy = totalEnergy;
    }

    public void addPid(int pid) {
        pids.add(pid);
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Adds CPU used since the last interval began to that interval when its name equals pName, and
     * opens a new interval named originalPName when that name is non-empty; both names empty does
     * nothing. Pid CPU totals accumulate only once hasAppSnapshot is true, which depends on
     * updateAppStats and not on the interval.
     */
    public void addInterval(long time,  String pName, String originalPName) {
        if (pName.isEmpty() && originalPName.isEmpty())
            return;

        ProcessInterval newInterval = null;
        if(!originalPName.isEmpty()){
            // The new interval gets this tracker's pids list itself, so later addPid or clearPids
            // calls change its pids too.
            newInterval = new ProcessInterval(this, this.pids, time, originalPName);
        }

        ProcessInterval currentInterval = null;
        if (!this.intervals.isEmpty()) {
            currentInterval = (ProcessInterval) intervals.get(intervals.size()-1);
            // A name mismatch means no interval receives totals in this call.
            if (!currentInterval.processName.equals(pName))
                currentInterval = null;
        }

        if(null != currentInterval){
            // statCount is recounted from zero over all pids on every call.
            currentInterval.statCount = 0;
        }

        /* first get total process stats (user + sys CPU) */
        Iterator e = this.pids.iterator();
        while (e.hasNext()) {
            Integer pid = (Integer) e.next();
            long[] sysUserTimes = SystemReader.readProcessCpuTime(pid.intValue());
            // A negative reading skips the pid for totals, baselines and thread stats alike.
            if (sysUserTimes[0] < 0 || sysUserTimes[1] < 0)
                continue;

            /* if interval exists, add to total now */
            if (currentInterval != null && this.hasAppSnapshot() && currentInterval.sysTimes.get(pid) != null) {
                // Element 0 is system time and element 1 user time.
                currentInterval.sysTotal += sysUserTimes[0] - (Long) currentInterval.sysTimes.get(pid);
                // Differences are taken from the values stored when the interval was created,
                // which are not rewritten here: created with sys 100 and now 130 adds 30.
                currentInterval.userTotal += sysUserTimes[1] - (Long) currentInterval.userTimes.get(pid);
            }
            
            /* if new interval exists, add to it once it is created */
            if (newInterval != null) {
                newInterval.sysTimes.put(pid.intValue(), sysUserTimes[0]);
                newInterval.userTimes.put(pid.intValue(), sysUserTimes[1]);
            }

            /* now get application stats (total CPU per app for each service) */
            HashMap appStats = SystemReader.readThreadCpuTimes(pid.intValue());

            int newStatCount = appStats.size();

            if (currentInterval != null) {
                currentInterval.statCount += newStatCount;
            }

            Iterator ee = appStats.entrySet().iterator();
            while (ee.hasNext()) {
                Map.Entry entry = (Map.Entry) ee.next();
                long[] stats = (long[]) entry.getValue();
                String serviceName = (String) entry.getKey();
                // Entries with a negative first or second value are left out entirely.
                if (stats[0] >= 0 && stats[1] >= 0) {
                    /* if interval exists, add to total now */
                    if (currentInterval != null) {
                        // With a baseline, [0] and [1] grow by the change since the interval began
                        // and [2], [3] take the latest raw values; endTime becomes time, which
                        // later lets trimIntervals drop the interval.
                        if (this.hasAppSnapshot() && currentInterval.appStats.containsKey(serviceName)) {
                            if (!currentInterval.appTotals.containsKey(serviceName))
                                currentInterval.appTotals.put(serviceName, new Long[]{ new Long(0), new Long(0), new Long(-1), new Long(-1), new Long(-1)});

                            currentInterval.endTime = time;
                            Long[] temp = (Long[]) currentInterval.appTotals.get(serviceName);
                            temp[0] += stats[0] - ((Long[]) currentInterval.appStats.get(serviceName))[0];
                            temp = (Long[]) currentInterval.appTotals.get(serviceName);
                            temp[1] += stats[1] - ((Long[]) currentInterval.appStats.get(serviceName))[1];
                            ((Long[]) currentInterval.appTotals.get(serviceName))[2] = stats[2];
                            ((Long[]) currentInterval.appTotals.get(serviceName))[3] = stats[3];
                        } else {
                            // Without a baseline the raw cumulative values are added and [4] is
                            // set to 1 to mark them as absolute.
                            if (!currentInterval.appTotals.containsKey(serviceName))
                                currentInterval.appTotals.put(serviceName, new Long[]{ new Long(0), new Long(0), new Long(-1), new Long(-1), new Long(-1) });

                            currentInterval.endTime = time;
                            Long[] temp = (Long[]) currentInterval.appTotals.get(serviceName);
                            temp[0] += stats[0] - 0;
                            temp = (Long[]) currentInterval.appTotals.get(serviceName);
                            temp[1] += stats[1] - 0;
                            ((Long[]) currentInterval.appTotals.get(serviceName))[2] = stats[2];
                            ((Long[]) currentInterval.appTotals.get(serviceName))[3] = stats[3];
                            ((Long[]) currentInterval.appTotals.get(serviceName))[4] = 1L;
                        }
                    }
                    /* if new interval exists, add to it once it is created */
                    if (newInterval != null) {
                        // The new interval keeps only the first two values as its per-service
                        // baseline.
                        newInterval.appStats.put(serviceName, new Long[] { stats[0], stats[1] });
                    }
                }
            }
        }
        // Appended only after the loop so this call never accumulates into it, and the next call
        // treats it as the current interval.
        if (newInterval != null)
            this.intervals.add(newInterval);
    }

    public ArrayList getPids() {
        return this.pids;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public boolean matchesSession(long sessionId) {
        return sessionId == this.sessionId;
    }

    public void clearPids() {
        this.pids.clear();
    }

    public void addTid(int tid) {
        // Duplicates are ignored, so each tid appears once.
        if (!this.tids.contains(tid))
            this.tids.add(tid);
    }


    public void setStartTime(long time) {
        this.startTime = time;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setCurrentState(int newState) {
        this.currentState = newState;
    }


    /**
     * Recomputes per-pid CPU deltas and per-service stats for one snapshot id; a repeated id
     * returns at once. The first run only sets baselines: deltas stay 0 and every service takes
     * the no-baseline branch with [4] set to 1. An id of -1 is skipped on a fresh tracker and
     * otherwise leaves hasAppSnapshot false.
     */
    public void updateAppStats(long snapshot) {
        if (this.lastAppSnapshot == snapshot)
            return;

        // Per-snapshot results start empty, while the baselines in lastSysTimes, lastUserTimes and
        // lastAppStats are kept.
        this.userTimeDelta = 0;
        this.sysTimeDelta = 0;
        this.appStats.clear();
        this.statCount = 0;

        Iterator e = this.pids.iterator();
        while (e.hasNext()) {
            Integer pid = (Integer) e.next();
            long[] sysUserTimes = SystemReader.readProcessCpuTime(pid.intValue());
            if (sysUserTimes[0] < 0 || sysUserTimes[1] < 0)
                continue;

            // Example: previous sys 200 and now 250 adds 50 to sysTimeDelta. A pid without a
            // baseline adds nothing this time but gets one below.
            if (this.hasAppSnapshot() && this.lastSysTimes.get(pid.intValue()) != null) {
                this.sysTimeDelta += sysUserTimes[0] - (Long) this.lastSysTimes.get(pid.intValue());
                this.userTimeDelta += sysUserTimes[1] - (Long) this.lastUserTimes.get(pid.intValue());
            }
            this.lastSysTimes.put(pid.intValue(), sysUserTimes[0]);
            this.lastUserTimes.put(pid.intValue(), sysUserTimes[1]);

            HashMap stats = SystemReader.readThreadCpuTimes(pid.intValue());

            int newStatCount = stats.size();
            this.statCount += newStatCount;

            Iterator ee = stats.entrySet().iterator();
            while (ee.hasNext()) {
                Map.Entry entry = (Map.Entry) ee.next();
                long[] appStats = (long[]) entry.getValue();
                String serviceName = (String) entry.getKey();
                if (appStats[0] >= 0 && appStats[1] >= 0) {
                    // Several pids reporting the same service name add into one entry.
                    if (this.hasAppSnapshot() && this.lastAppStats.containsKey(serviceName)) {
                        if (!this.appStats.containsKey(serviceName))
                            this.appStats.put(serviceName, new Long[]{ new Long(0), new Long(0), new Long(-1), new Long(-1), new Long(-1)});

                        Long[] temp = (Long[]) this.appStats.get(serviceName);
                        temp[0] += appStats[0] - ((Long[]) this.lastAppStats.get(serviceName))[0];
                        temp = (Long[]) this.appStats.get(serviceName);
                        temp[1] += appStats[1] - ((Long[]) this.lastAppStats.get(serviceName))[1];
                        ((Long[]) this.appStats.get(serviceName))[2] = appStats[2];
                        ((Long[]) this.appStats.get(serviceName))[3] = appStats[3];
                    } else {
                        if (!this.appStats.containsKey(serviceName))
                            this.appStats.put(serviceName, new Long[]{ new Long(0), new Long(0), new Long(-1), new Long(-1), new Long(-1) });

                        Long[] temp = (Long[]) this.appStats.get(serviceName);
                        temp[0] += appStats[0] - 0;
                        temp = (Long[]) this.appStats.get(serviceName);
                        temp[1] += appStats[1] - 0;
                        ((Long[]) this.appStats.get(serviceName))[2] = appStats[2];
                        ((Long[]) this.appStats.get(serviceName))[3] = appStats[3];
                        ((Long[]) this.appStats.get(serviceName))[4] = 1L;
                    }
                    // The baseline moves for every valid entry, so the next snapshot measures from
                    // here.
                    this.lastAppStats.put(serviceName, new Long[] {appStats[0], appStats[1]});
                }
            }
        }
        // Set only after the loop, so hasAppSnapshot gives the same answer for every pid in this
        // call.
        this.lastAppSnapshot = snapshot;
    }

    /**
     * Joins tids with "|" in insertion order, e.g. [12, 34] gives "12|34"; no tids gives an empty
     * string.
     */
    public String joinTids() {
        String result;

        if (this.tids.isEmpty()) {
            result = "";
        } else {
            result = "";
            for (Iterator i = this.tids.iterator(); i.hasNext(); ) {
                int tid = (int)i.next();
                result += tid + "|";
            }
            // Drops the trailing separator left by the loop.
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Samples cumulative network byte counts for the uid and appends an increment record to
     * history when either count grew.
     */
    public void recordUsage(long time) {
        if (this.lastUsageTime == time)
            return;    // record only once per instant

        // Cumulative counters; the first sample only sets a totalEnergy and records nothing.
        long[] usage = SystemReader.readNetworkBytes(this.uid);
        // A negative reading returns without touching lastUsageTime, so the same time can be
        // sampled again.
        if (usage[0] < 0 || usage[1] < 0)
            return;

        long sentIncrement = 0;
        long receivedIncrement = 0;

        // The first valid call leaves both increments 0, so it only stores baselines.
        if (this.hasUsageSample()) {
            sentIncrement = usage[0] - this.prevSentBytes;
            receivedIncrement = usage[1] - this.prevReceivedBytes;
        }
        this.prevSentBytes = usage[0];
        this.prevReceivedBytes = usage[1];
        // Example: previous sent 1000 and now 1500 with received unchanged gives increments 500
        // and 0 and one record. A counter that falls gives a negative increment, which alone
        // records nothing, though the baseline still moves to the lower value.
        if (sentIncrement > 0 || receivedIncrement > 0) {
            // Element 0 is never -1 here, because a nonzero increment needs hasUsageSample to have
            // been true.
            Long[] sample = {new Long(this.lastUsageTime), time, sentIncrement, receivedIncrement, this.prevSentBytes, this.prevReceivedBytes};
            this.history.add(sample);
        }
        this.lastUsageTime = time;
    }

    public void clearFlags() {
        this.flags = 0;
    }

    /**
     * Adds one GPU reading to the total for the current GPU clock, at most once per time value.
     */
    public void recordGpuTimes(long now) {
        if (this.lastGpuTime == now)
            return;   /* already sampled GPU usage for current moment */

        long[] stats = SystemReader.readGpuBusy();
        // A null reading leaves lastGpuTime unchanged, so the same time can be retried.
        if (stats == null)
            return;

        // Busy and idle GPU times are summed per GPU clock, so readings at different clocks are
        // kept apart.
        int gpuClock = SystemReader.readGpuClock();
        // A clock of 0, or a reading with neither value positive, counts as sampled but adds
        // nothing.
        if (gpuClock == 0 || (stats[0] <= 0 && stats[1] <= 0)) {
            this.lastGpuTime = now;
            return;
        }

        if (this.gpuTimes.get(gpuClock) == null) {
            // The first reading at a clock is stored as the very array readGpuBusy returned.
            this.gpuTimes.put(gpuClock, stats);
        } else {
            long[] prevStats = (long[])this.gpuTimes.get(gpuClock);
            // Example: at clock 300, stored {10, 90} plus reading {5, 45} gives {15, 135}.
            long[] newStats = {prevStats[0]+stats[0], prevStats[1]+stats[1]};
            this.gpuTimes.put(gpuClock, newStats);
        }
        this.lastGpuTime = now;
    }

    public void clearTids() {
        this.tids.clear();
    }

    public boolean hasAppSnapshot() {
        return this.lastAppSnapshot != -1;
    }

    public boolean hasUsageSample() {
        return this.lastUsageTime != -1;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    /**
     * System time first, then user time, both from the latest updateAppStats.
     */
    public long[] getTimeDeltas() {
        return new long[]{this.sysTimeDelta, this.userTimeDelta};
    }

    /**
     * Returns the live map, which the next updateAppStats clears and refills; unlike getHistory
     * there is no copy.
     */
    public HashMap getAppStats() {
        return this.appStats;
    }

    public int getStatCount() {
        return this.statCount;
    }

    public SparseArray getGpuTimes() {
        return this.gpuTimes;
    }

    /**
     * Shallow copy: the Long[] records are shared, but clearHistory does not empty the returned
     * list.
     */
    public ArrayList getHistory() {
        return (ArrayList)this.history.clone();
    }

    public void clearHistory() {
        if (this.history != null)
            this.history.clear();
        else
            this.history = new ArrayList();
    }

    public void clearIntervals() {
        this.intervals.clear();
    }

    public void trimIntervals() {
        /* keep only the newest interval, and drop that one too once it has an end time */
        int removeCount = this.intervals.size() - 1;
        // Example: with three intervals the loop removes two from the front; with none,
        // removeCount is -1 and nothing happens.
        for (int i = 0; i < removeCount; i++) {
            this.intervals.remove(0);
        }
        // endTime stays -1 until addInterval accumulates a service stat into the interval.
        if (!this.intervals.isEmpty() && ((ProcessInterval) this.intervals.get(0)).endTime > 0 ) {
            this.intervals.remove(0);
        }
    }

    public void clearGpuTimes() {
        this.gpuTimes.clear();
        // Resetting lastGpuTime lets recordGpuTimes sample the same time value again.
        this.lastGpuTime = -1;
    }

    public void reset() {
        // Only pendingCount and active change; sampling baselines, flags and energies stay.
        this.pendingCount = 0;
        this.active = false;
    }

    /**
     * Clears energy and time figures and sets currentState back to -1; pids, intervals and
     * sampling baselines are kept.
     */
    public void resetPower() {
        this.gpuEnergy = 0.0;
        this.screenEnergy = 0.0;
        this.networkEnergy = 0.0;
        this.cpuEnergy = 0.0;
        this.totalEnergy = 0.0;
        this.backgroundEnergy = 0.0;
        this.foregroundEnergy = 0.0;
        this.backgroundTime = 0.0;
        this.foregroundTime = 0.0;
        this.currentState = -1;
    }

    public long getStartTime() {
        return startTime;
    }

    public ArrayList getIntervals() {
        return intervals;
    }

    public double getCpuEnergy() { return cpuEnergy;}

    public double getNetworkEnergy() { return networkEnergy;}

    public double getScreenEnergy() { return screenEnergy;}
}

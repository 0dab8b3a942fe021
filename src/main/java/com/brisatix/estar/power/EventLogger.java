/*
 * Samples running apps on a timer and turns each interval into per-app energy that is saved and
 * logged. run() takes a baseline sample, then loops: it sleeps for the normal or the
 * high-frequency period, samples again, and calls record() for the interval between the two
 * samples. Once a day has passed since the last upload, it also uploads the usage log. sample()
 * and record() share the per-uid trackers, the counter deltas, the context events and the
 * foreground state, all guarded by stateLock. record() relies on sample(end) having just marked
 * the trackers seen at end.
 */
package com.brisatix.estar.power;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.upload.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The service's sampling engine. It samples the running apps' CPU, network and GPU counters, turns
 * each interval into energy with the power model, stores the runs per app and appends them to the
 * usage log, which it uploads.
 */
public class EventLogger implements Runnable {
    /**
     * Normal sampling interval in milliseconds (2 minutes); the high-frequency one below is 15
     * seconds.
     */
    static final long PERIOD = 120000L;
    static final long HIGH_FREQUENCY_PERIOD = 15000L;
    /**
     * One day in milliseconds.
     */
    static final long UPLOAD_PERIOD = 24 * 3600 * 1000L;

    /**
     * Volatile because another thread clears it; the loop ends after the current sleep or an
     * interrupt.
     */
    public volatile boolean active = true;
    /**
     * Read only when choosing the next sleep, so a change takes effect from the following
     * interval.
     */
    private volatile boolean highFrequency = false;
    private volatile boolean onWifi = false;

    final Context context;
    /**
     * Guards the trackers, contexts, counters and foreground fields, which both sampling and
     * logEvent touch.
     */
    final Object stateLock;
    final SharedPreferences preferences;
    final XmlLogWriter writer;
    final String usageFile;
    public final RemoteLogger remoteLogger;
    private final UploadManager uploadManager;

    /**
     * Context events by key, each a list of {time, value}.
     */
    private final HashMap<String, ArrayList<String[]>> contexts = new HashMap<>();
    /**
     * One tracker per uid, covering all processes of that uid.
     */
    private final SparseArray<ProcessEnergyTracker> trackers = new SparseArray<>();
    private final CounterDeltas counters = new CounterDeltas();
    /**
     * -1 means no foreground app has been seen yet.
     */
    private int foregroundUid = -1;
    private String foregroundName = "";
    /**
     * Time of the last foreground change; record uses it to start the foreground breakdown.
     */
    private long foregroundSince;

    public EventLogger(Context context, Object loggerLock, Object stateLock) {
        this.context = context;
        this.stateLock = stateLock;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        writer = new XmlLogWriter(context, preferences, loggerLock, stateLock);
        usageFile = context.getFilesDir().getAbsolutePath() + "/usage.xml";
        remoteLogger = new RemoteLogger(this);
        // The handler runs on the main looper, so the callback below runs on the UI thread.
        uploadManager = new UploadManager(context, loggerLock, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A log the server took is started over.
                if (msg.what == 11 && msg.arg1 == 1) {
                    // Deleting the file and writing the header again makes the next run log append
                    // to a fresh file.
                    new File(usageFile).delete();
                    writer.writeBasicInfo(usageFile);
                }
                return true;
            }
        }), preferences);
    }

    public void logEvent(String key, long time, String value) {
        // Locked because record trims these lists at the end of each interval.
        synchronized (stateLock) {
            ArrayList<String[]> events = contexts.get(key);
            if (events == null) {
                events = new ArrayList<>();
                contexts.put(key, events);
            }
            events.add(new String[]{"" + time, value});
        }
    }

    public boolean isHighFrequency() {
        return highFrequency;
    }

    public void startHighFrequency() {
        highFrequency = true;
    }

    public void stopHighFrequency() {
        highFrequency = false;
    }

    public boolean isOnWifi() {
        return onWifi;
    }

    public void setOnWifi(boolean onWifi) {
        this.onWifi = onWifi;
    }

    /**
     * Sends the usage log: when forced, or when uploads are allowed on the network in use.
     */
    public void upload(boolean force) {
        // The preference checked depends on the network in use; both default to allowed.
        boolean allowed = onWifi ? preferences.getBoolean("upload-permission", true)
                : preferences.getBoolean("_3g-upload-permission", true);
        // Forcing skips only the permission check; with no log file nothing is sent.
        if ((force || allowed) && new File(usageFile).exists()) {
            // Written before the upload starts, so the next automatic upload waits a full period
            // whatever the upload's outcome.
            preferences.edit().putLong("last-upload-time", System.currentTimeMillis()).commit();
            uploadManager.upload(usageFile);
        }
    }

    @Override
    public void run() {
        SystemReader.readSystemProcessIds();
        SystemReader.checkUidStatSupport();
        // An existing log is kept and appended to; only a new file gets the header.
        if (!new File(usageFile).exists()) {
            writer.writeBasicInfo(usageFile);
        }
        long start = System.currentTimeMillis();
        long runStart = start;
        // start minus the elapsed time since boot is the wall-clock boot time, logged with the
        // time zone id.
        writer.writeStartupLog(usageFile, start - SystemClock.elapsedRealtime(), TimeZone.getDefault().getID());
        // The baseline sample; nothing is recorded until a second sample closes the first
        // interval.
        sample(start);
        while (active) {
            try {
                Thread.sleep(highFrequency ? HIGH_FREQUENCY_PERIOD : PERIOD);
            } catch (InterruptedException e) {
                // woken by a screen change or by the service stopping
            }
            // Checked again after waking so a stop does not record a partial interval.
            if (!active) {
                break;
            }
            long end = System.currentTimeMillis();
            // sample(end) must come before record(start, end): record treats only trackers whose
            // session is end as running.
            sample(end);
            record(start, end);
            start = end;
            // Before the first upload ever, the day is counted from this run's start.
            if (end - preferences.getLong("last-upload-time", runStart) > UPLOAD_PERIOD) {
                upload(false);
            }
        }
    }

    /**
     * Reads the counters of every running app at time now.
     */
    void sample(long now) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        // Parallel lists by index: 0 holds uids, 1 pids and 3 priorities.
        ArrayList[] processes = SystemReader.getRunningProcessLists(activityManager);
        int foreground = SystemReader.getForegroundUid(activityManager);
        synchronized (stateLock) {
            for (int i = 0; i < processes[0].size(); i++) {
                int uid = (Integer) processes[0].get(i);
                int priority = (Integer) processes[3].get(i);
                ProcessEnergyTracker tracker = trackers.get(uid);
                if (tracker == null) {
                    tracker = new ProcessEnergyTracker(uid, 1, priority, nameOf(uid, packageManager));
                    tracker.setStartTime(now);
                    trackers.put(uid, tracker);
                }
                // The first process of a uid seen in this sample resets the tracker's pids and
                // flags, marking it 0 if it is the foreground uid and 1 otherwise; later processes
                // of the same uid only add their pid.
                if (!tracker.matchesSession(now)) {
                    tracker.setSessionId(now);
                    tracker.clearPids();
                    tracker.clearFlags();
                    tracker.addFlags(uid == foreground ? 0 : 1);
                }
                tracker.addPid((Integer) processes[1].get(i));
                tracker.addTid(priority);
            }
            // On a change, the outgoing app's tracker gets an interval entry at now with its name
            // first, and the incoming app's with its name second.
            if (foreground != foregroundUid) {
                ProcessEnergyTracker previous = trackers.get(foregroundUid);
                if (previous != null) {
                    previous.addInterval(now, foregroundName, "");
                }
                foregroundUid = foreground;
                foregroundName = nameOf(foreground, packageManager);
                foregroundSince = now;
                ProcessEnergyTracker current = trackers.get(foreground);
                if (current != null) {
                    current.addInterval(now, "", foregroundName);
                }
            }
            // Only trackers seen in this sample update their stats; apps that have stopped are
            // skipped.
            for (int i = 0; i < trackers.size(); i++) {
                ProcessEnergyTracker tracker = trackers.valueAt(i);
                if (tracker.matchesSession(now)) {
                    tracker.updateAppStats(now);
                    tracker.recordUsage(now);
                    tracker.recordGpuTimes(now);
                }
            }
            counters.recordSnapshot(now);
        }
    }

    private String nameOf(int uid, PackageManager packageManager) {
        String[] names = SystemReader.getCachedPackages(uid, packageManager);
        // Falls back to the uid as text, so uid 10123 becomes "10123".
        return names != null && names[0] != null ? names[0] : "" + uid;
    }

    /**
     * Turns the interval start..end into energy per app, stores the runs and appends them to the
     * usage log, then starts the next interval.
     */
    void record(long start, long end) {
        PackageManager packageManager = context.getPackageManager();
        ArrayList<ContentValues> runs = new ArrayList<>();
        ArrayList<ContentValues> details = new ArrayList<>();
        // Trackers seen in the sample taken at end, that is, the apps running when the interval
        // closed.
        SparseArray<ProcessEnergyTracker> running = new SparseArray<>();
        synchronized (stateLock) {
            for (int i = 0; i < trackers.size(); i++) {
                if (trackers.valueAt(i).matchesSession(end)) {
                    running.put(trackers.keyAt(i), trackers.valueAt(i));
                }
            }
            ArrayList<Integer> masters = new ArrayList<>();
            ArrayList<Long[]> breakdowns = new ArrayList<>();
            if (foregroundUid >= 0) {
                masters.add(foregroundUid);
                // The foreground breakdown runs from the later of start and the last foreground
                // change: with start 1000 and a change at 400 it begins at 1000, and with a change
                // at 1500 it begins at 1500.
                breakdowns.add(new Long[]{(long) foregroundUid, Math.max(start, foregroundSince), end});
            }
            // Fills each running tracker's energy figures, which are read below.
            PowerCalculator.calculatePower(start, end, true, running, masters, counters, contexts, breakdowns);
            for (int i = 0; i < running.size(); i++) {
                ProcessEnergyTracker tracker = running.valueAt(i);
                String[] names = SystemReader.getCachedPackages(tracker.getUid(), packageManager);
                // Trackers with no energy, or without a full five-entry name record, are neither
                // stored nor given a detail row.
                if (tracker.getTotalEnergy() <= 0 || names == null || names.length != 5) {
                    continue;
                }
                ContentValues run = new ContentValues();
                run.put("pkg_name", names[0]);
                run.put("app_name", names[1]);
                run.put("company", "");
                // Times are divided by 1000 and energies by 10 before storing.
                run.put("fg_time", Math.round(tracker.getForegroundTime() / 1000));
                run.put("bg_time", Math.round(tracker.getBackgroundTime() / 1000));
                run.put("fg_energy", Math.round(tracker.getForegroundEnergy() / 10));
                run.put("bg_energy", Math.round(tracker.getBackgroundEnergy() / 10));
                run.put("start_time", start);
                run.put("end_time", end);
                run.put("gp_url", "https://play.google.com/store/apps/details?id=" + names[0]);
                runs.add(run);

                ContentValues detail = new ContentValues();
                detail.put("pkg_name", names[0]);
                detail.put("fg", tracker.getCurrentState() == 0 ? 1 : 0);
                detail.put("cpu", tracker.getCpuEnergy());
                detail.put("network", tracker.getNetworkEnergy());
                detail.put("screen", tracker.getScreenEnergy());
                // GPS and camera energy are always stored as 0.
                detail.put("gps", 0);
                detail.put("gpu", tracker.getGpuEnergy());
                detail.put("camera", 0);
                detail.put("start_time", start);
                detail.put("end_time", end);
                details.add(detail);
            }
        }
        // The database is written outside stateLock, under the class lock that readers of the
        // database also take.
        synchronized (EnergyDatabase.class) {
            EnergyDatabase database = new EnergyDatabase(context);
            database.saveRuns(runs, details);
            database.close();
        }
        // Written before the reset below, since it reads the same trackers, counters and contexts
        // for this interval.
        writer.writeRunLog(usageFile, start, end, highFrequency, running, new ArrayList(), counters, contexts,
                new ArrayList(), new AppUsageCache(context), new PendingEventQueue(), new SparseArray());
        synchronized (stateLock) {
            for (int i = 0; i < trackers.size(); i++) {
                ProcessEnergyTracker tracker = trackers.valueAt(i);
                // Every tracker drops this interval's data so the next record starts from zero.
                tracker.clearHistory();
                tracker.trimIntervals();
                tracker.clearGpuTimes();
                tracker.resetPower();
            }
            // Walks backward so removals do not shift the indexes still to visit; trackers not
            // seen at end are dropped.
            for (int i = trackers.size() - 1; i >= 0; i--) {
                if (!trackers.valueAt(i).matchesSession(end)) {
                    trackers.removeAt(i);
                }
            }
            counters.clearDeltas();
            // each context keeps its last value, which holds into the next interval
            for (Map.Entry<String, ArrayList<String[]>> entry : contexts.entrySet()) {
                ArrayList<String[]> events = entry.getValue();
                // With three events stored under a key, only the newest is kept.
                while (events.size() > 1) {
                    events.remove(0);
                }
            }
        }
    }
}

/*
 * Stores and reads per-app energy use in a local SQLite database: battery samples, individual
 * runs, per-run component detail and per-app totals in local_apps. Writers take the shared lock,
 * open a transaction on writeDb, and read existing rows through readDb to choose between insert
 * and update. Readers take the same lock and turn cursors into String arrays. saveRuns adds run
 * totals onto local_apps, while saveApps overwrites them with an app's own stats.
 * updateBatteryStats prunes old runs, finds the current discharge from battery samples, records it
 * in total_battery and refreshes the battery estimates kept in shared preferences.
 */
package com.brisatix.estar.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class EnergyDatabase {

    String TAG = "SQLOperation";

    private DatabaseHelper dbHelper;
    SQLiteDatabase readDb;
    SQLiteDatabase writeDb;
    SharedPreferences prefs;
    Context context;
    /**
     * Every method that touches the database synchronizes on this one object, so cursor reads and
     * transactions issued through a single instance never interleave.
     */
    Object lock;

    /**
     * Opens both handles up front, the readable one first; an SQLException while opening is caught
     * and ignored.
     */
    public EnergyDatabase(Context context)
    {
        this.dbHelper=new DatabaseHelper(context);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        lock = new Object();
        try {
            readDb = dbHelper.getReadableDatabase();
            writeDb = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
        }
    }

    /**
     * Convert a cursor containing application stats to in-memory representation
     * after summing
     *
     * @param time only runs ending after this time are summed, -1 for all runs
     *
     * @return an ArrayList<String[]>, each row holding:
     *
     * [0] - package name
     * [1] - app name
     * [2] - company
     * [3] - google play url
     * [4] - foreground time
     * [5] - background time
     * [6] - foreground energy
     * [7] - background energy
     * [8] - cdf
     * [9] - user_count
     * [10] - update_time
     * [11] - start_time
     */
    public ArrayList queryAppSummaries(long time) {
        // Raw list of String[] rows; it stays empty when the query matches nothing.
        ArrayList ret = new ArrayList<>();
        String sql;
        // Only the exact value -1 selects the unfiltered query; any other value, other negatives
        // included, becomes an end_time cutoff.
        if (time == -1L) {
            // Grouping by local_apps.pkg_name keeps one row per app; an app without runs has
            // sums that read as 0.
            sql = "SELECT local_apps.pkg_name,local_apps.app_name,local_apps.company,sum(runs.fg_time) as fg_time,sum(runs.bg_time) as bg_time,sum(runs.fg_energy) as fg_energy,sum(runs.bg_energy) as bg_energy,local_apps.gp_url,local_apps.cdf,local_apps.user_count,local_apps.update_time,min(runs.start_time) as start_time FROM local_apps left join runs on local_apps.pkg_name=runs.pkg_name group by local_apps.pkg_name";
        } else {
            // Here the end_time condition filters the joined rows, so an app whose runs all ended
            // at or before time yields no row at all. With time 1000, runs ending at 900 and 1200
            // contribute only the 1200 run to the sums.
            sql = "SELECT local_apps.pkg_name,local_apps.app_name,local_apps.company,sum(runs.fg_time) as fg_time,sum(runs.bg_time) as bg_time,sum(runs.fg_energy) as fg_energy,sum(runs.bg_energy) as bg_energy,local_apps.gp_url,local_apps.cdf,local_apps.user_count,local_apps.update_time,min(runs.start_time) as start_time FROM local_apps left join runs on local_apps.pkg_name=runs.pkg_name WHERE end_time>" + time + " group by runs.pkg_name";
        }
        synchronized (lock) {
            // The lock only serialises access through this object, not through the database
            // itself.
            Cursor query = readDb.rawQuery(sql, null);
            // Checking getCount() > 0 before moveToFirst means an empty result returns an empty
            // list instead of reading from an invalid position.
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                do {
                    String[] row = new String[12];
                    // Columns are looked up by name, so the row layout in the Javadoc does not
                    // depend on the SELECT column order.
                    row[0] = query.getString(query.getColumnIndex("pkg_name"));
                    row[1] = query.getString(query.getColumnIndex("app_name"));
                    row[2] = query.getString(query.getColumnIndex("company"));
                    row[3] = query.getString(query.getColumnIndex("gp_url"));
                    row[4] = "" + query.getLong(query.getColumnIndex("fg_time"));
                    row[5] = "" + query.getLong(query.getColumnIndex("bg_time"));
                    row[6] = "" + query.getLong(query.getColumnIndex("fg_energy"));
                    row[7] = "" + query.getLong(query.getColumnIndex("bg_energy"));
                    // Nullable columns become an empty string instead of "0" or "0.0", so a
                    // missing cdf stays distinguishable from a stored 0.0.
                    if (!query.isNull(query.getColumnIndex("cdf"))) {
                        row[8] = "" + query.getFloat(query.getColumnIndex("cdf"));
                    } else {
                        row[8] = "";
                    }
                    if (!query.isNull(query.getColumnIndex("user_count"))) {
                        row[9] = query.getString(query.getColumnIndex("user_count"));
                    } else {
                        row[9] = "";
                    }
                    if (!query.isNull(query.getColumnIndex("update_time"))) {
                        row[10] = "" + query.getLong(query.getColumnIndex("update_time"));
                    } else {
                        row[10] = "";
                    }
                    // min(runs.start_time) is the earliest run counted in this row; with no runs
                    // it reads as 0.
                    row[11] = "" + query.getLong(query.getColumnIndex("start_time"));
                    ret.add(row);
                } while (query.moveToNext());
            }
            if (query != null) query.close();
        }
        return ret;
    }

    /**
     * Convert a cursor containing detailed application stats to in-memory representation
     *
     * @param app package name
     * @param orderByTime whether rows are sorted by end time
     *
     * @return an ArrayList<String[]> with one row per detail record
     */
    public ArrayList queryDetails(String app, boolean orderByTime) {
        ArrayList ret = new ArrayList();
        String sql = "SELECT * FROM detail WHERE pkg_name=?";
        // Without orderByTime the rows come in whatever order SQLite returns them.
        if (orderByTime) {
            sql += " order by end_time";
        }
        synchronized (lock) {
            // String.valueOf turns a null app into the text "null" rather than throwing, so a null
            // argument only matches rows stored under that literal name.
            Cursor query = readDb.rawQuery(sql, new String[]{String.valueOf(app)});
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                do {
                    String pkg = query.getString(query.getColumnIndex("pkg_name"));
                    String foreground = "" + query.getInt(query.getColumnIndex("fg"));
                    String cpu = "" + query.getFloat(query.getColumnIndex("cpu"));
                    String network = "" + query.getFloat(query.getColumnIndex("network"));
                    String screen = "" + query.getFloat(query.getColumnIndex("screen"));
                    String gps = "" + query.getFloat(query.getColumnIndex("gps"));
                    String gpu = "" + query.getFloat(query.getColumnIndex("gpu"));
                    String camera = "" + query.getFloat(query.getColumnIndex("camera"));
                    String start_time = "" + query.getLong(query.getColumnIndex("start_time"));
                    String end_time = "" + query.getLong(query.getColumnIndex("end_time"));

                    // Each row is {pkg_name, fg, cpu, network, screen, gps, gpu, camera,
                    // start_time, end_time}. fg is read as an int and the six component columns as
                    // floats, so a stored 3 reads as "3.0".
                    String[] row = new String[]{pkg, foreground, cpu, network, screen, gps, gpu, camera, start_time, end_time};
                    ret.add(row);
                } while (query.moveToNext());
            }
            if (query != null) query.close();
        }
        return ret;
    }

    /**
     * This must be the last call on the instance: every handle is nulled here, and all other
     * methods dereference readDb or writeDb directly.
     */
    public void close() {
        try {
            // If one of these closes throws SQLException, the handles after it are neither closed
            // nor nulled.
            readDb.close();
            readDb = null;
            writeDb.close();
            writeDb = null;
            dbHelper.close();
            dbHelper = null;
        } catch (SQLException e) {
        }
    }


    /**
     * Appends one battery sample. updateBatteryStats treats plugged > 0 as charging and a negative
     * level as not a valid reading.
     */
    public void insertBattery(long time, int level, int plugged) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("level", level);
        values.put("plugged", plugged);
        synchronized (lock) {
            try {
                // If the insert throws, setTransactionSuccessful is skipped and endTransaction in
                // finally rolls the insert back; both exception types are swallowed, so the caller
                // gets no signal.
                writeDb.beginTransaction();
                writeDb.insert("battery", null, values);
                writeDb.setTransactionSuccessful();
            } catch (IllegalStateException e2) {
            } catch (SQLException e) {
            } finally {
                try {
                    writeDb.endTransaction();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Removes every row for one package from seven tables in a single transaction, so the deletes
     * commit together or not at all. battery and total_battery are left untouched.
     */
    public void deleteApp(String app) {
        synchronized (lock) {
            try {
                String[] args = new String[]{String.valueOf(app)};
                writeDb.beginTransaction();
                writeDb.delete("local_apps", "pkg_name=?", args);
                writeDb.delete("_1days_energy", "pkg_name=?", args);
                writeDb.delete("_1hour_energy", "pkg_name=?", args);
                writeDb.delete("_7days_energy", "pkg_name=?", args);
                writeDb.delete("lastcharge_energy", "pkg_name=?", args);
                writeDb.delete("detail", "pkg_name=?", args);
                writeDb.delete("runs", "pkg_name=?", args);
                writeDb.setTransactionSuccessful();
            } catch (SQLException e) {
                // Only SQLException is logged. The rollback still happens in finally because
                // setTransactionSuccessful was never reached.
                Logger.error(TAG, "deleteRows SQLException:" + e.getMessage());
            } catch (IllegalStateException e2) {
            } finally {
                try {
                    writeDb.endTransaction();
                } catch (IllegalStateException e3) {
                }
            }
        }
    }


    /**
     * Upserts each app's current totals into local_apps, replacing earlier totals instead of
     * adding to them as saveRuns does. Null entries and apps with a positive ignore flag are
     * skipped, and a null list does nothing.
     */
    public void saveApps(ArrayList<AppInfo> apps) {
        // Read once, so every app saved in one call gets the same update_time.
        long now = System.currentTimeMillis();
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app != null) {
                    if (app.getIgnoreFlag() > 0L) {
                        continue;
                    }

                    String packageName = app.getPackageName();
                    String name = app.getAppName();
                    float cdf = (float) app.getCdf(-1);
                    String userCount = app.getUserCount();
                    // The stats array holds fg_time, fg_energy, bg_time, bg_energy in that order.
                    // This differs from the order in which the values are put below.
                    long[] stats = app.getStats();
                    long fg_time = stats[0];
                    long fg_energy = stats[1];
                    long bg_time = stats[2];
                    long bg_energy = stats[3];

                    ContentValues appValues = new ContentValues();
                    appValues.put("pkg_name", packageName);
                    appValues.put("app_name", name);
                    appValues.put("fg_time", fg_time);
                    appValues.put("fg_energy", fg_energy);
                    appValues.put("bg_time", bg_time);
                    appValues.put("bg_energy", bg_energy);
                    appValues.put("cdf", cdf);
                    appValues.put("user_count", userCount);
                    appValues.put("update_time", now);
                    String query = "select * from local_apps where pkg_name=?";
                    String[] args = new String[]{String.valueOf(packageName)};
                    // Each app gets its own lock hold and transaction, so a failure on one app
                    // rolls back only that app and the loop continues.
                    synchronized (lock) {
                        try {
                            writeDb.beginTransaction();
                            // The existence check runs inside the open write transaction and under
                            // the lock, so the check and the update or insert that follows form
                            // one step.
                            Cursor cursor = readDb.rawQuery(query, args);
                            if (cursor != null && cursor.getCount() > 0) {
                                // An update leaves company and gp_url as they were, and an insert
                                // does not set them.
                                writeDb.update("local_apps", appValues, "pkg_name=?", args);
                            } else {
                                writeDb.insert("local_apps", null, appValues);
                            }
                            if (cursor != null) cursor.close();
                            writeDb.setTransactionSuccessful();
                        } catch (SQLException e) {
                        } catch (IllegalStateException e3) {
                        } finally {
                            try {
                                writeDb.endTransaction();
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records a batch of runs and their detail rows in one transaction. Each run is appended to
     * runs and its totals are added onto the app's local_apps row, which is created with company
     * and gp_url if the app is new. Any uncaught exception, such as a NullPointerException from a
     * run missing one of the six numeric keys, leaves setTransactionSuccessful unreached, so
     * endTransaction rolls back the whole batch.
     */
    public void saveRuns(ArrayList<ContentValues> runs, ArrayList<ContentValues> detail) {
        synchronized (lock) {
            try {
                writeDb.beginTransaction();
                for (ContentValues run : runs) {
                    // runs receives only the package name and the numeric fields; app_name,
                    // company and gp_url go to local_apps alone.
                    ContentValues runVal = new ContentValues();
                    String pkg = run.getAsString("pkg_name");
                    String name = run.getAsString("app_name");
                    String company = run.getAsString("company");
                    long fg_time = run.getAsLong("fg_time").longValue();
                    long bg_time = run.getAsLong("bg_time").longValue();
                    long fg_energy = run.getAsLong("fg_energy").longValue();
                    long bg_energy = run.getAsLong("bg_energy").longValue();
                    long start_time = run.getAsLong("start_time").longValue();
                    long end_time = run.getAsLong("end_time").longValue();
                    String gp_url = run.getAsString("gp_url");
                    runVal.put("pkg_name", pkg);
                    runVal.put("fg_time", fg_time);
                    runVal.put("bg_time", bg_time);
                    runVal.put("fg_energy", fg_energy);
                    runVal.put("bg_energy", bg_energy);
                    runVal.put("start_time", start_time);
                    runVal.put("end_time", end_time);

                    writeDb.insert("runs", null, runVal);
                    ContentValues localVal = new ContentValues();
                    localVal.put("pkg_name", pkg);
                    localVal.put("app_name", name);
                    localVal.put("company", company);
                    localVal.put("fg_time", fg_time);
                    localVal.put("bg_time", bg_time);
                    localVal.put("fg_energy", fg_energy);
                    localVal.put("bg_energy", bg_energy);
                    localVal.put("gp_url", gp_url);
                    String query = "SELECT * FROM local_apps WHERE pkg_name=?";
                    String[] args = new String[]{String.valueOf(pkg)};
                    Cursor cursor = readDb.rawQuery(query, args);
                    if (cursor == null || cursor.getCount() == 0) {
                        writeDb.insert("local_apps", null, localVal);
                    } else {
                        cursor.moveToFirst();
                        // The stored totals are read as long, so totals past the int range stay
                        // whole.
                        fg_time += cursor.getLong(cursor.getColumnIndex("fg_time"));
                        bg_time += cursor.getLong(cursor.getColumnIndex("bg_time"));
                        fg_energy += cursor.getLong(cursor.getColumnIndex("fg_energy"));
                        bg_energy += cursor.getLong(cursor.getColumnIndex("bg_energy"));

                        // Only app_name and the four totals are rewritten, so an existing row
                        // keeps its company, gp_url, cdf and user_count. Example: a stored fg_time
                        // of 100 plus a run's 30 stores 130.
                        ContentValues localApps = new ContentValues();
                        localApps.put("app_name", name);
                        localApps.put("fg_time", fg_time);
                        localApps.put("bg_time", bg_time);
                        localApps.put("fg_energy", fg_energy);
                        localApps.put("bg_energy", bg_energy);

                        writeDb.update("local_apps", localApps, "pkg_name=?", args);
                    }
                    if (cursor != null) cursor.close();
                }

                // Detail rows are inserted unchanged after all runs, inside the same transaction.
                for (ContentValues app : detail) {
                    writeDb.insert("detail", null, app);
                }

                // Reached only when nothing threw. A caught SQLException or IllegalStateException
                // skips this line, so the batch rolls back with no error reported.
                writeDb.setTransactionSuccessful();
            } catch (SQLException e) {
            } catch (IllegalStateException e3) {
            } finally {
                try {
                    writeDb.endTransaction();
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    /**
     * Returns the same 12-field layout as queryAppSummaries for one package, but it counts only
     * runs that started after time rather than ended after it, and it uses an inner join.
     */
    public String[] queryAppStats(long time, String pkg) {
        String[] row = new String[12];

        String sql = "SELECT local_apps.pkg_name,local_apps.app_name,local_apps.company,sum(runs.fg_time) as fg_time,sum(runs.bg_time) as bg_time,sum(runs.fg_energy) as fg_energy,sum(runs.bg_energy) as bg_energy,local_apps.gp_url,local_apps.cdf,local_apps.user_count,local_apps.update_time,min(runs.start_time) as start_time FROM local_apps, runs where local_apps.pkg_name = runs.pkg_name and local_apps.pkg_name = ? and runs.start_time > " + time;
        synchronized (lock) {

            Cursor query = readDb.rawQuery(sql, new String[]{String.valueOf(pkg)});
            // An aggregate with no GROUP BY always yields exactly one row. When no run matches,
            // pkg_name through gp_url come back null, the sums and start_time read as "0", and the
            // nullable fields become empty strings.
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                row = new String[12];
                row[0] = query.getString(query.getColumnIndex("pkg_name"));
                row[1] = query.getString(query.getColumnIndex("app_name"));
                row[2] = query.getString(query.getColumnIndex("company"));
                row[3] = query.getString(query.getColumnIndex("gp_url"));
                row[4] = "" + query.getLong(query.getColumnIndex("fg_time"));
                row[5] = "" + query.getLong(query.getColumnIndex("bg_time"));
                row[6] = "" + query.getLong(query.getColumnIndex("fg_energy"));
                row[7] = "" + query.getLong(query.getColumnIndex("bg_energy"));
                if (!query.isNull(query.getColumnIndex("cdf"))) {
                    row[8] = "" + query.getFloat(query.getColumnIndex("cdf"));
                } else {
                    row[8] = "";
                }
                if (!query.isNull(query.getColumnIndex("user_count"))) {
                    row[9] = query.getString(query.getColumnIndex("user_count"));
                } else {
                    row[9] = "";
                }
                if (!query.isNull(query.getColumnIndex("update_time"))) {
                    row[10] = "" + query.getLong(query.getColumnIndex("update_time"));
                } else {
                    row[10] = "";
                }
                row[11] = "" + query.getLong(query.getColumnIndex("start_time"));
            }
            if (query != null) query.close();
        }
        return row;
    }


    /**
     * tableName is concatenated into the SQL unquoted, so it must be a plain table name. The count
     * is getCount on a SELECT * cursor, and a null cursor gives 0.
     */
    public int countRows(String tableName) {
        int count = 0;
        String sql = "SELECT * FROM " + tableName;
        synchronized (lock) {
            Cursor query = readDb.rawQuery(sql, null);

            if (query != null) {
                count = query.getCount();
                query.close();
            }
        }
        return count;
    }

    /**
     * Empties, for every package, the same seven tables that deleteApp clears for one, all in one
     * transaction. battery and total_battery keep their rows, so battery history and the stored
     * estimates survive.
     */
    public void clearAll() {
        synchronized (lock) {
            try {
                writeDb.beginTransaction();
                writeDb.delete("local_apps", null, null);
                writeDb.delete("_1days_energy", null, null);
                writeDb.delete("_1hour_energy", null, null);
                writeDb.delete("_7days_energy", null, null);
                writeDb.delete("lastcharge_energy", null, null);
                writeDb.delete("runs", null, null);
                writeDb.delete("detail", null, null);
                writeDb.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.error(TAG, "deleteRows SQLException:" + e.getMessage());
            } catch (IllegalStateException e3) {
            } finally {
                try {
                    writeDb.endTransaction();
                } catch (IllegalStateException e) {
                }
            }
        }
    }


    /**
     * Does all its work in one transaction under the lock. It prunes runs and detail, scans
     * battery samples for the current discharge, aggregates recent runs, stores the discharge in
     * total_battery and rewrites the battery estimates in shared preferences from recent
     * discharges. A refresh-warning broadcast follows once the transaction is marked successful.
     */
    public void updateBatteryStats() {
        long now = System.currentTimeMillis();
        // 604800000 ms is seven days before now, and 172800000 ms is two days. Runs and detail
        // rows that ended before the first cutoff are deleted, and only total_battery rows that
        // started after the second feed the estimates.
        long runs_valid = now - 604800000L;
        long remaining_valid = now - 172800000L;

        long cap = prefs.getInt("battery-capacity", 1800000);
        float avg = prefs.getFloat("avg-power", 25.0f);
        float fg_avg = prefs.getFloat("fg-avg-power", 230.0f);
        ArrayList<String> battery_list = new ArrayList<>();
        ArrayList<Map.Entry> stats_list = new ArrayList<>();

        synchronized (lock) {
            try {
                writeDb.beginTransaction();
                // Rows are removed by end_time, so a run that started before the cutoff but ended
                // after it is kept.
                writeDb.delete("runs", "end_time<" + runs_valid, null);
                writeDb.delete("detail", "end_time<" + runs_valid, null);

                long oldestUnplugged = -1L;
                long lastCharge = -1L;
                int startLevel = -1;
                long online = -1L;
                int battery = -1;
                // Ordered newest first, so the loop meets the current state before older history.
                String sql = "SELECT time,level,plugged FROM battery order by time DESC";
                Cursor query = readDb.rawQuery(sql, null);
                // Walk back from the newest record until the last charging record with a valid level
                if (query != null && query.getCount() > 0) {
                    boolean chargeStore = false;
                    query.moveToFirst();
                    do {
                        long time = query.getLong(query.getColumnIndex("time"));
                        int level = query.getInt(query.getColumnIndex("level"));
                        int plugged = query.getInt(query.getColumnIndex("plugged"));
                        // Example, newest first: (500, 40, unplugged), (400, 60, unplugged), (300,
                        // 90, plugged). The first record sets online 500 and battery 40. Both
                        // unplugged records set lastCharge and startLevel, which end at 400 and
                        // 60, and oldestUnplugged ends at 400. The plugged record deletes samples
                        // older than 300 and stops the walk, giving a drop of 20.
                        if (plugged > 0) {
                            if (level >= 0) {
                                // Deletes samples older than this charging record but keeps the
                                // record itself, so the next scan stops at it again.
                                writeDb.delete("battery", "time<" + time, null);
                                break;
                            } else {
                                // A plugged record with a negative level does not end the walk.
                                // From here on, lastCharge and startLevel stay at the values found
                                // so far, while oldestUnplugged keeps moving back.
                                chargeStore = true;
                            }
                        } else {
                            // online and battery take the newest unplugged record with a valid
                            // level and are not changed afterwards.
                            if (level >= 0 && online < 0L) {
                                online = time;
                                battery = level;
                            }
                            if (!chargeStore) {
                                lastCharge = time;
                                startLevel = level;
                            }
                            oldestUnplugged = time;
                        }
                    } while (query.moveToNext());
                }
                if (query != null) query.close();
                // With no unplugged sample, the window falls back to 7200000 ms, two hours, before
                // now.
                long startday = oldestUnplugged > 0L ? oldestUnplugged : (now - 7200000L);

                long previousTime;
                if (oldestUnplugged > 0L) {
                    previousTime = now - oldestUnplugged;
                } else {
                    previousTime = 0;
                }

                long valid = startday >= 0L ? startday : now - 7200000L;
                // Per-package sums of runs ending inside that window. Each entry stores {fg_time,
                // fg_energy * 10, bg_time, bg_energy * 10} under the package name.
                sql = "SELECT runs.pkg_name,sum(runs.fg_time) as fg_time,sum(runs.bg_time) as bg_time,sum(runs.fg_energy) as fg_energy,sum(runs.bg_energy) as bg_energy FROM runs WHERE end_time>" + valid + " group by runs.pkg_name";
                Cursor query2 = readDb.rawQuery(sql, null);
                if (query2 != null && query2.getCount() > 0) {
                    query2.moveToFirst();
                    do {
                        String pkg = query2.getString(query2.getColumnIndex("pkg_name"));
                        long fg_time = query2.getLong(query2.getColumnIndex("fg_time"));
                        long bg_time = query2.getLong(query2.getColumnIndex("bg_time"));
                        long fg_energy = query2.getLong(query2.getColumnIndex("fg_energy"));
                        long bg_energy = query2.getLong(query2.getColumnIndex("bg_energy"));

                        long foreground = fg_energy * 10L;
                        long background = bg_energy * 10L;
                        Map.Entry entry = new AbstractMap.SimpleEntry(pkg, new Long[]{fg_time, foreground, bg_time, background});
                        stats_list.add(entry);
                    } while (query2.moveToNext());
                }
                if (query2 != null) query2.close();

                // A discharge is recorded only when both end levels are valid and the level
                // dropped. For example, startLevel 60 and battery 40 pass with a drop of 20, while
                // equal levels or a rise skip the whole block.
                if (lastCharge > 0L && startLevel >= 0 && battery >= 0 && startLevel - battery > 0) {
                    long totalSeconds;
                    long fg_energy = 0;
                    long bg_time = 0;
                    long bg_energy = 0;
                    long fg_time = 0;

                    // Energy and time since lastCharge come from runs that started after it; with
                    // no such runs the sums read as 0.
                    String sum = "SELECT sum(fg_time) as fg_time,sum(bg_time) as bg_time,sum(fg_energy) as fg_energy,sum(bg_energy) as bg_energy FROM runs WHERE start_time>" + lastCharge;
                    Cursor query3 = readDb.rawQuery(sum, null);
                    if (query3 != null && query3.getCount() > 0) {
                        query3.moveToFirst();
                        fg_time = query3.getLong(query3.getColumnIndex("fg_time"));
                        bg_time = query3.getLong(query3.getColumnIndex("bg_time"));
                        fg_energy = query3.getLong(query3.getColumnIndex("fg_energy"));
                        bg_energy = query3.getLong(query3.getColumnIndex("bg_energy"));
                    }
                    if (query3 != null) query3.close();
                    ContentValues values = new ContentValues();
                    values.put("start_time", lastCharge);
                    values.put("end_time", online);
                    values.put("fg_energy", fg_energy);
                    values.put("bg_energy", bg_energy);
                    values.put("fg_time", fg_time);
                    values.put("bg_time", bg_time);
                    values.put("level", startLevel - battery);
                    // The row is keyed on start_time, so repeated calls during the same discharge
                    // update one total_battery row instead of adding new ones.
                    query3 = readDb.rawQuery("select * from total_battery where start_time=" + lastCharge, null);
                    if (query3 == null || query3.getCount() == 0) {
                        writeDb.insert("total_battery", null, values);
                    } else {
                        writeDb.update("total_battery", values, "start_time=" + lastCharge, null);
                    }
                    if (query3 != null) query3.close();

                    // Sums recent discharges that have some energy and a drop above one level.
                    // time is the summed length of those discharges in ms.
                    sum = "SELECT sum(end_time - start_time) as time, sum(fg_energy) as fg_energy, sum(bg_energy) as bg_energy, sum(fg_time) as fg_time, sum(bg_time) as bg_time, sum(level) as level FROM total_battery where (fg_energy>0 or bg_energy>0) and start_time>" + remaining_valid + " and level>1";
                    query3 = readDb.rawQuery(sum, null);
                    if (query3 != null && query3.getCount() > 0) {
                        query3.moveToFirst();
                        totalSeconds = query3.getLong(query3.getColumnIndex("time")) / 1000L;
                        fg_energy = query3.getLong(query3.getColumnIndex("fg_energy"));
                        bg_energy = query3.getLong(query3.getColumnIndex("bg_energy"));
                        fg_time = query3.getLong(query3.getColumnIndex("fg_time"));
                        int levelSum = query3.getInt(query3.getColumnIndex("level"));
                        // Example: total energy 9000 over levelSum 50 gives capacity 10.0 * 9000 /
                        // 50 * 100.0 = 180000, and over 7200 seconds gives avg-power 10 * 9000 /
                        // 7200 = 12.5. Less than an hour of recorded discharge keeps the old
                        // values.
                        if (totalSeconds >= 3600L) {
                            int battery_capacity = (int) (10.0 * (fg_energy + bg_energy) / levelSum * 100.0);
                            float avg_power = 10.0f * (bg_energy + fg_energy) / totalSeconds;
                            prefs.edit().putInt("battery-capacity", battery_capacity)
                                    .putFloat("avg-power", avg_power).commit();
                        }
                        // fg-avg-power is refreshed only when the summed fg_time exceeds 1200 in
                        // its stored units. For example, fg_energy 600 over fg_time 2400 gives 10
                        // * 600 / 2400 = 2.5.
                        if (fg_time > 1200L) {
                            float avg_power = 10.0f * fg_energy / fg_time;
                            prefs.edit().putFloat("fg-avg-power", avg_power).commit();
                        }
                    }
                    if (query3 != null) query3.close();
                }

                writeDb.setTransactionSuccessful();
                // Sent only when every step above finished without an exception, and sent before
                // endTransaction commits in finally.
                Intent intent = new Intent("refresh-warning");
                intent.putExtra("extra", 1);
                context.sendBroadcast(intent);
            } catch (SQLException e) {
            } catch (IllegalStateException e3) {
            } finally {
                try {
                    writeDb.endTransaction();
                } catch (IllegalStateException e) {
                }
            }
        }
    }
}

/*
 * Defines and migrates the local SQLite database "estar", currently at schema version 6. A fresh
 * install runs onCreate, which builds every table in its current layout: per-app profiles, energy
 * totals over several time windows, per-run and per-component records, battery samples and
 * whole-battery totals. An existing database at an older version goes through onUpgrade instead.
 * Its blocks are cumulative, and each one runs when the stored version is below that block's
 * threshold, so a version-1 database passes through all five in order. A change to onCreate needs
 * a matching upgrade block and a higher version number, or existing installs keep the old layout.
 */
package com.brisatix.estar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.brisatix.estar.utility.Logger;

/**
 * SQLiteOpenHelper opens the database lazily and chooses onCreate or onUpgrade by comparing the
 * stored version with the one given to super.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passing null as the cursor factory selects the default cursors. The context is kept because
	 * onUpgrade needs it to reach shared preferences.
	 */
	public DatabaseHelper(Context context) {
		// Raising the 6 makes SQLiteOpenHelper call onUpgrade on existing installs, with
		// oldVersion set to the version stored on disk.
		super(context, "estar", null, 6);
		this.context = context;
	}

	/**
	 * Read in onUpgrade to get the default shared preferences.
	 */
	Context context;
	/**
	 * Log tag passed to Logger.
	 */
	String tag = "SQLiteOpenHelper";

	/**
	 * Called only when no database file exists yet, and onUpgrade is not run afterwards, so these
	 * nine tables must match the end state of the upgrade chain. "UNSIGNED BIG INT" is a type name
	 * that SQLite gives integer affinity. In runs and detail, "TEXT KEY" is read as a two-word
	 * type name and not as a constraint, so pkg_name there is not unique and one package can have
	 * many rows. The same holds for battery.time.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Application Profile
		db.execSQL("CREATE TABLE local_apps(" + "pkg_name TEXT PRIMARY KEY,"
				+ "app_name TEXT," + "company TEXT," + "fg_energy "
				+ "UNSIGNED BIG INT" + "," + "bg_energy " + "UNSIGNED BIG INT"
				+ "," + "fg_time " + "UNSIGNED BIG INT" + "," + "bg_time "
				+ "UNSIGNED BIG INT" + "," + "gp_url TEXT," + "cdf "
				+ "FLOAT" + "," + "user_count TEXT," + "update_time " + "UNSIGNED BIG INT" + ")");

		// 7days Energy
		db.execSQL("CREATE TABLE " + "_7days_energy" + "("
				+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT," + "company TEXT,"
				+ "fg_energy " + "UNSIGNED BIG INT" + "," + "bg_energy " + "UNSIGNED BIG INT" + ","
				+ "fg_time " + "UNSIGNED BIG INT" + "," + "bg_time "
				+ "UNSIGNED BIG INT" + "," + "gp_url TEXT" + ")");

		// 1hour Energy
		db.execSQL("CREATE TABLE " + "_1hour_energy" + "("
				+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT," + "company TEXT,"
				+ "fg_energy " + "UNSIGNED BIG INT" + "," + "bg_energy "
				+ "UNSIGNED BIG INT" + "," + "fg_time " + "UNSIGNED BIG INT" + ","
				+ "bg_time " + "UNSIGNED BIG INT" + "," + "gp_url TEXT" + ")");

		// 1day Energy
		db.execSQL("CREATE TABLE " + "_1days_energy" + "("
				+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT," + "company TEXT,"
				+ "fg_energy " + "UNSIGNED BIG INT"
				+ "," + "bg_energy " + "UNSIGNED BIG INT" + "," + "fg_time "
				+ "UNSIGNED BIG INT" + "," + "bg_time " + "UNSIGNED BIG INT"
				+ "," + "gp_url TEXT" + ")");

		// Runs Energy
		db.execSQL("CREATE TABLE " + "runs"
				+ "("
				+ "pkg_name TEXT KEY," + "fg_energy " + "UNSIGNED BIG INT"
				+ "," + "bg_energy " + "UNSIGNED BIG INT" + "," + "fg_time "
				+ "UNSIGNED BIG INT" + "," + "bg_time " + "UNSIGNED BIG INT"
				+ "," + "start_time " + "UNSIGNED BIG INT" + "," + "end_time "
				+ "UNSIGNED BIG INT" + ")");

		// Details Energy
		db.execSQL("CREATE TABLE "
				+ "detail"
				+ "("
				+ "pkg_name TEXT KEY,"
				+ "fg SMALLINT,"
				+ "cpu FLOAT,"
				+ "network FLOAT,"
				+ "screen FLOAT,"
				+ "gps FLOAT,"
				+ "gpu FLOAT,"
				+ "camera FLOAT,"
				+ "start_time " + "UNSIGNED BIG INT" + "," + "end_time " + "UNSIGNED BIG INT" + ")");

		// Battery info
		db.execSQL("CREATE TABLE " + "battery" + "("
				+ "time " + "UNSIGNED BIG INT" + " KEY," + "level SMALLINT,"
				+ "plugged SMALLINT" + ")");

		// Last charge Energy
		db.execSQL("CREATE TABLE " + "lastcharge_energy" + "("
				+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT,"
				+ "company TEXT,"
				+ "fg_energy " + "UNSIGNED BIG INT"
				+ "," + "bg_energy " + "UNSIGNED BIG INT" + ","
				+ "fg_time " + "UNSIGNED BIG INT" + "," + "bg_time "
				+ "UNSIGNED BIG INT" + "," + "gp_url TEXT"
				+ ")");

		// Total info
		db.execSQL("CREATE TABLE "
				+ "total_battery"
				+ "("
				+ "start_time "
				+ "UNSIGNED BIG INT"
				+ ","
				+ "end_time "
				+ "UNSIGNED BIG INT"
				+ ","
				+ "fg_energy "
				+ "UNSIGNED BIG INT"
				+ ","
				+ "bg_energy "
				+ "UNSIGNED BIG INT"
				+ ","
				+ "fg_time "
				+ "UNSIGNED BIG INT"
				+ ","
				+ "bg_time "
				+ "UNSIGNED BIG INT" + "," + "level SMALLINT " + ")");

	}

	/**
	 * Worked example: a database at version 4 skips the first three blocks and runs only the "< 5"
	 * and "< 6" blocks. All steps execute inside the transaction that SQLiteOpenHelper opens for
	 * the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Records both versions so the migration path taken can be traced.
		Logger.log(tag, "Database onUpgraded:" + oldVersion + " to " + newVersion);

		// Version-1 databases had no detail table.
		if (oldVersion < 2) {

			// A plain CREATE TABLE raises an error if detail already exists, so this step depends
			// on version-1 databases lacking it.
			db.execSQL("CREATE TABLE "
					+ "detail"
					+ "("
					+ "pkg_name TEXT KEY,"
					+ "fg SMALLINT,"
					+ "cpu FLOAT,"
					+ "network FLOAT,"
					+ "screen FLOAT,"
					+ "gps FLOAT,"
					+ "gpu FLOAT,"
					+ "camera FLOAT,"
					+ "start_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "end_time "
					+ "UNSIGNED BIG INT"
					+ ")");
		}

		// delete with a null where clause removes every row but keeps the tables. Only these six
		// are emptied, and later tables are untouched.
		if (oldVersion < 3) {
			db.delete("_1days_energy", null, null);
			db.delete("_1hour_energy", null, null);
			db.delete("_7days_energy", null, null);
			db.delete("detail", null, null);
			db.delete("local_apps", null, null);
			db.delete("runs", null, null);

		}

		// Adds the battery, last-charge and total tables. Only battery uses "if not exists", so
		// the other two statements fail if their tables are already present.
		if (oldVersion < 4) {
			// Battery info
			db.execSQL("CREATE TABLE if not exists " + "battery" + "("
					+ "time " + "UNSIGNED BIG INT" + " KEY," + "level SMALLINT,"
					+ "plugged SMALLINT" + ")");

			// Last charge Energy
			db.execSQL("CREATE TABLE " + "lastcharge_energy" + "("
					+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT,"
					+ "company TEXT," + "fg_energy " + "UNSIGNED BIG INT"
					+ "," + "bg_energy " + "UNSIGNED BIG INT" + ","
					+ "fg_time " + "UNSIGNED BIG INT" + "," + "bg_time "
					+ "UNSIGNED BIG INT" + "," + "gp_url TEXT"
					+ ")");

			// Total info
			db.execSQL("CREATE TABLE "
					+ "total_battery"
					+ "("
					+ "start_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "end_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_time "
					+ "UNSIGNED BIG INT" + "," + "level SMALLINT " + ")");

			// apply() writes the flag asynchronously, outside the database transaction, so it
			// persists even if a later upgrade step fails.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("show-local-sample", true).apply();
		}

		// Repeats the table creation with "if not exists", so all four tables exist whatever
		// earlier blocks did, and then adds the three local_apps columns that onCreate already
		// includes.
		if (oldVersion < 5) {
			db.execSQL("CREATE TABLE if not exists "
					+ "detail"
					+ "("
					+ "pkg_name TEXT KEY,"
					+ "fg SMALLINT,"
					+ "cpu FLOAT,"
					+ "network FLOAT,"
					+ "screen FLOAT,"
					+ "gps FLOAT,"
					+ "gpu FLOAT,"
					+ "camera FLOAT,"
					+ "start_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "end_time "
					+ "UNSIGNED BIG INT"
					+ ")");

			// Battery info
			db.execSQL("CREATE TABLE if not exists " + "battery" + "("
					+ "time " + "UNSIGNED BIG INT" + " KEY," + "level SMALLINT,"
					+ "plugged SMALLINT" + ")");

			// Last charge Energy
			db.execSQL("CREATE TABLE if not exists " + "lastcharge_energy" + "("
					+ "pkg_name TEXT PRIMARY KEY," + "app_name TEXT,"
					+ "company TEXT," + "fg_energy " + "UNSIGNED BIG INT"
					+ "," + "bg_energy " + "UNSIGNED BIG INT" + ","
					+ "fg_time " + "UNSIGNED BIG INT" + "," + "bg_time "
					+ "UNSIGNED BIG INT" + "," + "gp_url TEXT"
					+ ")");

			// Total info
			db.execSQL("CREATE TABLE if not exists "
					+ "total_battery"
					+ "("
					+ "start_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "end_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "level SMALLINT )");

			// ADD COLUMN errors if the column exists. Rows already in local_apps get NULL in each
			// new column.
			db.execSQL("ALTER TABLE " + "local_apps" + " ADD COLUMN cdf FLOAT");
			db.execSQL("ALTER TABLE " + "local_apps"
					+ " ADD COLUMN user_count TEXT");
			db.execSQL("ALTER TABLE " + "local_apps"
					+ " ADD COLUMN update_time " + "UNSIGNED BIG INT" );
		}
		// Drops total_battery together with all its rows and recreates it in the same layout that
		// onCreate uses.
		if(oldVersion < 6) {
			db.execSQL("DROP TABLE IF EXISTS " + "total_battery");

			// Total info
			db.execSQL("CREATE TABLE if not exists "
					+ "total_battery"
					+ "("
					+ "start_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "end_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_energy "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "fg_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "bg_time "
					+ "UNSIGNED BIG INT"
					+ ","
					+ "level SMALLINT )");
		}
	}

}

/*
 * Shows every app's stored foreground and background energy and time as one text line per app. The
 * rows are read under the EnergyDatabase class lock, the same lock EventLogger takes when it saves
 * runs, so a read does not run alongside a save. Each line is built from fixed column positions of
 * the summary rows.
 */
package com.brisatix.estar.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brisatix.estar.R;
import com.brisatix.estar.database.EnergyDatabase;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;

/**
 * The stored history: each app's foreground and background energy and time.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar above; before that call the support action bar is
        // null.
        getSupportActionBar().setTitle(R.string.history_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<String> lines = new ArrayList<>();
        // The database is opened, read and closed inside the lock, so no other holder of the lock
        // sees it half used.
        synchronized (EnergyDatabase.class) {
            EnergyDatabase database = new EnergyDatabase(this);
            // Columns used: 1 is the app name, 4 and 5 the foreground and background times, 6 and
            // 7 the foreground and background energies; all arrive as strings and are parsed here.
            for (String[] row : (ArrayList<String[]>) database.queryAppSummaries(-1)) {
                // The stored energy is multiplied by 10 before formatting, so a stored 42 is shown
                // as the percentage for 420.
                lines.add(row[1] + "\nForeground " + BatteryUtils.formatEnergyPercent(Long.parseLong(row[6]) * 10, prefs)
                        + " in " + BatteryUtils.formatDuration(Integer.parseInt(row[4]))
                        + "   Background " + BatteryUtils.formatEnergyPercent(Long.parseLong(row[7]) * 10, prefs)
                        + " in " + BatteryUtils.formatDuration(Integer.parseInt(row[5])));
            }
            // Closed before the adapter is built, since the lines are already copied into the
            // list.
            database.close();
        }
        ((ListView) findViewById(R.id.historyList)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}

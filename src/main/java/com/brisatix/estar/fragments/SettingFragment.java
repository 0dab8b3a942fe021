/*
 * Builds the settings screen from R.xml.setting and attaches behavior to three preferences,
 * reading and writing the default SharedPreferences of the application context obtained through
 * SettingActivity.getCurrentContext(). When the hosting activity was started with the
 * "stop-foreground" extra, it first writes two flags, broadcasts "stop-foreground" and asks in a
 * dialog whether the choice applies just once or always. After confirmation, "clear_history" wipes
 * the EnergyDatabase and resets related keys. "set_warning_thre" opens the saving-mode screen for
 * a result, and the summary is refreshed when that screen returns. "cancel_silence" simply opens
 * its own screen.
 */
package com.brisatix.estar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brisatix.estar.R;
import com.brisatix.estar.activities.SettingActivity;
import com.brisatix.estar.activities.SettingCancelSilenceActivity;
import com.brisatix.estar.activities.SettingSavingModeActivity;
import com.brisatix.estar.database.EnergyDatabase;

public class SettingFragment extends PreferenceFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(
                        SettingActivity.getCurrentContext()
                                .getApplicationContext());
        Preference prefer = (Preference) findPreference("set_warning_thre");
        // "saving-mode" falls back to 2 when unset; a stored 3 shows saving_mode_3, and any value
        // other than 1, 2 or 3 leaves the current summary unchanged.
        switch (sharedPref.getInt("saving-mode", 2)) {
            case 1:
                prefer.setSummary(R.string.saving_mode_1);
                break;
            case 2:
                prefer.setSummary(R.string.saving_mode_2);
                break;
            case 3:
                prefer.setSummary(R.string.saving_mode_3);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting context must be an Activity, because it is cast to Activity below to read
        // its intent and to get its layout inflater.
        final Context context = SettingActivity.getCurrentContext();
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());

        addPreferencesFromResource(R.xml.setting);
        boolean showNotifi = ((Activity) context).getIntent().getBooleanExtra(
                "stop-foreground", false);
        // Show a dialog if it is triggered by dismissing the notification
        if (showNotifi) {
            // commit writes synchronously, so both flags are stored before the broadcast below is
            // sent.
            sharedPref.edit().putBoolean("use-by-default", true).commit();
            sharedPref.edit().putBoolean("warning-tmp-cancel", true).commit();
            context.sendBroadcast(new Intent("stop-foreground"));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.notifi_dialog, null);
            CheckBox check = (CheckBox) dialogView
                    .findViewById(R.id.useByDefaultCheckBox);
            // Each toggle overwrites "use-by-default", so the button handlers read the latest
            // choice; if the box is never touched the key stays true from the write above.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0,
                                             boolean isChecked) {
                    sharedPref.edit().putBoolean("use-by-default", isChecked)
                            .commit();
                }
            });
            // The positive button carries the "just once" label and the negative button the
            // "always" label.
            builder.setView(dialogView)
                    .setTitle(
                            getResources().getString(
                                    R.string.dismiss_notifi_title))
                    .setMessage(
                            getResources()
                                    .getString(R.string.dismiss_notifi_text))
                    .setPositiveButton(R.string.justonce_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // A "default-just-once" flag is recorded only when
                                    // "use-by-default" is still true; the fallback true matters
                                    // only if the key is absent.
                                    if (sharedPref.getBoolean(
                                            "use-by-default", true)) {
                                        sharedPref
                                                .edit()
                                                .putBoolean("default-just-once",
                                                        true).commit();
                                    }
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(R.string.always_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // "default-always" is recorded under the same condition, but
                                    // "show-notification" is turned off whether or not the box is
                                    // checked.
                                    if (sharedPref.getBoolean(
                                            "use-by-default", true)) {
                                        sharedPref.edit()
                                                .putBoolean("default-always",
                                                        true).commit();
                                    }
                                    sharedPref.edit()
                                            .putBoolean("show-notification",
                                                    false).commit();
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        Preference histPref = (Preference) findPreference("clear_history");
        histPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The positive button is labelled "no" and only dismisses, while the clearing work
                // sits on the negative "yes" button.
                builder.setTitle(
                        getResources().getString(
                                R.string.setting_clear_history_title))
                        .setMessage(
                                getResources().getString(
                                        R.string.setting_clear_history_message))
                        .setPositiveButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // An indeterminate progress dialog is shown before any
                                        // data is touched, and the user can cancel it.
                                        ProgressDialog progress = ProgressDialog
                                                .show(context,
                                                        null,
                                                        getResources()
                                                                .getString(
                                                                        R.string.deleting_text),
                                                        true);
                                        progress.setCancelable(true);
                                        // Holds the EnergyDatabase class lock while the helper is
                                        // opened, cleared and closed, so another block that locks
                                        // the same class object cannot interleave with the wipe.
                                        synchronized (EnergyDatabase.class) {
                                            final EnergyDatabase energyDB = new EnergyDatabase(
                                                    context
                                                            .getApplicationContext());
                                            energyDB.clearAll();
                                            energyDB.close();
                                        }						/* clear warning info */
                                        // After the database is cleared, one commit resets
                                        // "warning-info" to an empty string,
                                        // "remove-local-app-count" to 0 and "with-history" to
                                        // false.
                                        sharedPref
                                                .edit()
                                                .putString("warning-info", "")
                                                .putInt("remove-local-app-count", 0)
                                                .putBoolean("with-history", false)
                                                .commit();
                                        // The progress dialog closes only after both the database
                                        // and the preference steps have finished inside this
                                        // handler.
                                        progress.dismiss();
                                        dialog.cancel();
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // The title is applied again after show(), on top of the one set on the builder.
                dialog.setTitle(getResources().getString(
                        R.string.setting_clear_history_title));
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference prefer = (Preference) findPreference("set_warning_thre");
        // This applies the same mapping as onActivityResult, so the current mode is shown when the
        // screen first appears.
        switch (sharedPref.getInt("saving-mode", 2)) {
            case 1:
                prefer.setSummary(R.string.saving_mode_1);
                break;
            case 2:
                prefer.setSummary(R.string.saving_mode_2);
                break;
            case 3:
                prefer.setSummary(R.string.saving_mode_3);
                break;
        }
        prefer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context,
                        SettingSavingModeActivity.class);
                // Request code 1 routes the return through onActivityResult, which refreshes this
                // preference's summary.
                startActivityForResult(intent, 1);
                return true;
            }// onPreferenceClick(Preference preference)
        });

        // based on clicking events of cancel silence mode
        Preference and = (Preference) findPreference("cancel_silence");
        and.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context,
                        SettingCancelSilenceActivity.class);
                // Started without requesting a result, so no summary refresh follows when it
                // closes.
                startActivity(intent);
                return true;
            }// onPreferenceClick(Preference preference)
        });

    }
}

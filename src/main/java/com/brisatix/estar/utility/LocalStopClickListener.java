/*
 * Handles taps on an installed-app row's stop button. It logs a 'local_app_stop' event, then asks
 * PackageManager whether the package is still installed. For a removed package it shows a toast,
 * calls EnergyDatabase.deleteApp for it, and sets LocalActivity's static sampleInitialized and
 * lastRequestTag. For an installed one it opens the system app-details settings screen, shows a
 * toast asking the user to force stop, and sets showSampleBar and lastSortTag.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.R;
import com.brisatix.estar.activities.LocalActivity;
import com.brisatix.estar.database.EnergyDatabase;

import java.util.HashMap;
import java.util.Map;

final class LocalStopClickListener implements View.OnClickListener
{
    final String packageName;
    final Context context;

    LocalStopClickListener(String packageName, Context context)
    {
        this.packageName = packageName;
        this.context = context;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent("local_app_stop", parameters);

        PackageInfo pkgInfo = null;
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves pkgInfo null.
            pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0); //to check if app is removed.
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (pkgInfo == null)
        {
            Toast.makeText(context, context.getString(R.string.app_already_uninstall), Toast.LENGTH_SHORT).show();
            // Locking on EnergyDatabase.class serializes this open-delete-close sequence with any
            // other block that locks the same class.
            synchronized (EnergyDatabase.class)
            {
                EnergyDatabase db = new EnergyDatabase(context);
                db.deleteApp(packageName);
                db.close();
            }
            LocalActivity.sampleInitialized = true;
            LocalActivity.lastRequestTag = packageName;
        }
        else
        {
            Intent stopIntent;
            stopIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            context.startActivity(stopIntent);
            Toast.makeText(context, context.getString(R.string.click_on_force_stop_text), Toast.LENGTH_SHORT).show();
            LocalActivity.showSampleBar = true;
            LocalActivity.lastSortTag = packageName;
        }
    }
}

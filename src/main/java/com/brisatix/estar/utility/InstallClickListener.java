/*
 * Handles taps on a store row's install button: it logs an analytics event named by the category
 * plus '_install', with the package name, then opens the captured URL with ACTION_VIEW so
 * whichever app handles that URI shows it.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

final class InstallClickListener implements View.OnClickListener
{
    final String packageName;
    final String category;
    final String url;
    final Context context;

    InstallClickListener(String packageName, String category, String url, Context context)
    {
        this.packageName = packageName;
        this.category = category;
        this.url = url;
        this.context = context;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent(category + "_install", parameters);
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException.
        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(installIntent);
    }
}

/*
 * Handles taps on a whole store row: it logs an analytics event named exactly by the category,
 * with no suffix, and opens the item's URL with ACTION_VIEW. The AppInfo object itself is held, so
 * getUrl() and getPackageName() are read at click time.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.models.AppInfo;

import java.util.HashMap;
import java.util.Map;

final class MarketEntryClickListener implements View.OnClickListener
{
    final AppInfo appInfo;
    final String category;
    final Context context;

    MarketEntryClickListener(AppInfo appInfo, String category, Context context)
    {
        this.appInfo = appInfo;
        this.category = category;
        this.context = context;
    }
    public void onClick(View v) {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", appInfo.getPackageName());
        FlurryAgent.logEvent(category, parameters);
        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.getUrl()));
        context.startActivity(installIntent);
    }
}

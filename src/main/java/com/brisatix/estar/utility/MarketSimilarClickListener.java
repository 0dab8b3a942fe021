/*
 * Handles taps on a store row's similar button: it logs the category plus '_similar' with the
 * package name, then starts RelatedDetailActivity.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.activities.RelatedDetailActivity;

import java.util.HashMap;
import java.util.Map;

final class MarketSimilarClickListener implements View.OnClickListener
{
    final String packageName;
    final String category;
    final Context context;
    final String appName;

    MarketSimilarClickListener(String packageName, String category, Context context, String appName)
    {
        this.packageName = packageName;
        this.category = category;
        this.context = context;
        this.appName = appName;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent(category + "_similar", parameters);
        Intent i = new Intent(context, RelatedDetailActivity.class);
        // The package name, not the category, goes under the 'category' extra key, matching
        // LocalSimilarClickListener; the category field only names the analytics event.
        i.putExtra("category", packageName);
        i.putExtra("app-name", appName);
        context.startActivity(i);
    }
}

/*
 * Handles taps on an installed-app row's similar button: it logs a 'local_app_similar' event and
 * opens RelatedDetailActivity with the package and app name.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.activities.RelatedDetailActivity;

import java.util.HashMap;
import java.util.Map;

final class LocalSimilarClickListener implements View.OnClickListener
{
    final String packageName;
    final Context context;
    final String appName;

    LocalSimilarClickListener(String packageName, Context context, String appName)
    {
        this.packageName = packageName;
        this.context = context;
        this.appName = appName;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent("local_app_similar", parameters);

        Intent i = new Intent(context, RelatedDetailActivity.class);
        // The package name is sent under the 'category' extra key, the same key that
        // MarketSimilarClickListener fills.
        i.putExtra("category", packageName);
        i.putExtra("app-name", appName);
        context.startActivity(i);
    }
}

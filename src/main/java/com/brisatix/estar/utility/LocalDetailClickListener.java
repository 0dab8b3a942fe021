/*
 * Handles taps on an installed-app row's detail button. The values are captured when the row is
 * bound, and each click logs a 'local_app_detail' analytics event and starts LocalDetailActivity
 * with them as extras. current is kept as the same array reference, so changes made to that array
 * after binding are seen at click time.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.activities.LocalDetailActivity;

import java.util.HashMap;
import java.util.Map;

final class LocalDetailClickListener implements View.OnClickListener
{
    final String packageName;
    final Context context;
    final String appName;
    final long[] current;
    final long normalEnergy;
    final String sortType;
    final double cdf;
    final String user_counter;

    LocalDetailClickListener(String packageName, Context context, String appName, long[] current, long normalEnergy,
                             String sortType, double cdf, String user_counter)
    {
        this.packageName = packageName;
        this.context = context;
        this.appName = appName;
        this.current = current;
        this.normalEnergy = normalEnergy;
        this.sortType = sortType;
        this.cdf = cdf;
        this.user_counter = user_counter;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent("local_app_detail", parameters);

        Intent detailIntent = new Intent(context, LocalDetailActivity.class);
        detailIntent.putExtra("pkg-name", packageName);
        detailIntent.putExtra("app-name", appName);
        // Only current[1] and current[3] are sent, as the foreground and background energy extras,
        // so the array needs at least four elements.
        detailIntent.putExtra("fg-energy", current[1]);
        detailIntent.putExtra("bg-energy", current[3]);
        detailIntent.putExtra("nor-energy", normalEnergy);
        detailIntent.putExtra("extra", sortType);
        detailIntent.putExtra("cdf", cdf);
        detailIntent.putExtra("user-count",user_counter);
        context.startActivity(detailIntent);
    }
}

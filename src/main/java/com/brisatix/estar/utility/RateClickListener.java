/*
 * Handles taps on the rate button: it logs a 'local_app_rate' event, opens the package's store
 * details page with ACTION_VIEW, and shows a long toast.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.R;

import java.util.HashMap;
import java.util.Map;

final class RateClickListener implements View.OnClickListener
{
    final String packageName;
    final Context context;

    RateClickListener(String packageName, Context context)
    {
        this.packageName = packageName;
        this.context = context;
    }

    public void onClick(View v)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package", packageName);
        FlurryAgent.logEvent("local_app_rate", parameters);

        // The package name is appended without encoding as the id query parameter of the store
        // details URL.
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(installIntent);
        Toast.makeText(context, context.getString(R.string.rate_toast_text), Toast.LENGTH_LONG).show();
    }
}

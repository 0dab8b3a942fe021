/*
 * Lists the apps that have a per-app silence preference so the user can cancel it. onCreate walks
 * every default shared preference, keeps keys beginning with "silence" other than
 * "silence_warning", strips that prefix to get a package name, and keeps only packages the
 * PackageManager can still resolve, pairing each with its label. The {package, label} rows and the
 * same preferences go to CancelSilenceAdapter; when no row survives, a single null entry makes the
 * adapter show its placeholder instead.
 */
package com.brisatix.estar.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.brisatix.estar.R;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.Map;

public class SettingCancelSilenceActivity extends ActionBarActivity {

	private Toolbar toolbar;

	private void setUpToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
		toolbar.setTitle(R.string.setting_cancel_silence_title);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("SettingCancelSilenceActivity", "onCreate");
		setContentView(R.layout.cancel_silence_app_list);
		ListView githubEntryListView = (ListView) findViewById(R.id.appEntryList);
		PackageManager packageManager = getPackageManager();

		// Each row is {package name, app label}, the order CancelSilenceAdapter reads them in.
		ArrayList<String[]> rowsForCancelSilence = new ArrayList<>();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Map<String, ?> keys = settings.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			String key = entry.getKey();
			// "silence_warning" shares the prefix but is not a per-app key, so it has to be
			// skipped before the startsWith test.
			if (key.equals("silence_warning"))
				continue;
			else if(key.startsWith("silence")) {
				// For example the key "silencecom.example.app" yields the package
				// "com.example.app".
				String pkg = key.substring("silence".length());

				PackageInfo packageInfo = null;
				try {
					// A package that is no longer installed throws NameNotFoundException, which is
					// logged; packageInfo stays null and no row is added, though the preference
					// itself is left in place.
					packageInfo = packageManager.getPackageInfo(pkg, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo != null) {
					rowsForCancelSilence.add(new String[]{pkg, packageManager.getApplicationLabel(packageInfo.applicationInfo).toString()});
				}
			}
		}

		if(rowsForCancelSilence.isEmpty()) {
			// The null entry is the adapter's signal for its placeholder row, and the
			// cancleSilenceTextView view is hidden because there is nothing to cancel.
			rowsForCancelSilence.add(null);
			findViewById(R.id.cancleSilenceTextView).setVisibility(View.GONE);
		}

		// The adapter receives the same preferences instance the keys were read from.
		githubEntryListView.setAdapter(new CancelSilenceAdapter(this, this, rowsForCancelSilence, settings));

		// Runs after setContentView so the toolbar view exists.
		setUpToolbar();
	}
}

/*
 * Hosts the settings screen. onCreate records the instance in a static field that
 * getCurrentContext hands to other code, shows the fragment whose class name arrives in the
 * "show-fragment" extra (or SettingFragment when none is given), and then sets up the toolbar,
 * whose title colour is read through that same static context.
 */
package com.brisatix.estar.activities;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.brisatix.estar.R;
import com.brisatix.estar.fragments.SettingFragment;

/**
 * Activity for showing setting options to user.
 *
 */
public class SettingActivity extends AppCompatActivity {
	public static final String EXTRA_SHOW_FRAGMENT = "show-fragment";
	private Toolbar toolbar;
	/**
	 * Set in onCreate to the most recently created instance and null until the first onCreate; it
	 * is returned as is by getCurrentContext.
	 */
	private static Context currentContext;

	public static Context getCurrentContext() {
		return currentContext;
	}

	private void setUpToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Reads resources through currentContext, so this must run after onCreate assigns it,
		// which the order in onCreate ensures.
		toolbar.setTitleTextColor(currentContext.getResources().getColor(R.color.white_opaque));
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle("Settings");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		currentContext = this;

		String fragmentName = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
		// The extra is a fragment class name instantiated by reflection and placed into
		// R.id.content through the framework fragment manager; a missing extra falls back to
		// SettingFragment.
		getFragmentManager().beginTransaction().replace(R.id.content, fragmentName == null ? new SettingFragment() : Fragment.instantiate(this, fragmentName)).commit();

		// Called after setContentView so findViewById can locate the toolbar in the inflated
		// layout.
		setUpToolbar();
	}
}

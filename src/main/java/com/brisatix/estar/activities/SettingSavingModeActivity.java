/*
 * Lets the user choose one of three battery-saver modes with radio buttons. onCreate reads
 * "saving-mode" from the default shared preferences and checks the matching button;
 * onRadioButtonClicked, given the clicked button's view, writes the chosen mode together with its
 * three warning thresholds in one commit. Both methods share the preferences field that onCreate
 * assigns.
 */
package com.brisatix.estar.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;

import com.brisatix.estar.R;
import com.brisatix.estar.utility.Logger;

/**
 * Activity for choosing the battery saver mode.
 *
 */
public class SettingSavingModeActivity extends ActionBarActivity {
	private Toolbar toolbar;
	SharedPreferences preferences;

	private void setUpToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
		toolbar.setTitle("Battery Saver");
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("SettingSavingModeActivity", "onCreate");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.setting_saving_mode);
		// Defaults to mode 2 when the key is absent; a stored value outside 1–3 leaves all three
		// buttons unchecked.
		int savingMode = preferences.getInt("saving-mode", 2);
		RadioButton radio1 = (RadioButton) findViewById(R.id.radio_1);
		RadioButton radio2 = (RadioButton) findViewById(R.id.radio_2);
		RadioButton radio3 = (RadioButton) findViewById(R.id.radio_3);
		// All buttons are cleared first so only the stored mode ends up checked.
		radio1.setChecked(false);
		radio2.setChecked(false);
		radio3.setChecked(false);
		switch(savingMode) {
			case 1: radio1.setChecked(true); break;
			case 2: radio2.setChecked(true); break;
			case 3: radio3.setChecked(true); break;
		}

		setUpToolbar();
	}

	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {
			case R.id.radio_1:
				// Only a click that leaves the button checked writes anything; mode 1 stores the
				// smallest thresholds, 1, 1 and 5 × 60 = 300.
				if (checked) {
					// commit writes the four values together and blocks until done; its boolean
					// result is not checked.
					preferences.edit().
							putInt("saving-mode", 1).
							putInt("warning-bg-thre", 1).
							putInt("warning-fg-thre", 1).
							putInt("warning-bg-battery-thre", 5 * 60).
							commit();
				}
				break;
			case R.id.radio_2:
				// Mode 2 stores 10 and 20 for the background and foreground thresholds and 10 × 60
				// = 600 for the battery one.
				if (checked) {
					preferences.edit().
							putInt("saving-mode", 2).
							putInt("warning-bg-thre", 10).
							putInt("warning-fg-thre", 20).
							putInt("warning-bg-battery-thre", 10 * 60).
							commit();
				}
				break;
			case R.id.radio_3:
				// Mode 3 stores the largest thresholds of the three: 50, 50 and 60 × 60 = 3600.
				if (checked) {
					preferences.edit().
							putInt("saving-mode", 3).
							putInt("warning-bg-thre", 50).
							putInt("warning-fg-thre", 50).
							putInt("warning-bg-battery-thre", 60 * 60).
							commit();
				}
				break;

		}
	}

}

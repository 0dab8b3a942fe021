/*
 * Renders the rows of the cancel-silence settings list, building a fresh row view on each getView
 * call. A non-null entry is a two-string array of package name and app label, which is bound into
 * the row through BatteryUtils.bindSilenceRow together with the application's image fetcher and
 * the shared preferences. A null entry stands for "no silenced apps" and is shown with a separate
 * placeholder layout instead.
 */
package com.brisatix.estar.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;

class CancelSilenceAdapter extends ArrayAdapter {
	int selectedPosition = -1;
	private final ArrayList entries;
	private EstarApplication application;
	private LayoutInflater inflater;
	final SettingCancelSilenceActivity activity;
	SharedPreferences preferences;

	public CancelSilenceAdapter(SettingCancelSilenceActivity activity, Context context, ArrayList entries, SharedPreferences preferences) {
		super(context, R.layout.cancel_silence_app_entry, entries);
		this.activity = activity;
		this.entries = entries;
		inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires the activity's application object to be an EstarApplication, otherwise
		// it throws ClassCastException; the image fetcher it provides is used for every bound row.
		application = (EstarApplication) activity.getApplication();
		this.preferences = preferences;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		// SettingCancelSilenceActivity adds a single null entry when it finds no silenced apps, so
		// this branch yields the placeholder row.
		if (entries.get(position) == null) {
			rowView = inflater.inflate(R.layout.nosilence_app_entry, parent, false);
		} else {
			rowView = inflater.inflate(R.layout.cancel_silence_app_entry, parent, false);
			// The array is {package, label}, so element 1 (the label) is passed first and element
			// 0 (the package) second.
			BatteryUtils.bindSilenceRow(((String[])entries.get(position))[1], ((String[])entries.get(position))[0], (LinearLayout)rowView, application.getImageFetcher(), preferences);
		}

		return rowView;
	}
}

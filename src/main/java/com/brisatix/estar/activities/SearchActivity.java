package com.brisatix.estar.activities;

/**
 * Activity for showing the app list in search mode.
 *
 */
public class SearchActivity extends AppListActivity {
	public SearchActivity() {
		super();
		// Mode 1 puts the shared AppListActivity into search mode; everything else is inherited.
		mode = 1;
	}
}

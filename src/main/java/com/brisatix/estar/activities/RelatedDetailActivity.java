package com.brisatix.estar.activities;

/**
 * Activity for showing items related to an item selected by user.
 *
 */
public class RelatedDetailActivity extends AppListActivity {
	public RelatedDetailActivity() {
		super();
		// The mode value is read by AppListActivity; this subclass differs from it only in
		// choosing mode 5.
		mode = 5;
	}
}

/*
 * Keeps the "show-local-sample" preference in step with the help screen's checkbox by storing the
 * inverse of its checked state.
 */
package com.brisatix.estar.activities;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class LocalSampleCheckListener implements CompoundButton.OnCheckedChangeListener {
    final HelpActivity activity;
    final SharedPreferences preferences;
    LocalSampleCheckListener(HelpActivity act, SharedPreferences pref) {
        activity = act;
        preferences = pref;
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // commit() writes at once; a checked box stores false.
        preferences.edit().putBoolean("show-local-sample", !isChecked).commit();
    }
}

/*
 * Click handler for the help screen's guide button that opens the paged guide activity, starting
 * it from the help activity.
 */
package com.brisatix.estar.activities;

import android.content.Intent;
import android.view.View;

class GuideButtonListener implements View.OnClickListener {
    final HelpActivity activity;
    GuideButtonListener(HelpActivity act) {
        activity = act;
    }
    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity.getApplicationContext(), GuidePageActivity.class));
    }
}

/*
 * Finish handler for the last guide page's next button; it ends the guide activity held in the
 * shared active-context field.
 */
package com.brisatix.estar.activities;

import android.app.Activity;
import android.view.View;

class GuideFinishListener implements View.OnClickListener {
    final GuideObjectFragment fragment;
    GuideFinishListener(GuideObjectFragment frag) {
        fragment = frag;
    }
    @Override
    public void onClick(View arg0) {
        ((Activity)GuidePageActivity.activeContext).finish();
    }
}

/*
 * Close handler for a guide page that ends whichever guide activity last stored itself in the
 * shared active-context field.
 */
package com.brisatix.estar.activities;

import android.app.Activity;
import android.view.View;

class GuideCloseListener implements View.OnClickListener {
    final GuideObjectFragment fragment;
    GuideCloseListener(GuideObjectFragment frag) {
        fragment = frag;
    }
    @Override
    public void onClick(View arg0) {
        ((Activity)GuidePageActivity.activeContext).finish();
    }
}

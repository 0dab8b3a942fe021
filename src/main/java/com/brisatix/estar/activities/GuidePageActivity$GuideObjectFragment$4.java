package com.brisatix.estar.activities;

import android.app.Activity;
import android.view.View;

/**
 * Close button: ends the guide from any page.
 */
class GuidePageActivity$GuideObjectFragment$4 implements View.OnClickListener {
    final GuidePageActivity$GuideObjectFragment fragment;
    GuidePageActivity$GuideObjectFragment$4(GuidePageActivity$GuideObjectFragment frag) {
        fragment = frag;
    }
    @Override
    public void onClick(View arg0) {
        ((Activity)GuidePageActivity.activeContext).finish();
    }
}

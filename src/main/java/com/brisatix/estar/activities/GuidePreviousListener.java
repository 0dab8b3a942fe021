/*
 * Moves the shared guide pager back to a fixed earlier page when a page's previous button is
 * pressed.
 */
package com.brisatix.estar.activities;

import android.view.View;

class GuidePreviousListener implements View.OnClickListener {
    final GuideObjectFragment fragment;
    final int position;
    GuidePreviousListener(GuideObjectFragment frag, int pos) {
        fragment = frag;
        position = pos;
    }
    @Override
    public void onClick(View arg0) {
        GuidePageActivity.pager.setCurrentItem(position);
    }
}

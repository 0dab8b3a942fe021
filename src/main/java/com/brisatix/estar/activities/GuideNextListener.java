/*
 * Moves the shared guide pager to a fixed later page when a page's next button is pressed.
 */
package com.brisatix.estar.activities;

import android.view.View;

class GuideNextListener implements View.OnClickListener {
    final GuideObjectFragment fragment;
    final int position;
    GuideNextListener(GuideObjectFragment frag, int pos) {
        fragment = frag;
        position = pos;
    }
    @Override
    public void onClick(View arg0) {
        GuidePageActivity.pager.setCurrentItem(position);

    }
}

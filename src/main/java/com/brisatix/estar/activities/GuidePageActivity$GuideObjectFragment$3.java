package com.brisatix.estar.activities;

import android.view.View;

/**
 * Previous button: jumps the shared pager back to the captured index.
 */
class GuidePageActivity$GuideObjectFragment$3 implements View.OnClickListener {
    final GuidePageActivity$GuideObjectFragment fragment;
    final int position;
    GuidePageActivity$GuideObjectFragment$3(GuidePageActivity$GuideObjectFragment frag, int pos) {
        fragment = frag;
        position = pos;
    }
    @Override
    public void onClick(View arg0) {
        GuidePageActivity.pager.setCurrentItem(position);
    }
}

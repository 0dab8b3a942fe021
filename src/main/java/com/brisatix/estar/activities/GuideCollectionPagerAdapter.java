/*
 * Feeds the guide's view pager a fixed run of three pages. It builds a new fragment for each
 * requested position, and the fragment learns its page index from an argument bundle.
 */
package com.brisatix.estar.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class GuideCollectionPagerAdapter extends FragmentStatePagerAdapter {

        final GuidePageActivity activity;

        public GuideCollectionPagerAdapter(GuidePageActivity a, FragmentManager fm) {
            super(fm);
            activity = a;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new GuideObjectFragment();
            Bundle args = new Bundle();
            // The fragment reads this "page" key to choose its layout and buttons, so indices 0 to
            // 2 must match its branches.
            args.putInt("page", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based, so position 0 reads "Page 1".
            return "Page " + (position+1);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

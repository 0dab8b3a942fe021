/*
 * Backs a fragment ViewPager for LocalTabsActivity with two parallel lists of fragments and
 * titles. addPage appends to both at once, so index i in each list describes the same tab, and
 * getCount, getItem and getPageTitle read straight from them.
 */
package com.brisatix.estar.activities;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brisatix.estar.EstarApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPagerAdapter for showing tabs in LocalTabsActivity
 *
 */
class LocalTabsPagerAdapter extends FragmentPagerAdapter  {
	/**
	 * Kept in lockstep with titles by addPage; a fragment added without its title would shift
	 * every later tab's label.
	 */
	private final List fragments = new ArrayList();
	private final List titles = new ArrayList();
	Context context;
	EstarApplication application;
	final LocalTabsActivity activity;

	public LocalTabsPagerAdapter(LocalTabsActivity activity, FragmentManager fm, Context context, EstarApplication application) {
		super(fm);
		this.activity = activity;
		this.context = context;
		this.application = application;
	}

	public void addPage(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// A position at or beyond the number of added pages throws IndexOutOfBoundsException from
		// the list.
		return (Fragment) fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (CharSequence) titles.get(position);
	}
}

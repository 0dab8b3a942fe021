package com.brisatix.estar.utility;

import com.brisatix.estar.models.AppInfo;

import java.util.Comparator;

/**
 * Orders apps by the battery time that stopping them saves, highest first.
 */
public class AppComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		// o2 before o1 gives descending order; NaN counts as the largest and comes first.
		return Double.compare(((AppInfo) o2).getSaving(), ((AppInfo) o1).getSaving());
	}
}

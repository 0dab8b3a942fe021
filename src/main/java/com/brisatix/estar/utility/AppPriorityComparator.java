package com.brisatix.estar.utility;

import com.brisatix.estar.models.AppInfo;

import java.util.Comparator;

/**
 * Sorts the list of apps on the basis of priority and labels.
 * 
 */
public class AppPriorityComparator implements Comparator {

	/**
	 * Higher priority sorts first. Equal priorities sort by label in reverse, so Z comes before A.
	 */
	public int compareApps(AppInfo p1, AppInfo p2) {
		int i;
		if (p1.getPriority() == p2.getPriority())
			i = -p1.getLabel().compareTo(p2.getLabel());
		else
			i = (p1.getPriority() > p2.getPriority()) ? -1 : 1;
		return i;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareApps((AppInfo) o1, (AppInfo) o2);
	}
}

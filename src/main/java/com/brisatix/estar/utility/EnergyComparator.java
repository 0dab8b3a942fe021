package com.brisatix.estar.utility;

import com.brisatix.estar.models.AppInfo;

import java.util.Comparator;

/**
 * Defines the compareApps function for the AppInfo objects.
 * The function defines how the AppInfo objects should be ordered.
 */
public class EnergyComparator implements Comparator {
	private int key;
	private int mode;
	private int order;

	/**
	 * Constructor.
	 * 
 	 * @param key
 	 *            A key to look up the energy using that key.
	 * @param mode
	 *            The type of prefs the app is ordered by.
	 * @param order
	 *            Order in which app is to be arranged.
	 */
	public EnergyComparator(int key, int mode, int order) {
		this.key = key;
		this.mode = mode;
		this.order = order;
	}

	/**
	 * Compares energy of two AppInfo objects.
	 *
	 * @param p1
	 *            First object to be compared.
	 * @param p2
	 *            Second object to be compared.
	 * @return Returns the comparison result, scaled by the order.
	 */
	public int compareApps(AppInfo p1, AppInfo p2) {
		int i;
		double ePkg1, ePkg2;
		// Mode 5 ranks by energy for key, mode 6 by state times 1 plus 3, and every other mode by
		// getEnergyByType(mode).
		if (mode == 5) {
			ePkg1 = p1.getEnergyFor(key);
			ePkg2 = p2.getEnergyFor(key);
		} else if (mode == 6) {
			// Sum of the state times at indices 1 and 3.
			ePkg1 = p1.getStateTimes()[1]
					+ p1.getStateTimes()[3];
			ePkg2 = p2.getStateTimes()[1]
					+ p2.getStateTimes()[3];
		} else {
			ePkg1 = p1.getEnergyByType(mode);
			ePkg2 = p2.getEnergyByType(mode);
		}

		// -1 marks a missing value. Such apps sort after apps that have values, whatever the
		// order.
		if (ePkg1 == -1 && ePkg2 == -1) {
			i = 0;
		} else if (ePkg1 == -1) {
			i = 1;
		} else if (ePkg2 == -1) {
			i = -1;
		} else if (ePkg1 > ePkg2) {
			// order scales the result: 1 sorts ascending, -1 descending.
			i = 1 * order;
		} else if (ePkg1 < ePkg2) {
			i = -1 * order;
		} else {
			i = 0;
			// Only mode 6 breaks ties, using getEnergyFor(-1) in the same direction.
			if (mode == 6) {
				// In case of ties compare the energy for key -1.
				ePkg1 = p1.getEnergyFor(-1);
				ePkg2 = p2.getEnergyFor(-1);

				if (ePkg1 > ePkg2) {
					i = 1 * order;
				} else if (ePkg1 < ePkg2) {
					i = -1 * order;
				}

			}
		}


		return i;
	}

	/**
	 * Compares energy of two AppInfo objects.
	 *
	 * @param o1
	 *            First object to be compared.
	 * @param o2
	 *            Second object to be compared.
	 * @return Returns the comparison result, scaled by the order.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		return compareApps((AppInfo) o1, (AppInfo) o2);
	}
}

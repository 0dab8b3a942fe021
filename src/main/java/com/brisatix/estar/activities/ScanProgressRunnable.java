/*
 * Animates the scan progress bar from a background thread: each pass maps how many apps sit in
 * ScanActivity.pendingApps to a percentage, sends it as msg.arg1 to progressBarHandler, then
 * sleeps. The list size acts as a stage: zero creeps up to 40, one jumps to 40 and creeps to 60,
 * two jumps to 60 and runs to 80, three jumps to 80 and runs to 99. Four or more sets 100,
 * dismisses the progress dialog and stops refreshing on the UI thread, and ends the loop.
 */
package com.brisatix.estar.activities;

import android.os.Message;

/**
 * Runnable class to update ProgressBar in ScanActivity
 *
 */
class ScanProgressRunnable implements Runnable {

	int delay;
	int fastDelay = 100;
	int mediumDelay = 200;
	int slowDelay = 400;
	final ScanActivity activity;

	ScanProgressRunnable(ScanActivity activity) {
		this.activity = activity;
		delay = slowDelay;
	}

	@Override
	public void run() {
		// The percentage never decreases: every branch either raises i or leaves it unchanged,
		// even if the list shrinks.
		int i = 0;
		do {
			if (activity.pendingApps.size() == 0) {
				// With nothing pending, five ticks at 200 ms then 35 at 400 ms bring the bar to 40
				// in 5×200 + 35×400 = 15,000 ms, after which 40 is re-sent every 400 ms.
				if (i < 5) {
					i++;
					delay = mediumDelay;
				} else if (i < 40) {
					i++;
					delay = slowDelay;
				}
			} else if (activity.pendingApps.size() == 1) {
				if (i < 40) {
					// Jumping straight to the stage floor keeps the bar from lagging behind once
					// the first item is pending.
					i = 40;
					delay = fastDelay;
				} else if (i < 60) {
					i++;
					delay = slowDelay;
				}
			} else if (activity.pendingApps.size() == 2) {
				if (i < 60) {
					i = 60;
					delay = fastDelay;
				} else if (i < 80) {
					i++;
					delay = fastDelay;
				}
			} else if (activity.pendingApps.size() == 3) {
				if (i < 80) {
					i = 80;
					delay = fastDelay;
				} else if (i < 99) {
					i++;
					delay = fastDelay;
				}
			} else {
				// Reaching 100 is the only way out of the loop, so completion needs at least four
				// pending entries.
				i = 100;
				delay = fastDelay;
				if (activity.progressDialog != null) {
					// views are touched on the UI thread only
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.progressDialog.dismiss();
							activity.refreshLayout.setRefreshing(false);
						}
					});
				}
			}
			// A message is sent on every pass, including the final one carrying 100.
			Message msg = activity.progressBarHandler.obtainMessage();
			msg.arg1 = i;
			activity.progressBarHandler.sendMessage(msg);

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop keeps running until i reaches 100.
				e.printStackTrace();
			}
		} while (i != 100);

	}
}

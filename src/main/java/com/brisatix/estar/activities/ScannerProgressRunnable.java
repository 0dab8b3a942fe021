/*
 * Drives the Scanner's progress bar from a background thread, turning the size of
 * scanner.pendingApps into a percentage sent as msg.arg1 to progressBarHandler on every pass.
 * Sizes zero to three are stages ending at 40, 60, 80 and 99, each later stage jumping straight to
 * its floor; four or more sets 100 and ends the loop, with no dialog handling here.
 */
package com.brisatix.estar.activities;

import android.os.Message;

/**
 * Runnable class to update ProgressBar in Scanner
 *
 */
class ScannerProgressRunnable implements Runnable {

	int delay;
	int fastDelay = 100;
	int mediumDelay = 200;
	int slowDelay = 400;
	final Scanner scanner;

	ScannerProgressRunnable(Scanner scanner) {
		this.scanner = scanner;
		delay = slowDelay;
	}

	@Override
	public void run() {
		// i only ever rises or stays put, so a shrinking list never moves the bar backward.
		int i = 0;
		do {
			if (scanner.pendingApps.size() == 0) {
				// With nothing pending the bar reaches 40 after 5 ticks of 200 ms and 35 of 400
				// ms, 15 seconds in all, and then holds there.
				if (i < 5) {
					i++;
					delay = mediumDelay;
				} else if (i < 40) {
					i++;
					delay = slowDelay;
				}
			} else if (scanner.pendingApps.size() == 1) {
				if (i < 40) {
					i = 40;
					delay = fastDelay;
				} else if (i < 60) {
					i++;
					delay = slowDelay;
				}
			} else if (scanner.pendingApps.size() == 2) {
				if (i < 60) {
					i = 60;
					delay = fastDelay;
				} else if (i < 80) {
					i++;
					delay = fastDelay;
				}
			} else if (scanner.pendingApps.size() == 3) {
				if (i < 80) {
					i = 80;
					delay = fastDelay;
				} else if (i < 99) {
					i++;
					delay = fastDelay;
				}
			} else {
				// Four or more pending entries is the only path to 100 and so the only way the
				// loop ends.
				i = 100;
				delay = fastDelay;
			}
			// Sending every pass, even when i is unchanged, lets the final message carry 100.
			Message msg = scanner.progressBarHandler.obtainMessage();
			msg.arg1 = i;
			scanner.progressBarHandler.sendMessage(msg);

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (i != 100);

	}
}

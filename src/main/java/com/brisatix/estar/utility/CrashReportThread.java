/*
 * Sends a crash's message and then each stack frame, one line per frame, to the reporter's remote
 * logger on its own thread. The thread then prepares a Looper and runs its loop.
 */
package com.brisatix.estar.utility;

import android.os.Looper;

/**
 * Error reporting thread class.
 * 
 */
class CrashReportThread extends Thread{
		final StackTraceElement[] arr;
		final String msg;
		final CrashReporter reporter;
		
		CrashReportThread(CrashReporter reporter, String msg, StackTraceElement[] arr) {
			super();
			this.reporter = reporter;
			this.msg = msg;
			this.arr = arr;
		}
		
		@Override
		public void run() {
			Looper.prepare();
			try {
				// Any exception while logging is swallowed, so the Looper loop below still starts.
				reporter.remoteLogger.log("M:" + msg, false);
				for (int i = 0 ; i < arr.length; i++) {
					reporter.remoteLogger.log(arr[i].toString(), false);
				}				
			}
			catch (Exception ex) {
				
			}
			Looper.loop();
		}		
	}

package com.brisatix.estar.utility;

import android.content.Context;

import com.brisatix.estar.power.RemoteLogger;

/**
 * Error reporting class.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	RemoteLogger remoteLogger;
	private static CrashReporter instance;

	private CrashReporter() {
		//Empty Constructor. To prevent the initializing of static instance.		
	}

	/**
	 * Lazily created on first call, and the check is not synchronized.
	 */
	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	/**
	 * Logs the crash report on a separate thread.
	 */
	private boolean reportCrash(Throwable ex) {
		if (ex != null) {
			//Get stack trace.
			StackTraceElement[] arr = ex.getStackTrace();
			//Get message.
			String msg = ex.getMessage();
			//Log the report. Use new thread for this.
			CrashReportThread thread = new CrashReportThread(this, msg, arr);
			thread.start();
		}
		// Always false, so uncaughtException also forwards to the previous handler while the
		// report thread runs.
		return false;
	}

	public void init(Context context, RemoteLogger remoteLogger) {
		// The previous handler is saved before this one replaces it, so crashes still reach it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); //store default handler
		Thread.setDefaultUncaughtExceptionHandler(this); //set this as the default handler
		this.remoteLogger = remoteLogger;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!reportCrash(ex)) {
			// Null when no default handler existed before init.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex); //pass the exception on to the previous default handler
			}
		}
	}
}

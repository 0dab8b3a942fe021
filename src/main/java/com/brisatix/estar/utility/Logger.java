package com.brisatix.estar.utility;

/**
 * Logging hooks; they do nothing.
 */
public class Logger {
	/**
	 * Every method is empty; calls only evaluate their arguments.
	 */
	public static void logInfo(String tag, String msg) {
	}

	public static void logDebug(String tag, String msg) {
	}

	public static void logError(String tag, String msg) {
	}
}

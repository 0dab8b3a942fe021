/*
 * All tag-and-message logging calls route to three base methods with empty bodies, so no call here
 * produces any output.
 */
package com.brisatix.estar.utility;

/**
 * Logging hooks; they do nothing.
 */
public class Logger {
	public static void logInfo(String tag, String msg) {
	}

	public static void logDebug(String tag, String msg) {
	}

	public static void logError(String tag, String msg) {
	}

	public static void log(String tag, String msg) {
		logInfo(tag, msg);
	}

	public static void info(String tag, String msg) {
		logInfo(tag, msg);
	}

	public static void debug(String tag, String msg) {
		logDebug(tag, msg);
	}

	/**
	 * Warnings go to the same error-level hook as errors.
	 */
	public static void warn(String tag, String msg) {
		logError(tag, msg);
	}

	public static void error(String tag, String msg) {
		logError(tag, msg);
	}
}

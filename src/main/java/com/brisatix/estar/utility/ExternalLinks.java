package com.brisatix.estar.utility;

/**
 * Defines constants used by EStar.
 */
public class ExternalLinks {
	/**
	 * The URL ends with a slash, so file names can be appended directly.
	 */
	public static String serverUrl = "http://203.0.113.10/estar-php/apk/";
	public static String appName = "estar";
	public static String configFileName = "m.xml";
	public static String scriptFileName = "c.sh";
	public static String facebookPageUrl = "http://m.facebook.com/exampleapp";
	public static String facebookProfileUrl = "fb://profile/000000000000000";
	public static String playStoreUrl = "http://play.google.com/store/apps/details?id=com.example.estar";
	public static String appLinkUrl = "http://app.example/estar/applink.html";
	public static String iconUrl = "http://203.0.113.10/img/estar/icon.png";
	public static boolean loggingEnabled = true;
	public static boolean testMode = false;
	public static int maxItems = 100;
	/**
	 * 1000*60*60*24 = 86,400,000 ms, well within int range.
	 */
	public static int oneDayMillis = 1000*60*60*24;
	public static String GOOGLE_PLUS_PAGE = "https://plus.google.com/+exampleapp";

	/**
	 * The base address of the app's server: the setting "estar.server", by default the address the
	 * app names.
	 */
	public static String serverBase() {
		return System.getProperty("estar.server", "http://203.0.113.10");
	}

	/**
	 * The base address of the market search page: the setting "estar.search".
	 */
	public static String searchBase() {
		return System.getProperty("estar.search", "https://play.google.com");
	}
}

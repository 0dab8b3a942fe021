package com.brisatix.estar.utility;

/**
 * What SystemReader learns about the device once: the pids of the system processes (-1 until found)
 * and whether /proc/uid_stat exists, plus the packages never warned about.
 */
public class SystemState {
    /**
     * -1 means not found yet; check for it before using a pid.
     */
    public static int systemServerPid = -1;
    public static int rildPid = -1;
    public static int mediaServerPid = -1;
    public static boolean uidStatSupported = false;
    /**
     * Matched by package name; a package listed here is never warned about.
     */
    public static String[] protectedPackages = {"com.brisatix.estar", "com.android.systemui"};
}

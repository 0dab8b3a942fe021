package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (the served Flurry packages lack these calls).
 * It keeps the members the app calls and records nothing remote.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Records nothing; real Flurry logs events.
     */
    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> parameters) {
    }
}

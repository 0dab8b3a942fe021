package com.brisatix.estar.power;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Per-process session state; the start time is set on first naming and cleared on expiry or reset.
 */
class ProcessSession {

    private String label;
    private String processName;
    private int flags;
    private int versionCode;
    private String versionName;
    private ArrayList childNames;
    private long startTime;
    /**
     * Shared by all sessions: a session older than this many milliseconds expires.
     */
    private static long timeoutMillis = 3600000; // 1 hour timeout

    public ProcessSession() {
        label = null;
        processName = null;
        versionCode = 0;
        versionName = null;
        childNames = null;
        startTime = -1;
        childNames = new ArrayList();
    }

    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }

    public void setProcessName(String processName) {
        this.processName = processName;
        // Only the first name sets the start time, so renaming does not extend the session.
        if (this.startTime == -1) {
            this.startTime = System.currentTimeMillis();
        }
    }

    // Returns the fields to store for this session, or null without a process name.
    public String[] toFields() {
        String[] fields = null;
        if (processName == null) {
            return fields;
        // if we have childnames, we can save the child names as
        // comma delimited.
        } else if (!childNames.isEmpty()) {
            // Each child name is followed by a comma, so "a" and "b" give "a,b,"; with children,
            // the process name is not stored.
            Iterator i = childNames.iterator();
            String childNamesStr = "";
            while (i.hasNext()) {
                String childName = (String)i.next();
                childNamesStr += childName + ",";
            }
            fields = new String[] { childNamesStr, label,"" + versionCode, versionName, "" + flags};
        } else {
            fields = new String[] { processName, label,"" + versionCode, versionName, "" + flags};
        }
        return fields;
    }

    public String getProcessName() { return processName; }

    public void addFlags(int flags) { this.flags |= flags; }

    public void setLabel(String label) { this.label = label; }

    /**
     * Clears the name once the session is older than the timeout; a session with no start time
     * never expires.
     */
    public void expireIfStale() {
        if (startTime != -1 && startTime + timeoutMillis < System.currentTimeMillis()) {
            startTime = -1;
            processName = null;
        }
    }

    public void setVersionName(String versionName) { this.versionName = versionName; }

    /**
     * Label, version code, version name and flags are kept; only the name and start time are cleared.
     */
    public void reset() {
        startTime = -1;
        processName = null;
    }

}

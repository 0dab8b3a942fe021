package com.brisatix.estar.power;

/**
 * A running process: its uid, pid and process name (a package name, perhaps with a ":remote" suffix).
 */
public class RunningProcess {
    public final int uid;
    public final int pid;
    public final String packageName;

    /**
     * All fields are final, so an instance never changes after construction.
     */
    public RunningProcess(int uid, int pid, String packageName) {
        this.uid = uid;
        this.pid = pid;
        this.packageName = packageName;
    }
}

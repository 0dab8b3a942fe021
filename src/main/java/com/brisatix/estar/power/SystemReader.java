/*
 * Collects device and per-app readings for power accounting through static methods: process and
 * thread CPU time from /proc, per-uid TCP bytes, per-core CPU time and frequency residency, GPU
 * busy time and clock, screen, network and Bluetooth settings, and which apps are running and
 * which one is in the foreground. Process listings ask ActivityManager first. When it returns one
 * process or fewer, they fall back to parsing ps output or scanning /proc. Static caches hold uid
 * by package, package details per uid, the core count and this app's uid. readSystemProcessIds and
 * checkUidStatSupport set SystemState fields that getRunningProcessLists and readNetworkBytes
 * read, so they belong before those calls.
 */
package com.brisatix.estar.power;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.brisatix.estar.utility.Hasher;
import com.brisatix.estar.utility.Logger;
import com.brisatix.estar.utility.SystemState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SystemReader {
    /**
     * Core count cache: -1 means nothing has been read yet, and getCoreCount rereads whenever the
     * cached value is not positive or older than cacheTimeoutMs.
     */
    private static int cachedCoreCount = -1;
    private static long coreCountTime = -1L;
    /**
     * 3600000 ms is one hour, so a core count read once is reused for an hour before /proc/cpuinfo
     * is parsed again.
     */
    private static int cacheTimeoutMs = 3600000;
    private static boolean initialized = false;
    private static long lastUpdateTime = -1L;
    /**
     * Maps uid to its ProcessSession. getCachedPackages fills entries lazily, and
     * clearPackageCache drops one so the next lookup rebuilds it.
     */
    private static SparseArray packageCache = new SparseArray();
    /**
     * Stays -1 until getAppUid succeeds; a failed lookup leaves it at -1, so the next call tries
     * again.
     */
    private static int appUid = -1;
    /**
     * Maps package name to uid. It is filled with every installed application on the first miss
     * and emptied by clearUidCache.
     */
    private static HashMap uidByPackage = new HashMap();
    /**
     * Process names that getForegroundUid never reports as foreground; each of its three candidate
     * sources checks them.
     */
    static String[] systemPackages = {"com.sec.android.app.SamsungContentsAgent", "com.samsung.android.providers.context", "com.android.systemui"};

    /**
     * Answers from uidByPackage when it can. On a miss it loads every installed application into
     * the map with one PackageManager call and looks again, returning -1 if the package is still
     * unknown. An unknown name therefore repeats the full scan on every call, while a known one
     * costs a single map lookup.
     */
    public static int getUidForPackage(String packageName, PackageManager packageManager) {
        if(uidByPackage == null) uidByPackage = new HashMap();

        if(uidByPackage.containsKey(packageName)) return ((Integer) uidByPackage.get(packageName)).intValue();

        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for(ApplicationInfo appInfo : applications) {
            // Existing entries are overwritten, so a package whose uid changed since the last scan
            // gets its new uid.
            uidByPackage.put(appInfo.packageName, appInfo.uid);
        }

        if(uidByPackage.containsKey(packageName)) return ((Integer) uidByPackage.get(packageName)).intValue();

        return -1;
    }

    public static String getDeviceName() {
        return android.os.Build.DEVICE;
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Returns the SHA-256 of ANDROID_ID, computed once and kept under "unique-id" in the given
     * preferences, so later calls and restarts return the same value. commit writes synchronously
     * before the value is returned.
     */
    public static String getUniqueId(SharedPreferences sp, Context context) {
        String uniqueId = null;
        if(sp.getString("unique-id", null) != null)
            uniqueId = sp.getString("unique-id", null);
        else {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                uniqueId = Hasher.sha256(deviceId);
            } catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            if(uniqueId != null) {
                sp.edit().putString("unique-id", uniqueId).commit();
            } else {
                // When hashing fails, "0" is returned but not stored, so the next call tries to
                // hash again.
                uniqueId = "0";
            }
        }
        return uniqueId;
    }

    /**
     * Reads a whole text file; here it serves small /proc entries such as cgroup, cmdline,
     * oom_score_adj and oom_score. readLine splits at \n, \r or \r\n, so every line ending comes
     * back as \n.
     */
    private static String readFile(String fileName) {
        String results = "";
        BufferedReader reader;
        String currentLine;

        try {
            File file = new File(fileName);
            if(file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                currentLine = reader.readLine();
                // Lines are joined with "\n" without a trailing newline. A missing or empty file, or
                // a read error before any text is gathered, gives "".
                results = currentLine == null ? "" : currentLine;
                currentLine = reader.readLine();
                while(currentLine != null) {
                    results += "\n" + currentLine;
                    currentLine = reader.readLine();
                }
                reader.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Parses the stored warning string into a map from package name to a map from tag to session
     * id. Entries are separated by ";" and each is written as package:tag=session,tag=session, so
     * "a.b:x=1,y=2;c.d:z=3" gives {a.b={x=1, y=2}, c.d={z=3}}. A null argument reads
     * "warning-info" from the preferences, and an empty string gives an empty map.
     */
    public static HashMap parseWarningInfo(String warning, SharedPreferences sp) {
        HashMap uidTagSessions = new HashMap();
        String[] warningParts;
        String packageName;
        String tagData;
        String[] tags;
        HashMap tagSessions;
        String tag;

        if(warning == null)
            warning = sp.getString("warning-info", "");

        if(!warning.isEmpty()) {
            warningParts = warning.split(";");
            for(String w : warningParts) {
                // Every entry needs a ':' and every tag an '='; without one, indexOf yields -1 and
                // substring throws StringIndexOutOfBoundsException. Only the first ':' and the
                // first '=' split, so a session id may itself contain either.
                packageName = w.substring(0, w.indexOf(":"));
                tagData = w.substring(w.indexOf(":") + 1);
                tags = tagData.split(",");
                // split drops trailing empty strings, so tags is empty only when the tag data is
                // commas alone. An entry such as "a.b:" still yields one empty tag.
                if(tags.length != 0) {
                    if(uidTagSessions.containsKey(packageName)) {
                        // A package that appears in several entries is merged into one tag map,
                        // and a repeated tag keeps the session id seen last.
                        tagSessions = (HashMap) uidTagSessions.get(packageName);
                    } else {
                        tagSessions = new HashMap();
                        uidTagSessions.put(packageName, tagSessions);
                    }

                    for(String t : tags) {
                        tag = t.substring(0, t.indexOf("="));
                        String sessionId = t.substring(t.indexOf("=") + 1);
                        tagSessions.put(tag, sessionId);
                    }
                }
            }
        }
        return uidTagSessions;
    }

    /**
     * Fills packageData for a uid from PackageManager. A uid owned by one package gets that
     * package's name, label, version and permission flags. A uid shared by several packages gets
     * the single name PackageManager reports for the uid, the packages joined by ":" as its label,
     * and version 0 / "0". When the uid has no packages, or its single package cannot be found,
     * packageData is left untouched.
     */
    private static void fillAppInfo(int uid, ProcessSession packageData, PackageManager packageManager) {
        String packageName;
        PackageInfo info;
        List permissions;
        String[] packages = packageManager.getPackagesForUid(uid);
        if(packages != null && packages.length == 1) {
            packageName = packages[0];
            info = null;
            try {
                // GET_PERMISSIONS makes requestedPermissions available for the flag checks below.
                info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if(info != null) {
                packageData.setProcessName(packageName);
                packageData.setLabel(packageManager.getApplicationLabel(info.applicationInfo).toString());
                packageData.setVersionCode(info.versionCode);
                packageData.setVersionName(info.versionName);

                permissions = info.requestedPermissions != null ? Arrays.asList(info.requestedPermissions) : null;
                if(permissions != null) {
                    // Each requested permission adds its own power of two: CAMERA 1, FLASHLIGHT 2,
                    // BLUETOOTH 4, MODIFY_AUDIO_SETTINGS 8, RECORD_AUDIO 16, ACCESS_FINE_LOCATION
                    // 32. An app requesting CAMERA and RECORD_AUDIO therefore gets addFlags(1) and
                    // then addFlags(16).
                    if(permissions.contains("android.permission.CAMERA"))
                        packageData.addFlags(1);
                    if(permissions.contains("android.permission.FLASHLIGHT"))
                        packageData.addFlags(2);
                    if(permissions.contains("android.permission.BLUETOOTH"))
                        packageData.addFlags(4);
                    if(permissions.contains("android.permission.MODIFY_AUDIO_SETTINGS"))
                        packageData.addFlags(8);
                    if(permissions.contains("android.permission.RECORD_AUDIO"))
                        packageData.addFlags(16);
                    if(permissions.contains("android.permission.ACCESS_FINE_LOCATION"))
                        packageData.addFlags(32);
                }
            }
        } else if (packages != null && packages.length > 1) {
            // getNameForUid gives one name for the whole uid. getCachedPackages compares against
            // that stored name to notice when the uid's owner has changed.
            String name = packageManager.getNameForUid(uid);
            packageData.setProcessName(name);
            String label = "";
            // Packages {a.b, c.d} give the label "a.b:c.d"; no separator follows the last one.
            for(int i = 0; i < packages.length; i += 1) {
                label += packages[i];
                if(i < packages.length - 1)
                    label += ":";
            }
            packageData.setLabel(label);
            packageData.setVersionCode(0);
            packageData.setVersionName("0");
        }
    }

    /**
     * Rewrites "warning-info" without the entries for packageName, keeping the others in order,
     * each followed by ";". For example, "a:x=1;b:y=2" with packageName "a" becomes "b:y=2;".
     * Returns whether any entry matched; if none did, nothing is written.
     */
    public static boolean removeWarning(Context context, String packageName, SharedPreferences sp) {
        String warning = sp.getString("warning-info", "");
        String[] warningParts;
        String packageData;
        String newWarning = "";

        boolean isRemoved = false;
        if(!warning.isEmpty()) {
            warningParts = warning.split(";");
            for(String w : warningParts) {
                packageData = w.substring(0, w.indexOf(":"));

                if(!packageData.equals(packageName))
                    newWarning = newWarning + w + ";";
                else
                    isRemoved = true;
            }

            if(isRemoved) {
                // The count drops by one per call that removes something, even when several
                // entries for the package were removed. An unset count starts from 1, so it
                // becomes 0.
                sp.edit().putString("warning-info", newWarning).putInt("remove-local-app-count", sp.getInt("remove-local-app-count", 1) - 1).commit();
            }
        }
        return isRemoved;
    }

    /**
     * Returns {stime, utime} of a process in clock ticks, taken from fields 15 and 14 of
     * /proc/<pid>/stat, which are tokens 14 and 13 after splitting on single spaces. Both stay -1
     * when the file is missing or empty, has fewer than 15 tokens, or a value does not parse.
     */
    public static long[] readProcessCpuTime(int processPid) {
        long[] result = new long[2];
        result[0] = -1L;
        result[1] = -1L;

        File procCpuStatFile = new File("/proc/" + processPid + "/stat");
        if(procCpuStatFile.exists()) {
            // Read straight from the file: a buffered stream asks /proc for the bytes available,
            // which not every kernel answers.
            try (FileInputStream procCpuStatFileBufferedReader = new FileInputStream(procCpuStatFile)) {
                byte[] procCpuStatBuffer = new byte[512];
                int readCount = procCpuStatFileBufferedReader.read(procCpuStatBuffer);
                if(readCount != -1) {
                    String procCpuStatString = new String(procCpuStatBuffer, 0, readCount);
                    // A read that fills all 512 bytes may have left more to read, so reading
                    // continues in 512-byte chunks until a shorter or empty read. Each extra chunk
                    // is logged as unusual.
                    while(readCount == 512) {
                        procCpuStatBuffer = new byte[512];
                        readCount = procCpuStatFileBufferedReader.read(procCpuStatBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        procCpuStatString = procCpuStatString + new String(procCpuStatBuffer, 0, readCount);
                        Logger.warn("SystemReader", "new line in /proc/" + processPid + "/stat");
                    }
                    String[] tokens = procCpuStatString.split(" ");
                    if(tokens.length < 15) {
                        Logger.warn("SystemReader", "tokens.length<15 in readCpuTime()");
                        procCpuStatFileBufferedReader.close();
                        return result;
                    }
                    result[0] = Long.parseLong(tokens[14]);
                    result[1] = Long.parseLong(tokens[13]);

                    procCpuStatFileBufferedReader.close();
                } else
                    procCpuStatFileBufferedReader.close();
            } catch(FileNotFoundException e) {

            } catch(IOException e) {

            } catch(NumberFormatException e) {

            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static long[] readProcessCpuTimes(ArrayList<Integer> processes) {
        long[] cpuTimes = null;

        if(processes.isEmpty()) {
            return cpuTimes;
        }

        cpuTimes = new long[processes.size()];

        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"ps"});
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // skip the header line
            stdIn.readLine();
            String readString;
            while((readString = stdIn.readLine()) != null) {
                String[] tokens = readString.split("[ \t]+");
                // Lines with fewer than five columns are skipped. A non-numeric PID or value ends
                // the whole scan through NumberFormatException.
                if(tokens.length >= 5) {
                    int processPid = Integer.parseInt(tokens[1]);
                    // contains and indexOf compare boxed Integers with equals. A PID listed twice
                    // in processes only ever fills its first index.
                    if(processes.contains(processPid)) {
                        long tc = Long.parseLong(tokens[4]);
                        cpuTimes[processes.indexOf(processPid)] = tc;
                    }
                }
            }
            return cpuTimes;
        } catch(IOException e) {
        } catch(NumberFormatException e) {

        } finally {
            // ends ps and closes its pipes
            if(p != null) p.destroy();
        }
        return cpuTimes;
    }

    /**
     * Returns the cached fields of the ProcessSession for a uid, creating the session on first
     * use. If the stored process name still equals getNameForUid, the owner is the same and the
     * cached fields come back without querying packages. A different name resets the entry and
     * refills it through fillAppInfo. If fillAppInfo sets nothing, the name stays null and the
     * next call tries again.
     */
    public static String[] getCachedPackages(int uid, PackageManager packageManager) {
        ProcessSession packageData = (ProcessSession) packageCache.get(uid);
        if(packageData == null) {
            packageData = new ProcessSession();
            packageCache.put(uid, packageData);
        }
        packageData.expireIfStale();

        String processName = packageData.getProcessName();
        if(processName != null) {
            String name = packageManager.getNameForUid(uid);
            if(processName.equals(name))
                return packageData.toFields();
            packageData.reset();
        }
        fillAppInfo(uid, packageData, packageManager);

        return packageData.toFields();
    }

    /**
     * Returns four parallel lists in which index i of each describes one process: uid, pid,
     * importance and priority. From ActivityManager, importance is real and priority is -9999.
     * From the ps fallback, importance is fixed at 500 and priority comes from the sixth column.
     * Either way, three fixed rows for system_server, rild and mediaserver are appended.
     */
    public static ArrayList[] getRunningProcessLists(ActivityManager activityManager) {
        ArrayList[] processesMetaData = new ArrayList[4];

        for(int i = 0; i < 4; i+=1)
            processesMetaData[i] = new ArrayList();

        List runningProcesses = activityManager.getRunningAppProcesses();
        // A list of one process or fewer, such as only this app's own, is taken as not showing
        // other apps.
        if(runningProcesses == null || runningProcesses.size() <= 1) {
            // fall back to parsing ps output for app users (u0_aNN)
            Process process = null;
            try {
                // ps -p adds scheduling columns, and grep keeps only lines whose user starts with
                // u0_.
                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps -p | grep ^u0_"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while((line = reader.readLine()) != null) {
                    if(line.startsWith("u0_")) {
                        String[] tokens = line.split("[ \t]+");
                        if(tokens.length >= 6) {
                            String user = tokens[0];
                            if(user.length() >= 5) {
                                // A user such as u0_a57 gives substring(4) = "57" and uid 10057,
                                // since app uids start at 10000. An I/O error or unparsable number
                                // stops the scan but keeps the rows already added.
                                int uid = Integer.parseInt(user.substring(4)) + 10000;
                                int pid = Integer.parseInt(tokens[1]);
                                int priority = Integer.parseInt(tokens[5]);
                                processesMetaData[0].add(uid);
                                processesMetaData[1].add(pid);
                                // ps gives no importance, so the fixed value 500 is recorded for
                                // every process found this way.
                                processesMetaData[2].add(500);
                                processesMetaData[3].add(priority);
                            }
                        }
                    }
                }
                reader.close();
            } catch(FileNotFoundException e) {

            } catch (IOException | NumberFormatException e) {

            } finally {
                if(process != null) process.destroy();
            }
        } else {
            for(int i = 0; i < runningProcesses.size(); i++) {
                // Only uids of 10000 and above are kept; system processes enter through the fixed
                // rows below.
                if(((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).uid >= 10000) {
                    processesMetaData[0].add(((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).uid);
                    processesMetaData[1].add(((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).pid);
                    processesMetaData[2].add(((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).importance);
                    processesMetaData[3].add(-9999);
                }
            }
        }
        // These rows are appended after either path, with uids 1000, 1001 and 1013 and the pids
        // that readSystemProcessIds stored in SystemState. Until readSystemProcessIds runs, these
        // pids hold whatever SystemState starts with.
        processesMetaData[0].add(1000);
        processesMetaData[1].add(SystemState.systemServerPid);
        processesMetaData[2].add(500);
        processesMetaData[3].add(-9999);
        processesMetaData[0].add(1001);
        processesMetaData[1].add(SystemState.rildPid);
        processesMetaData[2].add(500);
        processesMetaData[3].add(-9999);
        processesMetaData[0].add(1013);
        processesMetaData[1].add(SystemState.mediaServerPid);
        processesMetaData[2].add(500);
        processesMetaData[3].add(-9999);

        return processesMetaData;
    }

    /**
     * Finds the uid of the foreground app, or -1. Candidates come from the first of three sources
     * that yields any: ActivityManager app processes, then toolbox ps -P lines of app users marked
     * fg, then a scan of /proc cgroup files. Names in systemPackages are dropped in each source
     * before the oom_score loop at the end picks one candidate.
     */
    public static int getForegroundUid(ActivityManager activityManager) {
        int foregroundUid = -1;
        int previousScore = Integer.MAX_VALUE;
        List runningProcesses = activityManager.getRunningAppProcesses();
        ArrayList<int[]> uidArgsList;

        uidArgsList = new ArrayList();

        if(runningProcesses != null && runningProcesses.size() > 1)
            for(int i = 0; i < runningProcesses.size(); i++) {
                if(((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).uid >= 10000) {
                    String processName = ((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).processName;
                    ArrayList<String> blacklist = new ArrayList<String>(Arrays.asList(systemPackages));
                    if(blacklist.contains(processName)) continue;

                    uidArgsList.add(new int[]{((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).uid, ((ActivityManager.RunningAppProcessInfo) runningProcesses.get(i)).pid});
                }
            }
        if(uidArgsList.isEmpty()) {
            Process process = null;
            try {
                // grep keeps lines that start with an app user (u0_a...) and contain "fg" further
                // on. The tenth column is taken as the process name, and the first column becomes
                // the uid, so u0_a57 gives 10057. Any I/O or parse error abandons this fallback
                // but keeps the candidates already found.
                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "toolbox ps -P  | grep \"^u0_a.*fg\""});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while((line = reader.readLine()) != null) {
                    String[] tokens = line.split("[ \t]+");
                    if(tokens.length >= 10) {
                        String processName = tokens[9];
                        ArrayList<String> blacklist = new ArrayList<String>(Arrays.asList(systemPackages));
                        if(blacklist.contains(processName)) continue;

                        uidArgsList.add(new int[]{Integer.parseInt(tokens[0].substring(4)) + 10000, Integer.parseInt(tokens[1])});
                    }
                }
                reader.close();
            } catch (IOException | NumberFormatException e) {
            } finally {
                if(process != null) process.destroy();
            }
        }

        if(uidArgsList.isEmpty()) {
            // Every numeric directory name under /proc is a PID; other entries are skipped through
            // the NumberFormatException.
            File[] procFiles = new File("/proc").listFiles();

            for(File procFile : procFiles) {
                if(procFile.isDirectory()) {
                    int pid;
                    try {
                        pid = Integer.parseInt(procFile.getName());
                    } catch(NumberFormatException e) {
                        continue;
                    }
                    try {
                        String cgroupFileName = String.format("/proc/%d/cgroup", pid);
                        String cgroup = readFile(cgroupFileName);
                        String[] tokens = cgroup.split("\n");
                        // Only processes with exactly two cgroup lines are considered. The first
                        // line must not end in bg_non_interactive, and the second must end in the
                        // PID.
                        if(tokens.length == 2) {
                            String cpuCgroup = tokens[0];
                            String schedCgroup = tokens[1];
                            if(schedCgroup.endsWith(Integer.toString(pid)))
                                if(!cpuCgroup.endsWith("bg_non_interactive")) {
                                    String cmdlineFileName = String.format("/proc/%d/cmdline", pid);
                                    String cmdline = readFile(cmdlineFileName);
                                    // Only non-empty cmdlines count, which leaves out kernel
                                    // threads. The whole cmdline string is compared against the
                                    // blacklist.
                                    if(!cmdline.isEmpty()) {
                                        ArrayList<String> blacklist = new ArrayList<String>(Arrays.asList(systemPackages));
                                        if(blacklist.contains(cmdline)) continue;
                                        // With a second cgroup line of
                                        // "1:cpuacct:/uid_10057/pid_1234" for PID 1234,
                                        // split(":")[2] is "/uid_10057/pid_1234", split("/")[1] is
                                        // "uid_10057", and the uid is 10057.
                                        int uid = Integer.parseInt(schedCgroup.split(":")[2].split("/")[1].replace("uid_", ""));
                                        // This source skips uids 1000 through 1038, whereas the
                                        // first two sources drop everything below 10000.
                                        if(uid >= 1000 && uid <= 1038) continue;
                                        uidArgsList.add(new int[]{uid, pid});
                                    }

                                }
                        }
                    } catch(NumberFormatException e) {
                    }
                }
            }
        }

        // pick the candidate with the lowest oom_score, skipping those with a non-zero oom_score_adj
        for(int[] uidArgs : uidArgsList) {
            int uid = uidArgs[0];
            int pid = uidArgs[1];
            File oomScoreAdjFile = new File(String.format("/proc/%d/oom_score_adj", pid));
            // An unreadable oom_score_adj does not exclude a candidate, but a readable one that is
            // empty or non-zero does.
            if(oomScoreAdjFile.canRead()) {
                String oomScoreAdjFileName = oomScoreAdjFile.getAbsolutePath();
                String oomScoreAdjString = readFile(oomScoreAdjFileName).trim();
                if(oomScoreAdjString.isEmpty() || Integer.parseInt(oomScoreAdjString) != 0)
                    continue;
            }
            String oomScoreFileName = String.format("/proc/%d/oom_score", pid);
            String oomScoreString = readFile(oomScoreFileName).trim();
            if(!oomScoreString.isEmpty()) {
                int oomScore = Integer.parseInt(oomScoreString);
                Logger.debug("SystemReader", uid + "," + oomScore);
                // Ties keep the earlier candidate because the comparison is strict. Starting from
                // Integer.MAX_VALUE lets any lower score win the first time.
                if(oomScore < previousScore) {
                    foregroundUid = uid;
                    previousScore = oomScore;
                }
            }
        }

        // Stays -1 when no candidate survives or none has a readable oom_score.
        return foregroundUid;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Returns this app's versionCode as a string, or "11" if its own package cannot be found.
     */
    public static String getAppVersionCode(Context context) {
        int version = 11;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "" + version;
    }

    @SuppressWarnings("unchecked")
    public static HashMap readThreadCpuTimes(int processPid) {
        HashMap cpuTimes = new HashMap();

        String pidTaskDirPath = "/proc/" + processPid + "/task";
        File procCpuStatFile = new File(pidTaskDirPath);
        if(procCpuStatFile.exists()) {
            try {
                Process p = Runtime.getRuntime().exec(new String[]{"sh", "-c", "cat " + pidTaskDirPath + "/*/stat"});
                BufferedReader stdIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String readString;
                while((readString = stdIn.readLine()) != null) {
                    String threadName;
                    long[] result = new long[4];
                    int index = readString.indexOf("(");
                    int lastIndex = readString.lastIndexOf(")");
                    // Requires a tid before " (", a ")" after the "(", and room for ") " before
                    // the fields. For example, "1234 (worker) S 1200 ..." gives the key
                    // "1234-worker".
                    if(index < 1 || index + 1 > lastIndex
                            || lastIndex + 2 > readString.length()) {
                        continue;
                    }

                    threadName = readString.substring(0, index - 1) +
                            "-" + readString.substring(index + 1, lastIndex);
                    // tokens[0] is stat field 3 (state), so field n sits at tokens[n-3]: utime at
                    // 11, stime at 12, and the last CPU used, field 39, at 36.
                    String[] tokens = readString.substring(lastIndex + 2).split(" ");

                    if(tokens.length < 13) {
                        Logger.warn("SystemReader", "tokens.length<13 in readCpuTimeThread()");
                        continue;
                    }

                    result[0] = -1L;
                    result[1] = -1L;
                    result[2] = -1L;
                    result[3] = -1L;
                    try {
                        result[0] = Long.parseLong(tokens[12]);
                        result[1] = Long.parseLong(tokens[11]);
                        // A one-character state is stored as its char code, so "S" becomes 83 and
                        // "R" becomes 82; anything longer stores -1.
                        if(tokens[0].length() == 1)
                            result[3] = (int) tokens[0].charAt(0);
                        else {
                            result[3] = -1L;
                        }
                        // Lines with fewer than 37 fields after the name leave the CPU at -1.
                        if(tokens.length >= 37)
                            result[2] = Long.parseLong(tokens[36]);
                        else
                            result[2] = -1L;
                    } catch(NumberFormatException e) {
                        continue;
                    }
                    // Keys include the tid, so threads that share a name stay separate.
                    cpuTimes.put(threadName, result);
                }

                stdIn.close();
            } catch(FileNotFoundException e) {

            } catch(IOException e) {

            }
        }
        return cpuTimes;
    }

    /**
     * Resolves this app's uid once and caches it in appUid.
     */
    public static int getAppUid(Context context) {
        if(appUid != -1) return appUid;

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            appUid = info.uid;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appUid;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @SuppressWarnings("unchecked")
    public static List getRunningProcesses(ActivityManager activityManager) {
        List<RunningProcess> processList = new ArrayList<RunningProcess>();

        List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager.getRunningAppProcesses();

        if(procInfo == null || procInfo.size() <= 1) {
            // fall back to parsing ps output for app users (u0_aNN)
            Process process = null;
            try {
                process =
                        Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps | grep ^u0_"});

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while((line = reader.readLine()) != null) {
                    if(line.startsWith("u0_")) {
                        String[] tokens = line.split("[ \t]+");
                        if(tokens.length >= 9) {
                            String user = tokens[0];
                            if(user.length() >= 5) {
                                int uid = Integer.parseInt(user.substring(4)) + 10000;
                                int pid = Integer.parseInt(tokens[1]);
                                String name = tokens[8];
                                processList.add(new RunningProcess(uid, pid, name));
                            }
                        }
                    }
                }
                reader.close();
            } catch(FileNotFoundException e) {

            } catch (IOException | NumberFormatException e) {

            } finally {
                if(process != null) process.destroy();
            }
        } else {
            for(int i = 0; i < procInfo.size(); i++)
                if(((ActivityManager.RunningAppProcessInfo) procInfo.get(i)).uid >= 10000) {
                    int uid = ((ActivityManager.RunningAppProcessInfo) procInfo.get(i)).uid;
                    processList.add(new RunningProcess(uid, ((ActivityManager.RunningAppProcessInfo) procInfo.get(i)).pid, ((ActivityManager.RunningAppProcessInfo) procInfo.get(i)).processName));
                }
        }
        return processList;
    }

    /**
     * Returns {bytes sent, bytes received} for a uid. When SystemState.uidStatSupported is set
     * (see checkUidStatSupport), TCP counts come from /proc/uid_stat/<uid>/tcp_snd and tcp_rcv;
     * otherwise TrafficStats supplies them.
     */
    public static long[] readNetworkBytes(int uid) {
        long[] result = new long[2];
        result[0] = -1L;
        result[1] = -1L;

        if(SystemState.uidStatSupported) {
            File netFileSend = new File("/proc/uid_stat/" + uid + "/tcp_snd");
            File netFileRecv = new File("/proc/uid_stat/" + uid + "/tcp_rcv");
            try {
                if(netFileSend.exists() && netFileRecv.exists()) {
                    BufferedInputStream bufferedReaderSend = new BufferedInputStream(new FileInputStream(netFileSend));
                    BufferedInputStream bufferedReaderRecv;
                    byte[] netStatBuffer = new byte[32];
                    int readCount = bufferedReaderSend.read(netStatBuffer);
                    // An empty tcp_snd leaves both values at -1. An empty tcp_rcv keeps the sent
                    // count and leaves received at -1.
                    if(readCount == -1) {
                        bufferedReaderSend.close();
                        return result;
                    }
                    String readString = new String(netStatBuffer, 0, readCount);
                    while(readCount == 32) {
                        netStatBuffer = new byte[32];
                        readCount = bufferedReaderSend.read(netStatBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        readString = readString + new String(netStatBuffer, 0, readCount);
                        Logger.warn("SystemReader", "new line in /proc/uid_stat/" + uid + "/tcp_snd");
                    }
                    // trim drops the trailing newline before parsing. A value that does not parse
                    // leaves this entry and any later one at -1 through NumberFormatException.
                    result[0] = Long.parseLong(readString.trim());

                    bufferedReaderRecv = new BufferedInputStream(new FileInputStream(netFileRecv));
                    netStatBuffer = new byte[32];
                    readCount = bufferedReaderRecv.read(netStatBuffer);
                    if(readCount == -1) {
                        bufferedReaderSend.close();
                        bufferedReaderRecv.close();
                        return result;
                    }
                    readString = new String(netStatBuffer, 0, readCount);
                    while(readCount == 32) {
                        netStatBuffer = new byte[32];
                        readCount = bufferedReaderRecv.read(netStatBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        readString = readString + new String(netStatBuffer, 0, readCount);
                        Logger.warn("SystemReader", "new line in /proc/uid_stat/" + uid + "/tcp_rcv");
                    }
                    result[1] = Long.parseLong(readString.trim());
                    bufferedReaderSend.close();
                    bufferedReaderRecv.close();
                }
            } catch(FileNotFoundException e) {
                Logger.warn("SystemReader", "FileNotFoundException in readNetworkBytes()");
            } catch(IOException e) {
                Logger.warn("SystemReader", "IOException in readNetworkBytes()");
            } catch(NumberFormatException e) {
            }
        } else {
            // TrafficStats gives -1 when it has no counts for the uid. If either direction reports
            // -1, both are returned as -1.
            result[0] = TrafficStats.getUidTxBytes(uid);
            if(result[0] == -1L) {
                result[0] = -1L;
                result[1] = -1L;
                return result;
            }
            result[1] = TrafficStats.getUidRxBytes(uid);
            if(result[1] == -1L) {
                result[0] = -1L;
                result[1] = -1L;
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the cached core count, rereading /proc/cpuinfo when nothing positive is cached or
     * the value is older than cacheTimeoutMs. readCoreCount never returns less than 1, so after
     * the first read only the timeout triggers a reread.
     */
    public static int getCoreCount() {
        if(cachedCoreCount <= 0 || System.currentTimeMillis() - coreCountTime > cacheTimeoutMs) {
            cachedCoreCount = readCoreCount();
            coreCountTime = System.currentTimeMillis();
        }
        return cachedCoreCount;
    }

    /**
     * Removing the entry makes the next getCachedPackages call for this uid query PackageManager
     * again.
     */
    public static void clearPackageCache(int uid) {
        if(packageCache != null)
            if(packageCache.get(uid) != null)
                packageCache.remove(uid);
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager also gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null) return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if((activeNetwork != null) && activeNetwork.isConnected()) return true;
        return false;
    }

    /**
     * Returns -1 in automatic brightness mode and the manual brightness setting otherwise. If the
     * mode setting is missing, the brightness is not read and 100 is returned. The same 100 comes
     * back if only the brightness setting is missing.
     */
    public static int getScreenBrightness(Context context) {
        int autoBrightness;
        int brightness = 100;
        try {
            autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (autoBrightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                return -1;
            brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Screen-off timeout in milliseconds, 60000 when the setting is absent, narrowed from long to
     * int.
     */
    public static int getScreenTimeout(Context context) {
        int screenTimeout = (int) Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000L);
        return screenTimeout; //milliseconds
    }

    /**
     * Sets the flag readNetworkBytes uses to choose /proc/uid_stat over TrafficStats, so this
     * belongs before the first network read.
     */
    public static void checkUidStatSupport() {
        File uidStatDirectory = new File("/proc/uid_stat/");
        SystemState.uidStatSupported = uidStatDirectory.exists();
    }

    /**
     * Builds one map of per-core CPU figures from two sources. From /proc/stat, each "cpuN" line
     * adds "N-u", "N-n" and "N-s", the user, nice and system jiffies, so "cpu1 500 20 300 ..."
     * gives 1-u=500, 1-n=20 and 1-s=300. From each core's cpufreq time_in_state file, a line
     * "<freq> <time>" adds "i-<freq>", so "300000 1520" on core 0 gives 0-300000=1520. An error in
     * one part keeps the entries gathered so far.
     */
    public static HashMap readCpuStats() {
        HashMap cpuMetrics = new HashMap();

        File procStatFile = new File("/proc/stat");
        if(procStatFile.exists()) {
            try {
                FileInputStream procStatBufferedReader = new FileInputStream(procStatFile);

                byte[] sysCpuFreqBuffer = new byte[1024];
                int readCount = procStatBufferedReader.read(sysCpuFreqBuffer);
                if(readCount == -1) {
                    procStatBufferedReader.close();
                    return cpuMetrics;
                }
                String readString = new String(sysCpuFreqBuffer, 0, readCount);
                // The per-core lines come before the "intr" line, so reading stops once "intr" has
                // been seen instead of loading the whole file.
                if(!readString.contains("intr")) {
                    while(readCount == 1024) {
                        sysCpuFreqBuffer = new byte[1024];
                        readCount = procStatBufferedReader.read(sysCpuFreqBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        readString = readString + new String(sysCpuFreqBuffer, 0, readCount);
                        if(readString.contains("intr")) {
                            break;
                        }
                        Logger.warn("SystemReader", "new line in /proc/stat");
                    }
                }
                String[] lines = readString.split("\n");
                for(String line : lines) {
                    // Per-core lines are single-spaced, so token positions hold. The aggregate
                    // "cpu" line, padded with two spaces, is skipped, and the first line not
                    // containing "cpu" ends the loop.
                    String[] tokens = line.split(" ");
                    if(tokens[0].contains("cpu") && !tokens[0].equals("cpu")) {
                        // "cpu12" gives substring(3) = "12". A parse error here abandons the rest
                        // of /proc/stat, but the frequency part still runs.
                        int cpuNum = Integer.parseInt(tokens[0].substring(3));
                        cpuMetrics.put(cpuNum + "-u", Long.parseLong(tokens[1]));
                        cpuMetrics.put(cpuNum + "-n", Long.parseLong(tokens[2]));
                        cpuMetrics.put(cpuNum + "-s", Long.parseLong(tokens[3]));
                    } else if (tokens[0].contains("cpu")) {
                        continue;
                    } else
                        break;
                }
                procStatBufferedReader.close();
            } catch(FileNotFoundException e) {
                Logger.warn("SystemReader", "FileNotFoundException in readCpuFreq() read busy time");
            } catch(IOException e) {
                Logger.warn("SystemReader", "IOException in readCpuFreq() read busy time");
            } catch(NumberFormatException e) {

            }
        }

        // Only cores 0 to getCoreCount()-1 are tried, and a core without a time_in_state file is
        // skipped.
        for (int i = 0; i < getCoreCount(); i++) {
            File cpuFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/stats/time_in_state");
            if (!cpuFile.exists())
                continue;

            try {
                FileInputStream cpuFileBufferedReader = new FileInputStream(cpuFile);

                byte[] sysCpuFreqBuffer = new byte[256];
                int readCount = cpuFileBufferedReader.read(sysCpuFreqBuffer);
                if(readCount == -1) {
                    cpuFileBufferedReader.close();
                    // An empty time_in_state ends the loop for all later cores, unlike a missing
                    // file, which only skips this core.
                    break;
                }
                String readString = new String(sysCpuFreqBuffer, 0, readCount);
                while(readCount == 256) {
                    sysCpuFreqBuffer = new byte[256];
                    readCount = cpuFileBufferedReader.read(sysCpuFreqBuffer);
                    if(readCount == -1) {
                        break;
                    }
                    readString = readString + new String(sysCpuFreqBuffer, 0, readCount);
                    Logger.warn("SystemReader", "new line in /sys/devices/system/cpu/cpu" + i + "/cpufreq/stats/time_in_state");
                }
                String[] lines = readString.split("\n");
                for(String line : lines) {
                    String[] tokens = line.split(" ");
                    // Lines with fewer than two fields are skipped. A non-numeric value abandons
                    // the rest of this core's file but keeps the entries already put.
                    if(tokens.length >= 2)
                        cpuMetrics.put(i + "-" + tokens[0], Long.parseLong(tokens[1]));
                }

                cpuFileBufferedReader.close();
            } catch (FileNotFoundException e) {
                Logger.warn("SystemReader", "FileNotFoundException in readCpuFreq() read freq-time");
            } catch (IOException e) {
                Logger.warn("SystemReader", "IOException in readCpuFreq() read freq-time");
            } catch (NumberFormatException e) {

            }
        }
        return cpuMetrics;
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return false;

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Counts cores as the highest "processor" index in /proc/cpuinfo plus one, so entries 0 to 3
     * give 4. When the file is unreadable or has no such line, it returns 1. The match is
     * case-sensitive, so a capitalised "Processor" description line is not taken for an index.
     */
    public static int readCoreCount() {
        int coreCount = 0;
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String str;
            while ((str = br.readLine()) != null) {
                String[] tokens = str.split("[:\t ]+");
                if (tokens.length > 1 && tokens[0].contains("processor")) {
                    int currentCpu = Integer.parseInt(tokens[1]);
                    if (currentCpu > coreCount)
                        coreCount = currentCpu;
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            Logger.warn("SystemReader", "FileNotFoundException in readCoreNum()");
        } catch (IOException e) {
            Logger.warn("SystemReader", "IOException in readCoreNum()");
        }
        return coreCount+1;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList getRunningPackageNames(Context context) {
        ArrayList packages = new ArrayList();
        ArrayList userIds = new ArrayList();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = context.getPackageManager();

        List processes = getRunningProcesses(activityManager);
        if(processes == null) return packages;

        for (int i = 0; i < processes.size(); i++) {
            int uid = ((RunningProcess)processes.get(i)).uid;
            if(((RunningProcess)processes.get(i)).uid >= 10000 && !userIds.contains(uid)) {
                userIds.add(uid);
                String packageNames[] = getCachedPackages(uid, packageManager);
                if (packageNames != null && packageNames.length == 5) {
                    packages.add(packageNames[0]);
                }
            }
        }
        return packages;
    }

    /**
     * Returns the uids that have a directory under /proc/uid_stat, or an empty list when that
     * directory is missing or cannot be listed. A directory name that is not a number throws
     * NumberFormatException.
     */
    public static ArrayList getUidStatUids() {
        ArrayList uids;
        File uidStatFile = new File("/proc/uid_stat/");
        if(!uidStatFile.exists()) {
            uids = new ArrayList();
        } else {
            String dirNames[] = new File("/proc/uid_stat/").list();
            uids = new ArrayList();
            if(dirNames == null) return uids;
            for (int i = 0; i < dirNames.length; i++) {
                int uid = Integer.parseInt(dirNames[i]);
                uids.add(uid);
            }
        }
        return uids;
    }

    /**
     * After clearing, the next getUidForPackage miss reloads all installed applications.
     */
    public static void clearUidCache() {
        if(uidByPackage != null)
            uidByPackage.clear();
    }

    /**
     * Reads the kgsl gpubusy counters and returns {busy, idle}, each divided by 1000, where idle
     * is total minus busy. The last two numbers on the line are used, so "4500 10000" gives busy 4
     * and idle 5 after integer division. Returns null when the file is missing, holds fewer than
     * two numbers, total is 0, or a number does not parse.
     */
    public static long[] readGpuBusy() {
        long[] result = null;
        File gpuBusyFile = new File("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpubusy");
        if(gpuBusyFile.exists()) {
            try {
                BufferedInputStream gpuBusyBufferedReader = new BufferedInputStream(new FileInputStream(gpuBusyFile));

                byte[] GpuBusyBuffer = new byte[32];
                int readCount = gpuBusyBufferedReader.read(GpuBusyBuffer);
                if(readCount != -1) {
                    String readString = new String(GpuBusyBuffer, 0, readCount);
                    while(readCount == 32) {
                        GpuBusyBuffer = new byte[32];
                        readCount = gpuBusyBufferedReader.read(GpuBusyBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        readString = readString + new String(GpuBusyBuffer, 0, readCount);
                        Logger.warn("SystemReader", "new line in /sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpubusy");
                    }
                    gpuBusyBufferedReader.close();
                    String[] tokens = readString.trim().split("[ ]+");

                    if(tokens.length >= 2) {
                        // the last two tokens are the busy and total counters
                        int index = 0;
                        if(tokens.length > 2) {
                            index = tokens.length - 2;
                        }
                        long busy = Long.parseLong(tokens[index+0]);
                        long total = Long.parseLong(tokens[index+1]);

                        if(total == 0L) return result;

                        long idle = total - busy;
                        busy /= 1000L;
                        idle /= 1000L;
                        return new long[]{busy, idle};
                    }
                } else {
                    gpuBusyBufferedReader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Reads the kgsl GPU clock and converts it to MHz by dividing by 1000000, so 450000000 gives
     * 450. Returns 0 when the file is missing, empty or not a number.
     */
    public static int readGpuClock() {
        int gpuClkMhz = 0;
        File gpuClkFile = new File("/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk");

        if(gpuClkFile.exists()) {
            try {
                BufferedInputStream gpuClkBufferedReader = new BufferedInputStream(new FileInputStream(gpuClkFile));

                byte[] GpuClkBuffer = new byte[32];
                int readCount = gpuClkBufferedReader.read(GpuClkBuffer);
                if(readCount != -1) {
                    String readString = new String(GpuClkBuffer, 0, readCount);
                    while(readCount == 32) {
                        GpuClkBuffer = new byte[32];
                        readCount = gpuClkBufferedReader.read(GpuClkBuffer);
                        if(readCount == -1) {
                            break;
                        }
                        readString = readString + new String(GpuClkBuffer, 0, readCount);
                        Logger.warn("SystemReader", "new line in /sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk");
                    }
                    gpuClkBufferedReader.close();

                    gpuClkMhz = (int)(Long.parseLong(readString.trim())/1000000L);
                } else {
                    gpuClkBufferedReader.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {

            }
        }
        return gpuClkMhz;
    }

    /**
     * Runs ps and matches the ninth column exactly against system_server, /system/bin/mediaserver
     * and /system/bin/rild, storing each one's second-column PID in SystemState. A process that is
     * not listed leaves its field unchanged. getRunningProcessLists reads these fields, so this
     * needs to run before it.
     */
    public static void readSystemProcessIds() {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ps");
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String readString;
            while ((readString = stdIn.readLine()) != null) {
                String[] tokens = readString.split("[ \t]+");
                if(tokens.length >= 9) {
                    if(tokens[8].equals("system_server")) {
                        SystemState.systemServerPid = Integer.parseInt(tokens[1]);
                    } else if(tokens[8].equals("/system/bin/mediaserver")) {
                        SystemState.mediaServerPid = Integer.parseInt(tokens[1]);
                    } else if(tokens[8].equals("/system/bin/rild")) {
                        SystemState.rildPid = Integer.parseInt(tokens[1]);
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(p != null) p.destroy();
        }
    }
}

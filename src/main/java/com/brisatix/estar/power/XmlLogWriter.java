/*
 * Serializes collected power and usage data as XML fragments appended to a usage log file.
 * writeRunLog builds one 'run' element under runLock from six builder methods (apps, core
 * frequencies, context, heavy flows, wakelocks, wakeups), then transforms it and appends it under
 * fileLock. writeBasicInfo, writeStartupLog and writeComment each append one small fragment the
 * same way. Every fragment omits the XML declaration, so the file is a sequence of top-level
 * fragments rather than one document. buildAppsNode calls reset() on each tracker it visits, so
 * building a run consumes the per-app counters.
 */
package com.brisatix.estar.power;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.brisatix.estar.utility.Logger;

/**
 * Instances hold no per-run state of their own; all collected data arrives as arguments, and both
 * locks come from the constructor's caller.
 */
public class XmlLogWriter {

    private Context context;
    /**
     * Held around each open, transform and close of the usage file, so fragments appended by these
     * four write methods never interleave.
     */
    private Object fileLock;
    /**
     * Held only while writeRunLog builds its document, which covers reading and resetting the
     * trackers passed in.
     */
    private Object runLock;
    private SharedPreferences preferences;

    private static String TAG = "LogWriter";

    /**
     * The factories are made once and reused; each write asks them for a fresh builder and
     * transformer.
     */
    private DocumentBuilderFactory documentBuilderFactory;
    private TransformerFactory transformerFactory;

    public XmlLogWriter(Context context, SharedPreferences preferences, Object fileLock, Object runLock) {
        this.context = context;
        this.preferences = preferences;
        this.fileLock = fileLock;
        this.runLock = runLock;
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        this.transformerFactory = TransformerFactory.newInstance();
    }

    /**
     * Builds the 'usage' element with one 'app' child per non-null tracker that has CPU time or
     * network history. A null slot is passed over, and every non-null tracker gets reset() whether
     * it was written or skipped. For each app it writes identity, CPU totals, per-thread stats,
     * network, GPU, memory and energy samples, then foreground intervals whose CPU sums can raise
     * the app totals.
     */
    public Node buildAppsNode(Document doc, SparseArray usages, ArrayList tids, SparseArray appMemUtils, boolean hf) {
        Element appsElement = doc.createElement("usage");
        PackageManager pm = context.getPackageManager();

        for (int k = 0; k < usages.size(); k++) {
            ProcessEnergyTracker u = (ProcessEnergyTracker) usages.valueAt(k);
            if (u == null) {
                continue;
            }
            // stats[0] is system and stats[1] user CPU time, as the cpu-s and cpu-u attributes
            // below show.
            long[] stats = u.getTimeDeltas();
            ArrayList net = u.getHistory();
            // An app is written if either CPU value is positive or its history list is not empty;
            // e.g. stats {0, 0} with no history is reset and left out.
            if (!(stats[0] > 0 || stats[1] > 0 || !net.isEmpty())) {
                u.reset();
                continue;
            }
            // The cached record's first entry becomes the app name; only a record of exactly five
            // entries adds a 'pkg' child with package name, label, version code, version name and
            // pms, each omitted when null.
            String[] names = SystemReader.getCachedPackages(u.getUid(), pm);
            Element appElement = doc.createElement("app");
            appElement.setAttribute("uid",""+(u.getUid()));
            if (names != null) {
                if (names.length > 0) {
                    appElement.setAttribute("name", "" + names[0]);
                }
                if (names.length == 5) {
                    Element pkgElement = doc.createElement("pkg");
                    pkgElement.setAttribute("name", names[0]); // package name
                    if (names[1] != null) pkgElement.setAttribute("label", names[1]);
                    if (names[2] != null) pkgElement.setAttribute("vcode", names[2]);
                    if (names[3] != null) pkgElement.setAttribute("vname", names[3]);
                    if (names[4] != null) pkgElement.setAttribute("pms", names[4]); //pms
                    appElement.appendChild(pkgElement);
                }
            } else {
                // Without a cached record, three fixed uids get a process name and every other uid
                // is written as 'unknown'.
                switch (u.getUid()) {
                    case 1013:
                        appElement.setAttribute("name", "/system/bin/mediaserver");
                        break;
                    case 1000:
                        appElement.setAttribute("name", "system_server");
                        break;
                    case 1001:
                        appElement.setAttribute("name", "/system/bin/rild");
                        break;
                    default:
                        appElement.setAttribute("name", "unknown");
                }
            }

            // cpu stuff.
            appElement.setAttribute("cpu-u", "" + stats[1]);
            appElement.setAttribute("cpu-s", "" + stats[0]);
            appElement.setAttribute("importance", "" + u.getFlags());
            appElement.setAttribute("priority", "" + u.joinTids());

            appElement.setAttribute("tc","" + u.getStatCount());
            // tids and cpu
            Iterator i = u.getAppStats().entrySet().iterator();
            // Thread keys have the form 'tid-name' and are split at the first hyphen, so names may
            // contain hyphens: '1234-Binder-1' gives id 1234 and name Binder-1. A key with no
            // hyphen is skipped silently here, while the interval loop below logs a warning for
            // it.
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();
                String tid_name = (String)e.getKey();
                int hyphen = tid_name.indexOf("-");
                if (hyphen < 0) {
                    continue;
                }
                String tid = tid_name.substring(0, hyphen);
                String tname = tid_name.substring(hyphen + 1);
                // Slots are [0] system CPU, [1] user CPU, [2] priority, [3] state code point, [4]
                // epc, matching the attributes set below.
                Long[] tidstats = (Long[])e.getValue();
                if (tidstats[0] == 0 && tidstats[1] == 0) continue; // don't print
                Element tidElement = doc.createElement("t");
                tidElement.setAttribute("n",tname); // name of thread
                tidElement.setAttribute("i",tid); // id of thread
                tidElement.setAttribute("p", "" + tidstats[2]); // priority
                // The state is written as the character of its code point unless it is negative or
                // 83, in which cases the attribute is left out.
                if (tidstats[3] >= 0 && tidstats[3] != 83)
                    tidElement.setAttribute("s", String.valueOf(Character.toChars(tidstats[3].intValue()))); // status

                // Zero or negative CPU values and a non-positive epc add no attribute.
                if (tidstats[4] > 0)
                    tidElement.setAttribute("e", "1"); // epc
                if (tidstats[1] > 0)
                    tidElement.setAttribute("cpu-u", "" + tidstats[1]); // cpu-u
                if (tidstats[0] > 0)
                    tidElement.setAttribute("cpu-s", "" + tidstats[0]); // cpu-s

                appElement.appendChild(tidElement);
            }

            // Each history entry is [start, end, sent, received], written as one 'net' element per
            // entry in list order.
            for (int kk = 0; kk < net.size(); kk++) {
                Long[] sample = (Long[])net.get(kk);
                if (sample[2] == 0 && sample[3] == 0) {
                    // entries without traffic are still written
                }
                Element netElement = doc.createElement("net");
                netElement.setAttribute("st", "" + sample[0]);
                netElement.setAttribute("et", "" + sample[1]);
                netElement.setAttribute("snd", "" + sample[2]);
                netElement.setAttribute("rcv", "" + sample[3]);
                appElement.appendChild(netElement);
            }

            // gpu
            if (u.getGpuTimes().size() > 0) {

                // GPU times are keyed by frequency; the value array gives the 'v' time at [0] and
                // the idle time at [1].
                for (int kk = 0; kk < u.getGpuTimes().size(); kk++) {
                    Element gpuElement = doc.createElement("gpu");
                    gpuElement.setAttribute("f", "" + u.getGpuTimes().keyAt(kk));
                    gpuElement.setAttribute("v", "" + ((long[])u.getGpuTimes().valueAt(kk))[0]);
                    gpuElement.setAttribute("idle", "" + ((long[])u.getGpuTimes().valueAt(kk))[1]);
                    appElement.appendChild(gpuElement);
                }
            }
            // memory samples (pss) for this uid
            ArrayList memory = (ArrayList)appMemUtils.get(u.getUid());
            // Samples are looked up by uid in appMemUtils; each is [time, value], and a uid with
            // none writes no 'mem' child.
            if (memory != null && memory.size() > 0) {
                for (long[] pss : (ArrayList<long[]>)memory) {
                    Element memElement = doc.createElement("mem");
                    memElement.setAttribute("t","" + pss[0]);
                    memElement.setAttribute("v", "" + pss[1]);
                    appElement.appendChild(memElement);
                }
            }

            // Energy
                Element energyElement = doc.createElement("energy");
                // The energy element is appended even when empty; each component is added only
                // when positive and is formatted with two decimals in the default locale, e.g.
                // 1.236 becomes 1.24 under an English locale.
                if (u.getCpuEnergy() > 0) {
                    energyElement.setAttribute("cpu", "" + String.format("%.2f", u.getCpuEnergy()));
                }

                if (u.getNetworkEnergy() > 0) {
                    energyElement.setAttribute("net", "" + String.format("%.2f", u.getNetworkEnergy()));
                }

                if (u.getScreenEnergy() > 0) {
                    energyElement.setAttribute("scr", "" + String.format("%.2f", u.getScreenEnergy()));
                }

                if (u.getGpuEnergy() > 0) {
                    energyElement.setAttribute("gpu", "" + String.format("%.2f", u.getGpuEnergy()));
                }

                if (u.getTotalEnergy() > 0) {
                    energyElement.setAttribute("all", "" + String.format("%.2f", u.getTotalEnergy()));
                }

                appElement.appendChild(energyElement);
            // fgs
            ArrayList fgs = u.getIntervals();
            // usr and sys sum CPU time over completed intervals only, for the comparison with the
            // app totals after the loop.
            long sys = 0;
            long usr = 0;
            for (int k0 = 0; k0 < fgs.size(); k0++) {
                ProcessInterval itvl = (ProcessInterval)fgs.get(k0);
                // don't log the last one if not properly finished
                if (itvl.endTime < 0) continue;
                Element fgElement = doc.createElement("fg");
                fgElement.setAttribute("st", "" + itvl.startTime); // start time
                fgElement.setAttribute("et", "" + (itvl.endTime)); // end time
                fgElement.setAttribute("n", itvl.processName);
                fgElement.setAttribute("cpu-u", "" + itvl.userTotal); // cpu user
                fgElement.setAttribute("cpu-s", "" + itvl.sysTotal); // cpu sys
                // Interval thread totals share the 'tid-name' key format and five-slot layout of
                // the app stats above and become 'fgt' children of the interval.
                HashMap tidstats = itvl.appTotals;
                fgElement.setAttribute("tc", "" + itvl.statCount); // tid sum

                sys += itvl.sysTotal;
                usr += itvl.userTotal;
                Iterator j = tidstats.entrySet().iterator();
                while (j.hasNext()) {
                    Map.Entry e = (Map.Entry)j.next();
                    String tid_name = (String)e.getKey();
                    int hyphen = tid_name.indexOf("-");
                    if (hyphen < 0) {
                        Logger.warn(TAG, "tid_name should have - in between");
                        continue;
                    }
                    String tid = tid_name.substring(0, hyphen);
                    String tname = tid_name.substring(hyphen + 1);
                    Long[] tu = (Long[])e.getValue();
                    if (tu[0] == 0 && tu[1] == 0) continue; // don't print
                    Element tidElement = doc.createElement("fgt");
                    tidElement.setAttribute("n", tname); // name of thread
                    tidElement.setAttribute("i", tid); // id of thread
                    tidElement.setAttribute("p", "" + tu[2]); // priority
                    if (tu[3] >= 0 && tu[3] != 83)
                        tidElement.setAttribute("s", String.valueOf(Character.toChars(((Long)tu[3]).intValue()))); // status
                    if (tu[4] > 0)
                        tidElement.setAttribute("e", "1"); // epc
                    if (tu[1] > 0)
                        tidElement.setAttribute("cpu-u", "" + tu[1]); // cpu-u
                    if (tu[0] > 0)
                        tidElement.setAttribute("cpu-s", "" + tu[0]); // cpu-s
                    fgElement.appendChild(tidElement);
                }
                appElement.appendChild(fgElement);
            }

            // interval sums replace the totals when they are larger
            if (usr > stats[1]) {
                // For example, cpu-u 40 with interval sums of 55 is overwritten with 55, while
                // sums of 30 leave 40; cpu-s is handled the same way.
                appElement.setAttribute("cpu-u", "" + usr);
            }
            if (sys > stats[0]) {
                appElement.setAttribute("cpu-s", "" + sys);
            }

            appsElement.appendChild(appElement);
            // Reset comes last, after every read of this tracker's data for the element.
            u.reset();
        }
        return appsElement;
    }

    /**
     * Builds 'freq' with one 'core' per core that SystemReader reports, indexed from zero, and
     * fills them from the accumulated deltas. The deltas are read from a copy and not cleared, so
     * clearing is up to the caller.
     */
    public Node buildFrequencyNode(Document doc, CounterDeltas cpuTimes, long elapsed) {
        Element freqElem = doc.createElement("freq");
        int cores = SystemReader.getCoreCount();

        Element[] core_elements = new Element[cores];
        for (int n = 0; n < cores; n++) {
            core_elements[n] = doc.createElement("core");
            core_elements[n].setAttribute("id", "" + n);
            freqElem.appendChild(core_elements[n]);
        }

        // one attribute per core and frequency, keyed "core-frequency"
        for (Map.Entry<String, Long> e : ((HashMap<String,Long>)cpuTimes.getDeltas()).entrySet()) {
            // Keys read 'core-frequency': '2-1200000' with value 37 sets f1200000="37" on core 2.
            // Keys naming a core at or above the current count are dropped.
            String[] split = e.getKey().split("-");
            int core = Integer.parseInt(split[0]);
            if (core >= cores) continue;
                core_elements[core].setAttribute("f"+split[1], "" + e.getValue());

        }
        return freqElem;
    }

    /**
     * One 'wl' per non-empty sample list in the cache's snapshots, labeled with the uid and
     * package of its first sample; each sample becomes an 'ite' child in list order.
     */
    public Node buildWakelockNode(Document doc, AppUsageCache appUsageCache) {
        // Append lock time
        Element lwl = doc.createElement("wakelock");
        for (Map.Entry<String, ArrayList> entry : ((HashMap<String, ArrayList>) appUsageCache.getSnapshots()).entrySet()) {
            ArrayList<ProcessSample> lockProcesses = entry.getValue();
            if (lockProcesses.isEmpty()) { continue; }

            Element wlElement = doc.createElement("wl");
            wlElement.setAttribute("uid",""+(lockProcesses.get(0).pr.uid));
            wlElement.setAttribute("name",""+(lockProcesses.get(0).pr.pkg));
            for (ProcessSample p : lockProcesses) {
                Element item = doc.createElement("ite");
                item.setAttribute("st",""+p.wallTime);
                item.setAttribute("et",""+p.cpuTime);
                item.setAttribute("time",""+p.pr.loadTime);

                item.setAttribute("c",""+p.pr.prio);
                item.setAttribute("wc", "" + p.pr.level);
                item.setAttribute("ac", p.pr.active ? "1" : "0");

                wlElement.appendChild(item);
            }
            lwl.appendChild(wlElement);
        }
        return lwl;
    }

    /**
     * One 'wu' per event timestamp in the queue, in list order; an empty queue gives an empty
     * 'wakeup' element.
     */
    public Node buildWakeupNode(Document doc, PendingEventQueue pendingEventQueue) {
        Element wakeup = doc.createElement("wakeup");
        for (long t : (ArrayList<Long>) pendingEventQueue.getEvents()) {
            Element we = doc.createElement("wu");
            we.setAttribute("t", "" + t);
            wakeup.appendChild(we);
        }
        return wakeup;
    }

    /**
     * Each heavy-flow entry is [uid, start, end] and becomes one 'hfapp' child.
     */
    public Node buildHeavyFlowNode(Document doc, ArrayList heavyFlows) {
        Element heavyFlow = doc.createElement("hf");
        for (Long[] hfEvt : (ArrayList<Long[]>)heavyFlows) {
            Element tuple = doc.createElement("hfapp");
            tuple.setAttribute("uid", "" + hfEvt[0]);
            tuple.setAttribute("st", "" + hfEvt[1]);
            tuple.setAttribute("et", "" + hfEvt[2]);
            heavyFlow.appendChild(tuple);
        }
        return heavyFlow;
    }

    /**
     * contexts maps a category to a list of [time, value] pairs; every pair becomes a flat 'tuple'
     * that repeats its category, so categories follow HashMap iteration order, which is
     * unspecified.
     */
    public Node buildContextNode(Document doc, HashMap contexts) {
        Element con = doc.createElement("context");
        for (Map.Entry<String, ArrayList<String[]>> entry : ((HashMap<String, ArrayList<String[]>>)contexts).entrySet()) {
            for (String[] sa : entry.getValue()) {
                Element tuple = doc.createElement("tuple");
                tuple.setAttribute("c", entry.getKey());
                tuple.setAttribute("t", sa[0]);
                tuple.setAttribute("v", sa[1]);
                con.appendChild(tuple);
            }
        }

        return con;
    }

    /**
     * Appends one 'basic' element describing device, OS and app version, stamped with the current
     * local time including milliseconds and zone offset. Configuration, transform and I/O
     * exceptions are swallowed, so the caller gets no signal that the write failed.
     */
    public void writeBasicInfo(String mUsageFileName) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            String formattedDate = simpleDateFormat.format(new Date());

            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("basic");
            root.setAttribute("unique-id", SystemReader.getUniqueId(preferences, context));
            root.setAttribute("model", SystemReader.getDeviceName());
            root.setAttribute("device", SystemReader.getDeviceModel());
            root.setAttribute("cpu-core", "" + SystemReader.getCoreCount());
            root.setAttribute("operator", SystemReader.getNetworkOperator(context));
            root.setAttribute("os-version", SystemReader.getOsVersion());
            root.setAttribute("estar-version", SystemReader.getAppVersionCode(context));
            root.setAttribute("date", formattedDate);

            doc.appendChild(root);

            Transformer transformer = transformerFactory.newTransformer();
                 transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                 transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                 DOMSource source = new DOMSource(doc);
                 // The file is opened in append mode under fileLock; try-with-resources closes it
                 // even when transform throws.
                 synchronized(fileLock) {
                     try (java.io.OutputStream os = new FileOutputStream(mUsageFileName, true)) {

                     StreamResult result = new StreamResult(os);

                     transformer.transform(source, result);

                     os.flush();
                     os.close();
                     }
                 }

        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Builds one 'run' record with children in the order usage, freq, context, hf, wakelock,
     * wakeup, and appends it to the file. rebootRunningAppCache supplies the trackers, appRunCache
     * the memory samples and sessions the context pairs; rebootFlag becomes the run's hf
     * attribute. Exceptions are swallowed, and because buildAppsNode has already reset the
     * trackers, a failure while writing loses that run's per-app data.
     */
    public void writeRunLog(String mUsageFileName, long startTime, long endTime, boolean rebootFlag,
                            SparseArray rebootRunningAppCache, ArrayList rebootRunningApps,
                            CounterDeltas cpu, HashMap sessions,
                            ArrayList heavyflows,
                            AppUsageCache lp,
                            PendingEventQueue pendingEventQueue,
                            SparseArray appRunCache) {
        final File file = new File(mUsageFileName);
        long usageFileLen = file.length();
        // Runs stop being appended once the file exceeds 50,000,000 bytes; File.length() is 0 for
        // a missing file, so a new file passes. The other write methods have no such limit.
        if (usageFileLen > 50000000) { return; }

        try {
            Document doc;
            // the document is built under runLock, the file is written under fileLock
            synchronized(runLock) {
                // Only tree building happens under runLock; the transformer and file I/O come
                // after it is released, under fileLock.
                DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
                doc = docBuilder.newDocument();
                Element root = doc.createElement("run");
                root.setAttribute("hf", "" + rebootFlag); // heavy flow
                root.setAttribute("st", "" + startTime);
                root.setAttribute("et", "" + endTime);

                Node usage = buildAppsNode(doc, rebootRunningAppCache, rebootRunningApps, appRunCache, rebootFlag);
                root.appendChild(usage);

                // Elapsed time is endTime minus startTime, in the caller's timestamp unit.
                Node freq = buildFrequencyNode(doc, cpu, endTime - startTime);
                root.appendChild(freq);

                Node context = buildContextNode(doc, sessions);
                root.appendChild(context);

                Node heavyFlow = buildHeavyFlowNode(doc, heavyflows);
                root.appendChild(heavyFlow);

                Node wakelockElement = buildWakelockNode(doc, lp);
                root.appendChild(wakelockElement);

                Node wakeupElement = buildWakeupNode(doc, pendingEventQueue);
                root.appendChild(wakeupElement);

                doc.appendChild(root);
            }

            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            synchronized(fileLock) {
                try (java.io.OutputStream os = new FileOutputStream(mUsageFileName, true)) {
                StreamResult result = new StreamResult(os);
                transformer.transform(source, result);

                os.flush();
                os.close();
                }
            }
        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        } catch (java.io.FileNotFoundException e) {
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Appends a 'startup' element with the boot time and the given zone id in its 'date'
     * attribute. Indentation is off here, unlike the other writers, and the debug log is written
     * only after a successful transform.
     */
    public void writeStartupLog(String mUsageFileName, long bootTime, String timeZoneId) {
        try {
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("startup");
            root.setAttribute("time", "" + bootTime);
            root.setAttribute("date", timeZoneId);
            doc.appendChild(root);

            Transformer transformer = transformerFactory.newTransformer();
                 transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                 transformer.setOutputProperty(OutputKeys.INDENT, "no");

                 DOMSource source = new DOMSource(doc);
                 synchronized(fileLock) {
                     try (java.io.OutputStream os = new FileOutputStream(mUsageFileName, true)) {

                     StreamResult result = new StreamResult(os);

                     transformer.transform(source, result);

                     os.flush();
                     os.close();

                     Logger.debug(TAG, "writeStartupToFile file" + mUsageFileName);
                     }
                }

        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Appends a standalone XML comment node holding the given text as is, serialized under
     * fileLock like the other fragments.
     */
    public void writeComment(String mUsageFileName, String comment) {
        try {
           DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            doc.appendChild(doc.createComment(comment));

            Transformer transformer = transformerFactory.newTransformer();
                 transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                 transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                 DOMSource source = new DOMSource(doc);
                 synchronized(fileLock) {
                     try (java.io.OutputStream os = new FileOutputStream(mUsageFileName, true)) {

                     StreamResult result = new StreamResult(os);

                     transformer.transform(source, result);

                     os.flush();
                     os.close();
                     }
                 }

        } catch (ParserConfigurationException e) {
        } catch (TransformerException e) {
        } catch (java.io.IOException e) {
        }
    }
}

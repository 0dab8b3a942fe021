/*
 * Accumulates, per key, the positive growth of the counters from SystemReader.readCpuStats between
 * successive snapshots. recordSnapshot adds each positive difference against the previous reading
 * into the running totals, then keeps the new reading as the baseline, so the first call only sets
 * the baseline. getDeltas hands out a copy of the totals, and clearDeltas starts a new
 * accumulation.
 */
package com.brisatix.estar.power;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Computes deltas since last request. Use for cpu times.
 */
public class CounterDeltas {
    private HashMap lastSnapshot;
    private HashMap deltas;
    long lastTimestamp;

    public CounterDeltas() {
        lastSnapshot = new HashMap();
        deltas = new HashMap();
        lastTimestamp = -1;
    }

    public void recordSnapshot(long ts) {
        // A timestamp equal to the previous one returns without reading.
        if (ts == lastTimestamp) return;
        HashMap map = SystemReader.readCpuStats();
        if (hasBaseline()) {
            Iterator i = map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                if (lastSnapshot.containsKey(key)) {
                    if ((Long)entry.getValue() - (Long)lastSnapshot.get(key) > 0) {
                        deltas.put(key,
                            (deltas.containsKey(key)?(Long)deltas.get(key):0) +
                             (Long)entry.getValue() - (Long)lastSnapshot.get(key));
                    }
                }
            }
        }
        lastSnapshot = (HashMap)map.clone();
        lastTimestamp = ts;
    }

    public boolean hasBaseline() {
        return lastTimestamp != -1;
    }

    // returns a shallow copy
    public HashMap getDeltas() {
        return (HashMap)deltas.clone();
    }

    public void clearDeltas() {
        deltas.clear();
    }
}

/*
 * Tests the power model. Before each test, a raw resource is parsed by PowerModelReader into the
 * static PowerConstants. PowerCalculator's CPU, radio and whole-interval estimates are then
 * checked against energies worked out by hand from those constants. The last test runs real CPU
 * work under this JVM's own pid, so a foreground and a background tracker gather counters before
 * calculatePower splits screen energy between them.
 */
package com.brisatix.estar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.brisatix.estar.power.CounterDeltas;
import com.brisatix.estar.power.PowerCalculator;
import com.brisatix.estar.power.PowerConstants;
import com.brisatix.estar.power.PowerModelReader;
import com.brisatix.estar.power.ProcessEnergyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    @Before
    public void model() {
        // The constants are static and shared by every test here, so they are loaded from the raw
        // model resource before each test.
        PowerModelReader.loadPowerModel("/nonexistent", TestSupport.context().getResources().openRawResource(R.raw.m));
    }

    @Test
    public void thePowerModelFileParsesIntoTheConstants() {
        assertEquals(2, PowerConstants.cpuFrequencyCount);
        assertEquals("[300000, 1200000]", Arrays.toString(PowerConstants.cpuFrequencyKeys));
        // 300 is one cell of the per-frequency CPU power table.
        assertEquals(300, PowerConstants.cpuPowerMatrix[1][1][3], 0);
        assertEquals(20, PowerConstants.cpuIdlePower, 0);
        assertEquals(350, PowerConstants.screenMaxPower, 0);
        assertEquals(0.5, PowerConstants.cellularThroughputs[1], 0);
        assertEquals(1000, PowerConstants.lteTailTimeIdle, 0);
    }

    /**
     * One entry under key 0 maps the 1200000 frequency to {share, 0.0}, where share is the
     * fraction of the app's time spent busy, as the worked cases below use it.
     */
    private SparseArray busy(double share) {
        SparseArray levels = new SparseArray();
        levels.put(1200000, new Double[]{share, 0.0});
        SparseArray usage = new SparseArray();
        usage.put(0, levels);
        return usage;
    }

    @Test
    public void busyCpuIsChargedAtItsFrequencyAndTheRestOfAForegroundIntervalAtIdle() {
        // 2 s busy at the top frequency (200) in a 10 s interval, the rest idle (20)
        assertEquals(2 * 200 + 8 * 20, PowerCalculator.estimateSingleEnergy(1000, 1000, 0, 0, 10000, 0, busy(1.0)), 1e-6);
        // in the background only the app's own time counts
        assertEquals(2 * 200, PowerCalculator.estimateSingleEnergy(1000, 1000, 1, 0, 10000, 0, busy(1.0)), 1e-6);
        // half of the app's time busy, the other half idle
        assertEquals(200 + 20, PowerCalculator.estimateSingleEnergy(1000, 1000, 1, 0, 10000, 0, busy(0.5)), 1e-6);
    }

    @Test
    public void sentBytesCostSendPowerAndTransfersTakeMilliseconds() {
        // A cellular, non-WiFi UMTS link at -100 selects 0.5 Mbit/s, the cellularThroughputs[1]
        // value checked above.
        HashMap<String, String> context = new HashMap<>();
        context.put("cellular", "1");
        context.put("wifi", "0");
        context.put("cellularType", "UMTS");
        context.put("cellularSignal", "-100");
        ArrayList<Long[]> history = new ArrayList<>();
        // 62500 bytes sent take 1 s at 0.5 Mbit/s; the next transfer starts 4.5 s after that one ends
        history.add(new Long[]{0L, 1000L, 62500L, 0L, 62500L, 0L});
        history.add(new Long[]{5500L, 6500L, 62500L, 0L, 125000L, 0L});
        // Term by term: 600 for the first one-second send, 4.5 s of gap at 150 plus 600 for the
        // second send, then 5 s and 12 s at 150 after the last transfer.
        double expected = 600 + (4.5 * 150 + 600) + (150 * 5 + 150 * 12);
        assertEquals(expected, PowerCalculator.estimateRadioEnergy(context, history), 1e-6);
        // a first sample with negative counters is skipped, and the next one starts the timeline
        history.add(0, new Long[]{-1000L, 0L, -1L, -1L, -1L, -1L});
        assertEquals(expected, PowerCalculator.estimateRadioEnergy(context, history), 1e-6);
    }

    @Test
    public void screenEnergyIsChargedToTheForegroundAppOnly() throws Exception {
        // Uses this JVM's own pid so both trackers read real process counters, and the busy loop
        // below makes those counters non-zero.
        int pid = (int) ProcessHandle.current().pid();
        // The second constructor argument is the state: 0 here and 1 for the background tracker,
        // and getCurrentState reports 0 below.
        ProcessEnergyTracker foreground = new ProcessEnergyTracker(10040, 0, 0, "fg");
        ProcessEnergyTracker background = new ProcessEnergyTracker(10041, 1, 0, "bg");
        SparseArray<ProcessEnergyTracker> trackers = new SparseArray<>();
        trackers.put(10040, foreground);
        trackers.put(10041, background);
        CounterDeltas counters = new CounterDeltas();
        foreground.addPid(pid);
        background.addPid(pid);
        long start = System.currentTimeMillis();
        // In the first pass a snapshot is taken and then the loop spins for about a second. In the
        // second pass, end equals the current time, so the closing snapshot is taken with no spin.
        for (int i = 0; i < 2; i++) {
            foreground.updateAppStats(i);
            background.updateAppStats(i);
            counters.recordSnapshot(System.currentTimeMillis() + i);
            long end = System.currentTimeMillis() + 1000 * (1 - i);
            double spin = 0;
            while (System.currentTimeMillis() < end) {
                spin += Math.sqrt(spin + 1);
            }
        }
        HashMap<String, ArrayList<String[]>> contexts = new HashMap<>();
        // A single brightness record, 255 with 0 as its first field, so the screen draws power
        // over the whole interval.
        contexts.put("brightness", new ArrayList<>(Arrays.asList(new String[][]{{"0", "255"}})));
        PowerCalculator.calculatePower(start, System.currentTimeMillis(), true, trackers, new ArrayList(), counters, contexts, new ArrayList());

        assertTrue(foreground.getScreenEnergy() > 0);
        assertEquals(0, background.getScreenEnergy(), 0);
        // Both trackers watch the same busy process, so the background app still pays for CPU
        // while paying nothing for the screen.
        assertTrue(background.getCpuEnergy() > 0);
        assertEquals(0, foreground.getCurrentState());
        // The total must equal the sum of its four parts.
        assertEquals(foreground.getCpuEnergy() + foreground.getNetworkEnergy() + foreground.getScreenEnergy() + foreground.getGpuEnergy(),
                foreground.getTotalEnergy(), 1e-6);
    }
}

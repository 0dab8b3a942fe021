/*
 * Estimates each tracked process's energy for one interval from CPU counter deltas, process time
 * deltas, device state and per-process traffic and GPU records, using the coefficients in
 * PowerConstants. calculatePower drives the flow: groupUsageByUid turns raw counters into per-uid
 * maps of s, u, n and snapped frequency times, computeUsageShares turns those into per-uid
 * fractions of all uids' time at each frequency level, and withDefaults flattens the device state.
 * For each process it then sums CPU, radio, screen and GPU estimates and stores them on the
 * process's tracker. Besides PowerConstants, the methods share only the maps passed between them,
 * some of which are modified in place.
 */
package com.brisatix.estar.power;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PowerCalculator {

	private static String tag = "PowerCalculator";

	/**
	 * Charges CPU energy by walking both uids' frequency levels down from the highest index in
	 * step: each step consumes the smaller of the two remaining fractions (the [0] entries from
	 * computeUsageShares) and prices it by cpuPowerMatrix[i][j][3], so overlapping time gets the
	 * joint power of both levels. One uid's leftover fractions are then priced alone by cpuPowers,
	 * and time still uncovered in remainingTime is charged at cpuIdlePower.
	 */
	public static double estimatePairEnergy(long s, long u, int flags,
											long tStart, long tEnd, int uid1,
											int uid2,
											SparseArray usage) {

		double pairPower = 0;

		// Unconsumed part of each uid's fraction at its current level; zero or below makes the
		// loop fetch the next lower level.
		double cpuTime1 = 0, cpuTime2 = 0;

		// time not covered by any frequency share is charged at idle power
		long remainingTime;
		// A foreground process (flags 0) has idle power charged over the whole interval; other
		// flags limit idle charging to the process's own s + u.
		if (flags == 0) {
			remainingTime = tEnd - tStart;
		} else
			remainingTime = s + u;
		double param = 0;
		// Both indices start one past the top level and are decremented before each lookup, so the
		// first read uses index cpuFrequencyCount - 1.
		int i = PowerConstants.cpuFrequencyCount, j = PowerConstants.cpuFrequencyCount;
		while (true) {
			try {
				if (cpuTime1 <= 0) {
					i--;
					// A level missing from the uid's map reads as 0; a uid missing from usage
					// makes the outer get return null, and the NullPointerException ends the
					// estimate through the catch below.
					if (i >= 0)
						cpuTime1 = ((SparseArray) usage
								.get(uid1))
								.get(PowerConstants.cpuFrequencyKeys[i]) != null ? ((Double[]) ((SparseArray) usage
								.get(uid1)).get(
										PowerConstants.cpuFrequencyKeys[i]))[0]
								: 0;
					else
						break;
				}
				if (cpuTime2 <= 0) {
					j--;
					if (j >= 0)
						cpuTime2 = ((SparseArray) usage
								.get(uid2))
								.get(PowerConstants.cpuFrequencyKeys[j]) != null ? ((Double[]) ((SparseArray) usage
								.get(uid2)).get(
										PowerConstants.cpuFrequencyKeys[j]))[0]
								: 0;
					else
						break;
				}

				// Example: fractions 0.3 and 0.1 give param 0.1, leaving 0.2 for uid1 at level i
				// while uid2 moves one level down on the next pass.
				param = Math.min(cpuTime1, cpuTime2);
				// Zero means one side just read an empty level; continue fetches its next level
				// without charging anything.
				if (param <= 0)
					continue;

				cpuTime1 -= param;
				cpuTime2 -= param;

				// The fractions are shares of all uids' combined time, so multiplying by this
				// process's s + u turns one into time, scaled by 1000 like the idle term.
				pairPower += (double) (s + u) / 1000.0
						* param
						* PowerConstants.cpuPowerMatrix[i][j][3];

				// The compound assignment truncates the double product back to long.
				remainingTime -= param * (s + u);
			} catch (NullPointerException e) {
				// Returning here skips the solo passes below; idle is charged on whatever
				// remainingTime is left.
				return pairPower + (double) remainingTime / 1000.0
						* PowerConstants.cpuIdlePower;
			}
		}

		// i is still valid only when uid2 ran out of levels first; each pass prices uid1's current
		// fraction alone, then clears it so the next pass moves one level down.
		if (i >= 0) {
			while (true) {
				try {
					if (cpuTime1 <= 0) {
						i--;
						if (i >= 0)
							cpuTime1 = ((SparseArray) usage.get(uid1)).get(
									PowerConstants.cpuFrequencyKeys[i]) != null ? ((Double[]) ((SparseArray) usage
									.get(uid1)).get(
											PowerConstants.cpuFrequencyKeys[i]))[0]
									: 0;
						else
							break;
					}
					pairPower += (double) (s + u) / 1000.0 * cpuTime1
							* PowerConstants.cpuPowers[i];
					remainingTime -= cpuTime1 * (s + u);
					cpuTime1 = 0;
				} catch (NullPointerException e) {
					return pairPower + (double) remainingTime / 1000.0
							* PowerConstants.cpuIdlePower;
				}
			}
		}

		// Mirror case for uid2; here a NullPointerException just leaves the loop, so the idle term
		// below is added once.
		if (j >= 0) {
			while (true) {
				try {
					if (cpuTime2 <= 0) {
						j--;
						if (j >= 0) {
							cpuTime2 = ((SparseArray) usage.get(uid2)).get(
									PowerConstants.cpuFrequencyKeys[j]) != null ? ((Double[]) ((SparseArray) usage
									.get(uid2)).get(
											PowerConstants.cpuFrequencyKeys[j]))[0]
									: 0;
						} else
							break;
					}
					pairPower += (double) (s + u) / 1000.0 * cpuTime2
							* PowerConstants.cpuPowers[j];
					remainingTime -= cpuTime2 * (s + u);
					cpuTime2 = 0;
				} catch (NullPointerException e) {
					break;
				}
			}
		}

		pairPower += ((double) remainingTime / 1000.0)
				* PowerConstants.cpuIdlePower;
		return pairPower;
	}

	// return the energy of a single process in this time interval
	public static double estimateSingleEnergy(long s, long u, int flags,
											  long tstart, long tend, int uid, SparseArray usage) {

		double singlePower = 0;

		double cpuTime;
		long remainingTime;
		if (flags == 0) {
			remainingTime = tend - tstart;
		} else
			remainingTime = s + u;
		// Unlike the pair case, levels go from low to high and every present level's [0] fraction
		// is priced at cpuPowers[i]; a uid missing from usage throws on the first lookup, leaving
		// only the idle term.
		for (int i = 0; i < PowerConstants.cpuFrequencyCount; ++i)
			try {
				if (((SparseArray) usage.get(uid))
						.get(PowerConstants.cpuFrequencyKeys[i]) != null) {
					cpuTime = ((Double[]) ((SparseArray) usage.get(uid)).get(
							PowerConstants.cpuFrequencyKeys[i]))[0];
					singlePower += ((double) (s + u) / 1000.0 * cpuTime)
							* PowerConstants.cpuPowers[i];
					remainingTime -= cpuTime * (s + u);
				}
			} catch (NullPointerException e) {
				break;
			}
		// Idle is added only while part of the budget is still uncovered.
		if (remainingTime > 0) {
			singlePower += ((double) remainingTime / 1000.0)
					* PowerConstants.cpuIdlePower;
		}

		return singlePower;
	}

	/**
	 * Chooses the uids for the CPU model from the counter data, not from the process being
	 * charged: one uid goes to estimateSingleEnergy, two to estimatePairEnergy, and any other
	 * count to estimatePairEnergy with the two largest s + u in appUsage. The choice is therefore
	 * the same for every process in a calculatePower round; only s, u, flags and the interval
	 * differ.
	 */
	public static double estimateAppEnergy(long s, long u, int flags,
										   long tStart, long tEnd, SparseArray appUsage,
										   SparseArray usage) {
		double power = 0;
		if (usage.size() == 1) {
			power = PowerCalculator.estimateSingleEnergy(s, u, flags, tStart,
					tEnd, usage.keyAt(0), usage);
		} else if (usage.size() == 2) {
			power = PowerCalculator.estimatePairEnergy(s, u, flags, tStart,
					tEnd, usage.keyAt(0), usage.keyAt(1), usage);
		} else {
			// determine the two processes for "pairwise" calculation
			int uid1 = -1;
			int uid2 = -1;
			long timeMasterInSecond = -1;
			long timeSubordinateInSecond = -1;
			// Strict comparison keeps the first uid seen on a tie; with appUsage empty both uids
			// stay -1 and the pair estimate falls back to the idle charge.
			for (int i = 0; i < appUsage.size(); i++) {
				int uid = appUsage.keyAt(i);
				long time = (Long) ((HashMap) appUsage.get(uid)).get("s")
						+ (Long) ((HashMap) appUsage.get(uid)).get("u");
				if (timeMasterInSecond < time) {
					timeMasterInSecond = time;
					uid1 = uid;
				}

			}
			// Takes the largest s + u among the other uids; with a single uid in appUsage, uid2
			// stays -1.
			for (int i = 0; i < appUsage.size(); i++) {
				int uid = appUsage.keyAt(i);
				if (uid != uid1) {
					long time = (Long) ((HashMap) appUsage.get(uid)).get("s")
							+ (Long) ((HashMap) appUsage.get(uid)).get("u");
					if (timeSubordinateInSecond < time) {
						timeSubordinateInSecond = time;
						uid2 = uid;
					}
				}
			}

			power = PowerCalculator
					.estimatePairEnergy(s, u, flags, tStart, tEnd, uid1, uid2,
							usage);

		}
		return power;
	}

	/**
	 * Power rises linearly with brightness from screenMinPower at 0 to screenMaxPower at 255 and
	 * is multiplied by the interval over 1000; the default "50" sits 50/255 ≈ 0.196 of the way
	 * from min to max. The value must parse as an integer.
	 */
	public static double estimateScreenEnergy(long tStart, long tEnd, HashMap c) {
		double power = 0;
		int brightness = Integer.parseInt((String) c.get("brightness"));
		power = (((double) brightness) * 1.0 / 255.0 * (PowerConstants.screenMaxPower - PowerConstants.screenMinPower) + PowerConstants.screenMinPower)
				* ((double) (tEnd - tStart) * 1.0 / 1000.0);
		return power;
	}

	public static double estimateGpuEnergy(long tStart, long tEnd, HashMap c,
										   ProcessEnergyTracker ppt) {
		double power = 0;
		SparseArray timeRes = ppt.getGpuTimes();
		for (int i = 0; i < timeRes.size(); i++) {
			int key = timeRes.keyAt(i);
			long busyTime = ((long[]) timeRes.valueAt(i))[0];
			long idleTime = ((long[]) timeRes.valueAt(i))[1];
			int level = -1;
			// A key maps to the first level whose threshold is at or above it, else to the last
			// level; with thresholds 200 and 400, key 300 and key 500 both get level 1.
			for (int j = 0; j < PowerConstants.gpuThresholdCount; j++) {
				if (key <= PowerConstants.gpuThresholds[j]) {
					level = j;
					break;
				}
			}
			if (level == -1)
				level = PowerConstants.gpuThresholdCount - 1;
			// Busy time is charged at the level's power and idle time at the base power.
			power += PowerConstants.gpuLevelPowers[level] * ((double) busyTime * 1.0 / 1000.0)
					+ PowerConstants.gpuBasePower
					* ((double) idleTime * 1.0 / 1000.0);
		}
		return power;
	}

	/**
	 * Picks wifi, non-LTE cellular or LTE from the device state, takes that network's throughput,
	 * powers and tail times at the level matching the signal, then walks the process's traffic
	 * history charging each sample's transfer time plus the tail energy between samples.
	 */
	public static double estimateRadioEnergy(HashMap c, ArrayList history) {

		double power = 0;
		int levelCount = 0;
		int networkLevel = 0;
		double bandwidth = 0;

		double timeHigh = 0;
		double timeLow = 0;
		double powerHigh = 0;
		double powerLow = 0;
		double powerTrans = 0;
		double powerIdle = 0;

		// with neither network reported, assume wifi
		if (c.get("cellular").equals("0") && c.get("wifi").equals("0")) {
			// This writes into c, so in calculatePower the change stays in the shared device-state
			// map for later processes.
			c.put("wifi", "1");
		}

		if (c.get("wifi").equals("1")) {

			levelCount = PowerConstants.wifiLevelCount;
			// A signal above the first threshold is level 0; otherwise level j is the first whose
			// threshold lies less than half the gap to the next threshold above the signal, and
			// none matching gives the last level. With thresholds -50, -70, -90: -55 gives 0, -65
			// gives 1, -85 gives 2.
			for (int j = 0; j < levelCount - 1; j++) {
				if (Integer.parseInt((String) c.get("wifiSignal")) > PowerConstants.wifiSignalLevels[0])
					networkLevel = 0;
				else if (-Integer.parseInt((String) c.get("wifiSignal"))
						+ PowerConstants.wifiSignalLevels[j] < ((PowerConstants.wifiSignalLevels[j] - PowerConstants.wifiSignalLevels[j + 1]) / (float) 2.0))
					networkLevel = j;
				else
					networkLevel = -1;
				if (networkLevel != -1)
					break;
			}
			if (networkLevel == -1) {
				networkLevel = levelCount - 1;
			}
			float bw = PowerConstants.wifiThroughputs[networkLevel];
			// Scaled by 1,000,000 / 8 so a byte count divided by bandwidth is a transfer time,
			// which the history loop multiplies by 1000 for timestamp arithmetic.
			bandwidth = bw * 1000000.0f / 8.0f;
			// Wifi sets only the first tail stage; timeLow and powerLow stay 0.
			timeHigh = PowerConstants.wifiTailTime / 1000.0f;
			powerHigh = PowerConstants.wifiRxPowers[networkLevel];
			powerTrans = PowerConstants.wifiTxPowers[networkLevel];
			powerIdle = PowerConstants.wifiIdlePowers[networkLevel];
		} else if (!((String) c.get("cellularType")).equals("LTE")) {

			levelCount = PowerConstants.cellularLevelCount;
			for (int j = 0; j < levelCount - 1; j++) {
				if (Integer.parseInt((String) c.get("cellularSignal")) > PowerConstants.cellularSignalLevels[0])
					networkLevel = 0;
				else if (-Integer.parseInt((String) c.get("cellularSignal"))
						+ PowerConstants.cellularSignalLevels[j] < ((PowerConstants.cellularSignalLevels[j] - PowerConstants.cellularSignalLevels[j + 1]) / (float) 2.0))
					networkLevel = j;
				else
					networkLevel = -1;
				if (networkLevel != -1)
					break;
			}
			if (networkLevel == -1)
				networkLevel = levelCount - 1;

			float bw = PowerConstants.cellularThroughputs[networkLevel];
			bandwidth = bw * 1000000.0f / 8.0f;

			timeHigh = PowerConstants.cellularTimeDch / 1000.0f;
			timeLow = PowerConstants.cellularTimeFach / 1000.0f;

			powerHigh = PowerConstants.cellularRxPowers[networkLevel];
			powerTrans = PowerConstants.cellularTxPowers[networkLevel];
			// powerLow and powerIdle come from the same table, so both tail stages share one
			// power.
			powerLow = PowerConstants.cellularIdlePowers[networkLevel];
			powerIdle = PowerConstants.cellularIdlePowers[networkLevel];

		} else {

			levelCount = PowerConstants.lteLevelCount;
			for (int j = 0; j < levelCount - 1; j++) {
				if (Integer.parseInt((String) c.get("cellularSignal")) > PowerConstants.lteSignalLevels[0])
					networkLevel = 0;
				else if (-Integer.parseInt((String) c.get("cellularSignal"))
						+ PowerConstants.lteSignalLevels[j] < ((PowerConstants.lteSignalLevels[j] - PowerConstants.lteSignalLevels[j + 1]) / (float) 2.0))
					networkLevel = j;
				else
					networkLevel = -1;
				if (networkLevel != -1)
					break;
			}
			if (networkLevel == -1)
				networkLevel = levelCount - 1;

			float bw = PowerConstants.lteThroughputs[networkLevel];
			bandwidth = bw * 1000000.0f / 8.0f;

			timeHigh = PowerConstants.lteTailTimeOn / 1000.0f;
			timeLow = PowerConstants.lteTailTimeIdle / 1000.0f;

			powerHigh = PowerConstants.lteRxPowers[networkLevel];
			powerTrans = PowerConstants.lteTxPowers[networkLevel];
			powerLow = PowerConstants.lteIdlePowers[networkLevel];
			powerIdle = PowerConstants.lteIdlePowers[networkLevel];
		}
		// alphaHigh ends the first tail stage and alphaLow both stages; they are multiplied by
		// 1000 when compared with timestamp gaps.
		double alphaHigh = timeHigh;
		double alphaLow = timeHigh + timeLow;

		// Counts samples skipped for a negative byte count.
		int validCount = 0;
		// MAX_VALUE means no sample used yet; the first gap is then negative, so that sample takes
		// the middle branch and pays transfer energy only.
		long lastValidTime = Long.MAX_VALUE;
		for (int j = 0; j < history.size(); j++) {
			Long[] temp = (Long[]) history.get(j);
			long timeStamp = temp[0];
			// Index 2 holds the bytes sent and index 3 the bytes received.
			long packetRx = temp[3];
			long packetTx = temp[2];
			if (packetRx < 0 || packetTx < 0) {
				validCount++;
				continue;
			}
			// Gap beyond both stages: the previous burst's full tail is charged; with alphaHigh 5
			// and timeLow 10, a 20000 gap adds 5 * powerIdle + 10 * powerLow.
			if (timeStamp - lastValidTime > alphaLow * 1000.0) {
				power += alphaHigh * powerIdle + timeLow * powerLow
						+ (double) packetRx * 1.0 / bandwidth * powerHigh
						+ (double) packetTx * 1.0 / bandwidth * powerTrans;
			} else if (timeStamp - lastValidTime <= alphaHigh * 1000) {
				// Gap within the first stage: only the elapsed part, if positive, is charged, so
				// 3000 adds 3 * powerIdle; zero or less means the sample overlaps the previous
				// transfer.
				if (timeStamp > lastValidTime)
					power += (double) (timeStamp - lastValidTime)
							* powerIdle / 1000.0;
				power += (double) packetRx * 1.0 / bandwidth * powerHigh
						+ (double) packetTx * 1.0 / bandwidth * powerTrans;
			} else {
				// Gap within the second stage: the full first stage plus the time spent in the
				// second, so 8000 adds 5 * powerIdle + 3 * powerLow.
				power += (double) alphaHigh * powerIdle
						+ ((double) (timeStamp - lastValidTime) - alphaHigh
						* 1000.0)
						* powerLow / 1000.0
						+ (double) packetRx * 1.0 / bandwidth * powerHigh
						+ (double) packetTx * 1.0 / bandwidth * powerTrans;
			}
			// consider the uplink/downlink transfer time (in ms) for the last packet; the first
			// sample used starts the timeline
			if (lastValidTime == Long.MAX_VALUE)
				lastValidTime = (long) (timeStamp + 1000.0 * ((double) packetRx * 1.0 / bandwidth
						+ (double) packetTx * 1.0 / bandwidth));
			else
				lastValidTime = (long) (Math.max(timeStamp, lastValidTime)
						+ 1000.0 * ((double) packetRx * 1.0 / bandwidth
						+ (double) packetTx * 1.0 / bandwidth));
		}

		// No later sample closes the last burst's tail, so one full tail is added when at least
		// one sample was used.
		if (history.size() - validCount > 0)
			power += powerIdle * timeHigh + powerLow * timeLow;

		return power;
	}

	// splits each uid's time into per-frequency shares of the total time
	public static SparseArray computeUsageShares(SparseArray usage) {
		// shares holds, per uid, the fraction of each level's time that the uid's s + u takes up;
		// results turns it into Double[]{used, unused} pairs divided by the total s + u of all
		// uids.
		SparseArray shares = new SparseArray();
		SparseArray results = new SparseArray();
		// A NullPointerException, such as from a map without "s" or "u", ends the work and returns
		// whatever results were appended so far.
		try {
			long totalTime = 0L;
			for (int i = 0; i < usage.size(); i++) {
				int uid = usage.keyAt(i);
				SparseArray levels = new SparseArray();
				shares.append(uid, levels);
				HashMap<String, Long> c = (HashMap<String, Long>) usage
						.get(uid);
				long uidTime = c.get("s") + c.get("u");
				totalTime += uidTime;

				// A map with only s, u and n has no frequency data: the whole uid time is written
				// into the caller's map under the top level and given share 1.0.
				if (c.size() == 3) {
					int level = PowerConstants.cpuFrequencyKeys[PowerConstants.cpuFrequencyCount - 1];
					c.put("" + level, uidTime);
					levels.put(level, 1.0);

				} else {
					long activeTime = 0;
					for (int level = 0; level < PowerConstants.cpuFrequencyCount; level++) {
						int level1 = PowerConstants.cpuFrequencyKeys[level];
						if ((c.containsKey(level1 + ""))
								&& (c.get(level1 + "") > 0))
							activeTime += (c.get(level1 + ""));
					}

					// Time not covered by any level is added to the middle level, index
					// cpuFrequencyCount / 2.
					if (activeTime < uidTime) {
						int level = PowerConstants.cpuFrequencyKeys[PowerConstants.cpuFrequencyCount / 2];
						if (!c.containsKey(level + ""))
							c.put(level + "", uidTime - activeTime);
						else
							c.put(level + "", c.get(level + "") + uidTime
									- activeTime);

					}

					// Fills from the top level down, taking levels whole until the remaining uid
					// time fits in one, which gets the fractional share; uid time 100 with 60 at
					// the top and 80 below gives 1.0 and 40 / 80 = 0.5.
					for (int level = PowerConstants.cpuFrequencyCount - 1; level >= 0; level--) {
						int level1 = PowerConstants.cpuFrequencyKeys[level];
						if (c.containsKey(level1 + "")) {
							if (uidTime <= c.get(level1 + "")) {
								levels.put(level1,
										((double) uidTime / (double) c
												.get(level1 + "")));
								break;
							} else {
								uidTime -= c.get(level1 + "");
								levels.put(level1, 1.0);
							}
						}
					}
				}
			}

			for (int i = 0; i < usage.size(); i++) {
				int uid = usage.keyAt(i);
				SparseArray levels1 = new SparseArray();
				results.append(uid, levels1);
				double share;
				for (int level = 0; level < PowerConstants.cpuFrequencyCount; level++) {
					int level1 = PowerConstants.cpuFrequencyKeys[level];
					if ((usage.get(uid) == null)
							|| (!((HashMap) usage.get(uid))
							.containsKey(level1 + ""))
							|| (shares.get(uid) == null)
							|| (((SparseArray) shares.get(uid)).get(level1) == null)) {
						continue;
					} else {
						share = (Double) (((SparseArray) shares.get(uid))
								.get(level1));
					}

					// Levels with no share or no time are left out and read as 0 later. Continuing
					// the example with 200 total over all uids: the top level yields {0.3, 0} and
					// the next {0.2, 0.2}.
					if ((totalTime <= 0)
							|| (share <= 0.0)
							|| !((Long) ((HashMap) usage.get(uid)).get(level1 + "") > 0)) {
						continue;
					} else {
						levels1.append(
								level1,
								new Double[]{
										share
												* (double) ((Long) ((HashMap) usage
												.get(uid)).get(level1 + ""))
												/ (double) totalTime,
										(1.0 - share)
												* (double) ((Long) ((HashMap) usage
												.get(uid)).get(level1 + ""))
												/ (double) totalTime });
					}
				}
			}
		} catch (NullPointerException e) {
		}
		return results;
	}

	/**
	 * Keys must look like uid-type with Long values, type being s, u, n or a frequency; each value
	 * is multiplied by 10 and added into the uid's map, so raw keys that snap to the same
	 * frequency accumulate.
	 */
	public static SparseArray groupUsageByUid(HashMap frequencies) {
		SparseArray usage = new SparseArray();
		Iterator it = frequencies.entrySet().iterator();
		ArrayList<Integer> validFrequencies = new ArrayList<Integer>();
		for (int freq : PowerConstants.cpuFrequencyKeys)
			validFrequencies.add(freq);

		try {
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String rawKey = (String) pairs.getKey();
				String[] key = rawKey.split("-");
				String type = key[1];
				String newKey = "";
				if (type.equals("u") || type.equals("s") || type.equals("n"))
					newKey = type;
				else {
					int freqIndex = Integer.parseInt(key[1]);
					int freq = -1;
					// the frequency can not be matched
					if (!validFrequencies.contains(freqIndex)) {
						// Snaps down to the highest known key not above it, or up to the lowest
						// key when below all; with keys 300, 600, 900: 750 becomes 600, 1200
						// becomes 900, 100 becomes 300. This relies on the keys rising with the
						// index.
						if (freqIndex > PowerConstants.cpuFrequencyKeys[0]) {
							for (int i = PowerConstants.cpuFrequencyCount - 1; i >= 0; i--) {
								if (freqIndex >= PowerConstants.cpuFrequencyKeys[i]) {
									freq = PowerConstants.cpuFrequencyKeys[i];
									break;
								}
							}
						} else {
							freq = PowerConstants.cpuFrequencyKeys[0];
						}
					} else {
						freq = freqIndex;
					}
					newKey = "" + freq;
				}

				int uid = Integer.parseInt(key[0]);
				HashMap<String, Long> m;
				if (usage.get(uid) == null) {
					m = new HashMap<String, Long>();
					usage.append(uid, m);
				} else {
					m = (HashMap<String, Long>) usage.get(uid);
				}
				if (!m.containsKey(newKey)) {
					m.put(newKey, (Long) pairs.getValue() * 10L);
				} else {
					long duration = m.get(newKey);
					duration += (Long) pairs.getValue() * 10L;
					m.put(newKey, duration);
				}
			}
			// Ensures s, u and n exist so later s + u sums can unbox; a NullPointerException
			// earlier skips this loop.
			for (int i = 0; i < usage.size(); i++) {
				HashMap<String, Long> m = (HashMap<String, Long>) usage
						.get(usage.keyAt(i));
				if (!m.containsKey("s"))
					m.put("s", 0L);
				if (!m.containsKey("u"))
					m.put("u", 0L);
				if (!m.containsKey("n"))
					m.put("n", 0L);
			}
		} catch (NullPointerException e) {
		}
		return usage;
	}

	public static void calculatePower(long tStart, long tEnd,
									  boolean isAggregated, SparseArray processTrackers,
									  ArrayList masters, CounterDeltas counters, HashMap c,
									  ArrayList breakdowns) {

		HashMap<String, Long> freq = counters.getDeltas();

		SparseArray processUsage = groupUsageByUid(freq);
		SparseArray uidShares = computeUsageShares(processUsage);
		// c becomes a new flat map with defaults, which estimateRadioEnergy may still write into.
		c = withDefaults(c);

		for (int i = 0; i < processTrackers.size(); i++) {
			int processId = processTrackers.keyAt(i);
			ProcessEnergyTracker ppt = (ProcessEnergyTracker) processTrackers
					.get(processId);

			// cpu times are scaled by 10
			long s = 10L * ppt.getTimeDeltas()[0];
			long u = 10L * ppt.getTimeDeltas()[1];

			// Skipped processes keep whatever values their trackers already held.
			if (s + u <= 0) {
				continue;
			}

			int flags = ppt.getFlags();
			// a master process with a matching breakdown entry uses that
			// entry's interval and counts as foreground
			long preciseTStart;
			long preciseTEnd;
			if (!isAggregated || !masters.contains(processId)) {
				preciseTEnd = tEnd;
				preciseTStart = tStart;
			} else {
				Long[] item = null;
				for (Object breakdown : breakdowns) {
					if (((Long[]) breakdown)[0] == processId) {
						item = (Long[]) breakdown;
						break;
					}
				}
				if (item != null) {
					// A breakdown bound of zero or below falls back to the round's own bound.
					preciseTStart = item[1] > 0 ? item[1] : tStart;
					preciseTEnd = item[2] > 0 ? item[2] : tEnd;
					flags = 0;
				} else {
					preciseTEnd = tEnd;
					preciseTStart = tStart;
				}
			}

			// Skips inverted intervals and CPU time above interval times core count, e.g. 5000 of
			// s + u over a 1000-long interval on 4 cores.
			if (preciseTStart > preciseTEnd
					|| (s + u) > (preciseTEnd - preciseTStart)
					* SystemReader.getCoreCount()) {
				continue;
			}

			// processUsage feeds the uid ranking and uidShares the level fractions.
			double cpu = PowerCalculator.estimateAppEnergy(s, u, flags,
					preciseTStart, preciseTEnd, processUsage, uidShares);

			double radio = 0;
			if (!ppt.getHistory().isEmpty()) {
				radio = PowerCalculator.estimateRadioEnergy(c,
						ppt.getHistory());
			}

			double screen = 0;
			double gpu = 0;
			// Screen and level-based GPU energy are charged only for foreground processes when
			// aggregated.
			if (isAggregated && flags == 0) {
				screen = PowerCalculator
						.estimateScreenEnergy(preciseTStart, preciseTEnd, c);
				gpu = PowerCalculator.estimateGpuEnergy(preciseTStart,
						preciseTEnd, c, ppt);
			}

			double total = cpu + radio + screen + gpu;

			double fgTime, bgTime, fgRawE, bgRawE;
			// The whole interval and energy go to one side by flags; nothing is split within a
			// process.
			if (flags == 0) { // if is foreground
				fgTime = preciseTEnd - preciseTStart;
				bgTime = 0;
				fgRawE = total;
				bgRawE = 0;
			} else {
				fgTime = 0;
				bgTime = preciseTEnd - preciseTStart;
				fgRawE = 0;
				bgRawE = total;
			}

			ppt.setPowerValues(total, cpu, radio, screen, gpu);
			ppt.setForegroundBackground(fgTime, bgTime, fgRawE, bgRawE);
			ppt.setCurrentState(flags);

		}
	}

	/**
	 * Each stats value is a list of String[] records whose last record's index 1 is the current
	 * value; empty lists fall back to the defaults below. A new map is returned and stats is not
	 * changed.
	 */
	static public HashMap withDefaults(HashMap stats) {
		HashMap result = new HashMap();
		Iterator it = stats.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			String kk = ((String) pairs.getKey());
			ArrayList vv = ((ArrayList) pairs.getValue());
			if (!vv.isEmpty())
				result.put(kk, ((String[]) vv.get(vv.size() - 1))[1]);
		}

		// add defaults
		if (!result.containsKey("cellularType"))
			result.put("cellularType", "UMTS");
		if (!result.containsKey("cellular"))
			result.put("cellular", "0");
		if (!result.containsKey("cellularSignal"))
			result.put("cellularSignal", "-100");
		if (!result.containsKey("wifi"))
			result.put("wifi", "0");
		if (!result.containsKey("wifiSignal"))
			result.put("wifiSignal", "-70");
		if (!result.containsKey("screen"))
			result.put("screen", "0");
		if (!result.containsKey("brightness"))
			result.put("brightness", "50");
		if (!result.containsKey("gps"))
			result.put("gps", "0");
		if (!result.containsKey("snum"))
			result.put("snum", "0");
		if (!result.containsKey("audio"))
			result.put("audio", "0");
		return result;

	}
}

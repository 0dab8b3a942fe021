/*
 * Holds the model coefficients PowerCalculator reads, as mutable static fields with no initial
 * values, so arrays are null and numbers zero until assigned.
 */
package com.brisatix.estar.power;

public class PowerConstants {

	/**
	 * The level choice halves the gap between neighbouring thresholds, which is positive only when
	 * values fall as the index rises.
	 */
	public static float[] cellularSignalLevels;

	public static float[] cellularThroughputs;

	public static float[] cellularRxPowers;

	public static float[] cellularTxPowers;

	public static float[] cellularIdlePowers;

	public static float[] cellularAuxPowers;

	public static float cellularTimeDch;

	public static float cellularTimeFach;

	// -------LTE--------
	public static int lteLevelCount;

	public static float[] lteSignalLevels;

	public static float[] lteThroughputs;

	public static float[] lteRxPowers;

	public static float[] lteTxPowers;

	public static float[] lteIdlePowers;

	public static float[] lteAuxPowers;

	public static float lteTailTimeOn;

	public static float lteTailTimeIdle;

	// -------CPU--------
	// levels from low to high
	public static int cpuFrequencyCount;

	/**
	 * groupUsageByUid's snapping needs these ascending; index i lines up with cpuPowers[i] and
	 * cpuPowerMatrix's first two indices.
	 */
	public static int[] cpuFrequencyKeys;

	public static float[] cpuPowers;

	/**
	 * estimatePairEnergy reads only element [3] of the innermost array.
	 */
	public static float[][][] cpuPowerMatrix;

	public static float[] cpuAuxPowers;

	public static float cpuIdlePower;

	//--------Screen-------
	public static float screenMinPower;

	public static float screenMaxPower;

	public static float screenAuxPower;

	// -------level of gpu------
	public static int gpuThresholdCount;
	/**
	 * estimateGpuEnergy picks the first threshold at or above a key, so values should rise with
	 * the index.
	 */
	public static int[] gpuThresholds;
	public static float[] gpuLevelPowers;
	public static float gpuBasePower;

	//----------gps--------
	public static float gpsPower;

	// ----------wifi params--------
	public static int wifiLevelCount;

	public static float[] wifiSignalLevels;

	public static float[] wifiThroughputs;

	public static float[] wifiRxPowers;

	public static float[] wifiTxPowers;

	public static float[] wifiIdlePowers;

	public static float wifiTailTime;

	public static float wifiPsPower;

	public static float wifiIdleTime;

	public static float wifiActiveTime;

	public static float wifiAuxPower;

	public static int cellularLevelCount;

}

/*
 * Loads the device power model into the static fields of PowerConstants by parsing one line of
 * space-separated numbers. The line comes from a file path or, when that file does not exist, from
 * a fallback stream decoded as UTF-8. A single moving index consumes the tokens strictly in order:
 * each section starts with a count that sizes its arrays and fixes how many of the following
 * tokens they take. Open and read errors are printed and leave PowerConstants as it was; a
 * malformed line throws from the parse and keeps whatever fields were already written.
 */
package com.brisatix.estar.power;

import com.brisatix.estar.utility.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PowerModelReader {
	private static String LOG_TAG = "PowermodelReader";
	/**
	 * Set at the start of every load, before any outcome is known, so it is true even when nothing
	 * was loaded.
	 */
	private static boolean loaded = false;
	
	/**
	 * The line needs 4N²+3N+2G+5W+6C+6L+20 tokens, where N, G, W, C and L are the cpu, gpu, wifi,
	 * cellular and lte counts; with every count 1 that is 46, and with N=2 and the rest 1 it is
	 * 61. Tokens after those are ignored.
	 */
	public static void loadPowerModel(String targetPowermodelFile, InputStream secondaryPowermodelStream){
		loaded = true;
		
		BufferedReader reader = null;
		try {
			
			File f = new File(targetPowermodelFile);
			// Only a missing file switches to the stream; an existing file that cannot be opened
			// makes FileReader throw FileNotFoundException, and nothing is loaded.
			if(!f.exists()){
				Logger.error(LOG_TAG, "Cannot open power model file");
				reader = new BufferedReader(new InputStreamReader(secondaryPowermodelStream, "UTF-8"));
			}
			else 
				reader = new BufferedReader(new FileReader(targetPowermodelFile));
			
		} catch (FileNotFoundException e) {
			// Either exception leaves reader null, so the parsing block below is skipped.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (reader != null) {
			String read = null;
			try {
				// Only the first line is read, so the whole model must sit on one line.
				read = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// No line, from empty input or a read error, closes the reader and leaves
			// PowerConstants unchanged.
			if (read == null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Tokens must be separated by exactly one space: split(" ") turns a double space
				// into an empty token, which parseInt or parseFloat rejects.
				String[] values = read.split(" ");

				/* cpu */
				int ptr = 0;
				// ptr advances after every token and is never reset, so the order of the
				// statements below is itself the file format.
				PowerConstants.cpuFrequencyCount = Integer.parseInt(values[ptr++]);
				
				PowerConstants.cpuFrequencyKeys = new int[PowerConstants.cpuFrequencyCount];
				PowerConstants.cpuPowers = new float[PowerConstants.cpuFrequencyCount];
				// Filled with i outermost and k fastest, so the first four matrix tokens are
				// [0][0][0..3], then [0][1][0..3].
				PowerConstants.cpuPowerMatrix = new float[PowerConstants.cpuFrequencyCount][PowerConstants.cpuFrequencyCount][4];
				PowerConstants.cpuAuxPowers = new float[PowerConstants.cpuFrequencyCount];
				
				for (int i=0; i<PowerConstants.cpuFrequencyCount; i++)
					PowerConstants.cpuFrequencyKeys[i] = Integer.parseInt(values[ptr++]);
				
				for (int i=0; i<PowerConstants.cpuFrequencyCount; i++)
					PowerConstants.cpuPowers[i] = Float.parseFloat(values[ptr++]);

				for (int i=0; i<PowerConstants.cpuFrequencyCount; i++)
					for (int j=0; j<PowerConstants.cpuFrequencyCount; j++)
						for (int k=0; k<4; k++)
							PowerConstants.cpuPowerMatrix[i][j][k] = Float.parseFloat(values[ptr++]);
				
				for (int i=0; i<PowerConstants.cpuFrequencyCount; i++)
					PowerConstants.cpuAuxPowers[i] = Float.parseFloat(values[ptr++]);
				
				PowerConstants.cpuIdlePower = Float.parseFloat(values[ptr++]);
				
				// Three single screen values follow the CPU section.
				PowerConstants.screenMinPower = Float.parseFloat(values[ptr++]);
				PowerConstants.screenMaxPower = Float.parseFloat(values[ptr++]);
				PowerConstants.screenAuxPower = Float.parseFloat(values[ptr++]);
				
				// All G thresholds come before all G powers, not as pairs.
				PowerConstants.gpuThresholdCount = Integer.parseInt(values[ptr++]);
				PowerConstants.gpuThresholds = new int[PowerConstants.gpuThresholdCount];
				PowerConstants.gpuLevelPowers = new float[PowerConstants.gpuThresholdCount];
				for (int i=0; i<PowerConstants.gpuThresholdCount; i++)
					PowerConstants.gpuThresholds[i] = Integer.parseInt(values[ptr++]);
				for (int i=0; i<PowerConstants.gpuThresholdCount; i++)
					PowerConstants.gpuLevelPowers[i] = Float.parseFloat(values[ptr++]);
				
				PowerConstants.gpuBasePower = Float.parseFloat(values[ptr++]);
				
				PowerConstants.gpsPower = Float.parseFloat(values[ptr++]);
				
				/* wifi */	
				PowerConstants.wifiLevelCount = Integer.parseInt(values[ptr++]);
				// Each WiFi array takes W consecutive tokens in the order of the five loops, and
				// five single values follow.
				PowerConstants.wifiSignalLevels = new float[PowerConstants.wifiLevelCount];
				PowerConstants.wifiThroughputs = new float[PowerConstants.wifiLevelCount];
				PowerConstants.wifiRxPowers = new float[PowerConstants.wifiLevelCount];
				PowerConstants.wifiTxPowers = new float[PowerConstants.wifiLevelCount];
				PowerConstants.wifiIdlePowers = new float[PowerConstants.wifiLevelCount];
				
				for (int i=0; i<PowerConstants.wifiLevelCount; i++)
					PowerConstants.wifiSignalLevels[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.wifiLevelCount; i++)
					PowerConstants.wifiThroughputs[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.wifiLevelCount; i++)
					PowerConstants.wifiRxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.wifiLevelCount; i++)
					PowerConstants.wifiTxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.wifiLevelCount; i++)
					PowerConstants.wifiIdlePowers[i] = Float.parseFloat(values[ptr++]);
				
				PowerConstants.wifiTailTime = Float.parseFloat(values[ptr++]);
				PowerConstants.wifiPsPower = Float.parseFloat(values[ptr++]);
				PowerConstants.wifiIdleTime = Float.parseFloat(values[ptr++]);
				PowerConstants.wifiActiveTime = Float.parseFloat(values[ptr++]);
				PowerConstants.wifiAuxPower = Float.parseFloat(values[ptr++]);
				
				/* 3g */
				PowerConstants.cellularLevelCount = Integer.parseInt(values[ptr++]);
				// The cellular section adds an aux array, so it takes 6C tokens plus two single
				// values.
				PowerConstants.cellularSignalLevels = new float[PowerConstants.cellularLevelCount];
				PowerConstants.cellularThroughputs = new float[PowerConstants.cellularLevelCount];
				PowerConstants.cellularRxPowers = new float[PowerConstants.cellularLevelCount];
				PowerConstants.cellularTxPowers = new float[PowerConstants.cellularLevelCount];
				PowerConstants.cellularIdlePowers = new float[PowerConstants.cellularLevelCount];
				PowerConstants.cellularAuxPowers = new float[PowerConstants.cellularLevelCount];
				
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularSignalLevels[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularThroughputs[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularRxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularTxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularIdlePowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.cellularLevelCount; i++)
					PowerConstants.cellularAuxPowers[i] = Float.parseFloat(values[ptr++]);
				
				PowerConstants.cellularTimeDch = Float.parseFloat(values[ptr++]);
				PowerConstants.cellularTimeFach = Float.parseFloat(values[ptr++]);
				
				/* lte */
				PowerConstants.lteLevelCount = Integer.parseInt(values[ptr++]);
				// The LTE section has the same layout as the cellular one.
				PowerConstants.lteSignalLevels = new float[PowerConstants.lteLevelCount];
				PowerConstants.lteThroughputs = new float[PowerConstants.lteLevelCount];
				PowerConstants.lteRxPowers = new float[PowerConstants.lteLevelCount];
				PowerConstants.lteTxPowers = new float[PowerConstants.lteLevelCount];
				PowerConstants.lteIdlePowers = new float[PowerConstants.lteLevelCount];
				PowerConstants.lteAuxPowers = new float[PowerConstants.lteLevelCount];
				
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteSignalLevels[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteThroughputs[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteRxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteTxPowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteIdlePowers[i] = Float.parseFloat(values[ptr++]);
				for (int i=0; i<PowerConstants.lteLevelCount; i++)
					PowerConstants.lteAuxPowers[i] = Float.parseFloat(values[ptr++]);
				
				PowerConstants.lteTailTimeOn = Float.parseFloat(values[ptr++]);
				PowerConstants.lteTailTimeIdle = Float.parseFloat(values[ptr++]);
				
				// Reached only when every parse succeeded; a NumberFormatException or
				// ArrayIndexOutOfBoundsException from a malformed or short line leaves the method
				// before this close.
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

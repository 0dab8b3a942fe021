package com.brisatix.estar.activities;

/**
 * One battery interval for LocalDetailActivity; duration is derived from the two timestamps.
 */
class TimeSegment {
	long startTime, endTime;
	int duration, level;
	String label;
	float drain, rate, average;
	float startBattery;
	float endBattery;
	final LocalDetailActivity activity;

	public TimeSegment(LocalDetailActivity activity, long startTime, long endTime, String label, int level, float startBattery, float endBattery, float drain, float rate, float average) {
		super();
		this.activity = activity;
		this.startTime = startTime;
		this.endTime = endTime;
		this.label = label;
		// Cast to int truncates; differences beyond the int range would wrap.
		this.duration = (int) (endTime - startTime);
		this.level = level;
		this.startBattery = startBattery;
		this.endBattery = endBattery;
		this.drain = drain;
		this.rate = rate;
		this.average = average;
	}
}

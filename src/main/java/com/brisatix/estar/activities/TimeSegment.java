/*
 * Holds one time interval's data for LocalDetailActivity: begin and end times with their
 * difference, a label, a state, and per-component values for cpu, network, screen, gps and gpu.
 */
package com.brisatix.estar.activities;

class TimeSegment {
	long beginTime, endTime;
	int duration, state;
	String label;
	float screen, gps, gpu;
	float cpu;
	float network;
	final LocalDetailActivity activity;

	public TimeSegment(LocalDetailActivity activity, long beginTime, long endTime, String label, int state, float cpu, float network, float screen, float gps, float gpu) {
		super();
		this.activity = activity;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.label = label;
		// Duration is the difference narrowed to int, for example begin 1000 and end 4500 give
		// 3500; a difference beyond the int range wraps.
		this.duration = (int) (endTime - beginTime);
		this.state = state;
		this.cpu = cpu;
		this.network = network;
		this.screen = screen;
		this.gps = gps;
		this.gpu = gpu;
	}
}

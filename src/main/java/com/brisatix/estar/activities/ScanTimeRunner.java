/*
 * Counts a time readout up from start to end on a background thread. Each pass formats min(i, end)
 * with BatteryUtils.formatClockSpaced, stores it under "time-str" in a Bundle, sends it to the
 * activity's progressHandler and sleeps 100 ms. The step is a twentieth of the span but never
 * below 60, so long spans finish in a little over twenty passes, about two seconds.
 */
package com.brisatix.estar.activities;

import android.os.Bundle;
import android.os.Message;

import com.brisatix.estar.utility.BatteryUtils;

class ScanTimeRunner implements Runnable {
                    final ScanActivity activity;
                    int start;
        			int end;
                    int step = 60;
                    int sleepInterval = 100;

                    public ScanTimeRunner(ScanActivity activity, int start, int end) {
                        this.activity = activity;
                        this.start = start;
                        this.end = end;
                        // For example start 0 and end 3000 give a step of 150; start 0 and end 600
                        // give 30, raised to the 60 minimum.
                        step = Math.max((end - start)/20, 60);
                    }

                    @Override
                    public void run() {
                    	int i =start;
                    	while (true) {
                    		// Clamping to end means the last passes show exactly the end value
                    		// even when i has overshot it.
                    		String timestr = BatteryUtils.formatClockSpaced(Math.min(i, end));
                            Bundle tData = new Bundle();
            				tData.putString("time-str", timestr);
            				Message msg = activity.progressHandler.obtainMessage();
            				msg.setData(tData);
            				activity.progressHandler.sendMessage(msg);
                            i += step;
                            // stop once the step after the end value has been sent
                            if (i / step - 1 > end / step) {
                                return;
                            }
                            try {
                                Thread.sleep(sleepInterval);
                            } catch (InterruptedException e) {
                                // An interrupt is logged and the count-up simply continues.
                                e.printStackTrace();
                            }
                    	}
                    }
                }

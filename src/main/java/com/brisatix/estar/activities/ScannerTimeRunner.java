/*
 * Counts a time readout from start to end for Scanner on a background thread. Each pass formats
 * min(i, end) with BatteryUtils.formatTimeShort, puts it under "time-str" in a Bundle, sends it to
 * scanner.progressHandler and sleeps 100 ms. The step is one twentieth of the span with a floor of
 * 60, so long spans take a little over twenty passes, roughly two seconds.
 */
package com.brisatix.estar.activities;

import android.os.Bundle;
import android.os.Message;

import com.brisatix.estar.utility.BatteryUtils;

class ScannerTimeRunner implements Runnable {
                    final Scanner scanner;
                    int start;
        			int end;
                    int step = 60;
                    int sleepInterval = 100;

                    public ScannerTimeRunner(Scanner scanner, int start, int end) {
                        this.scanner = scanner;
                        this.start = start;
                        this.end = end;
                        // For example start 100 and end 700 give (600)/20 = 30, so the 60 minimum
                        // is used; an end below start also falls back to 60.
                        step = Math.max((end - start)/20, 60);
                    }

                    @Override
                    public void run() {
                    	int i =start;
                    	while (true) {
                    		// min keeps an overshooting i from displaying past end.
                    		String timestr = BatteryUtils.formatTimeShort(Math.min(i, end));
                            Bundle tData = new Bundle();
            				tData.putString("time-str", timestr);
            				Message msg = scanner.progressHandler.obtainMessage();
            				msg.setData(tData);
            				scanner.progressHandler.sendMessage(msg);
                            i += step;
                            // stop once the step after the end value has been sent
                            if (i / step - 1 > end / step) {
                                return;
                            }
                            try {
                                Thread.sleep(sleepInterval);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop goes on.
                                e.printStackTrace();
                            }
                    	}
                    }
                }

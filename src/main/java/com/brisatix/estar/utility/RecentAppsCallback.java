/*
 * Handles messages for the holder's scan handler by relaying them to every registered listener
 * while holding the shared lock, which register and unregister also take before changing the list.
 */
package com.brisatix.estar.utility;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class RecentAppsCallback implements Handler.Callback {
	final AppDataHolder holder;

	RecentAppsCallback(AppDataHolder holder) {
		this.holder = holder;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Code 2 is the APP_ENERGY signal that onDataReady also sends; it is forwarded
			// unchanged.
			case 2: {
				Logger.logDebug(holder.tag, "handlerRecentApps receive APP_ENERGY signal");
	          	synchronized (AppDataHolder.lock) {
	            	for (Handler listener : (ArrayList<Handler>) holder.listeners) {
	              		if (listener != null) {
	                		Message signal = new Message();
	                		signal.what = 2;
	                		listener.sendMessage(signal);
	              		}
	            	}
	          	}
				break;
			}
      		// Code 1 asks the application for type-6 energy data over "ALL", replying to
      		// scanHandler, then relays code 1; with no app attached, only the relay runs.
      		case 1: {
       			// Request the energy data, then notify the listeners.
       			if (holder.app != null) {
              		holder.app.requestEnergyCdf(holder.scanHandler, 6, false, "ALL");
            	}
            	synchronized (AppDataHolder.lock) {
              		for (Handler listener : (ArrayList<Handler>) holder.listeners) {
                		if (listener != null) {
                  			Message signal = new Message();
                  			signal.what = 1;
                  			listener.sendMessage(signal);
                		}
              		}
            	}
       			break;
     		}
		}
  		// Returning true marks every message, including unknown codes, as handled.
  		return (true);
	}
}

/*
 * Handles messages for the holder's unused-apps handler in the same way as the recent-apps
 * callback, relaying to every registered listener under the shared lock, but it renumbers what it
 * forwards.
 */
package com.brisatix.estar.utility;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class UnusedAppsCallback implements Handler.Callback {
	  final AppDataHolder holder;

	  UnusedAppsCallback(AppDataHolder holder) {
		  this.holder = holder;
	  }
	  
	  @Override
	  public boolean handleMessage(Message msg) {
		  switch (msg.what) {
			// Code 2 is relayed as code 4, the same WINDOW_ENERGY code that onWindowReady sends.
			case 2:
          		Logger.logDebug(holder.tag, "handlerUnusedApps receive APP_ENERGY signal");	    
          		synchronized (AppDataHolder.lock) {
                	for (Handler listener : (ArrayList<Handler>) holder.listeners) {
                  		if (listener != null) {
                    		Message signal = new Message();
                    		signal.what = 4;
                    		listener.sendMessage(signal);
                  		}
                	}
              	}
              	break;
            // Code 1 requests type-2 energy data under the seven-day key, replying to
            // unusedHandler, then relays code 3; without an app, only the relay runs.
            case 1:
              	// Request the energy data, then notify the listeners.
              	if (holder.app != null) {
                	holder.app.requestEnergyCdf(holder.unusedHandler, 2, false,
                    	"_7days_energy");
              	}
              	synchronized (AppDataHolder.lock) {
                	for (Handler listener : (ArrayList<Handler>) holder.listeners) {
                  		if (listener != null) {
                    		Message signal = new Message();
                    		signal.what = 3;
                    		listener.sendMessage(signal);
                  		}
                	}
              	}
              	break;
          	}
	  // Unknown codes are ignored but still reported as handled.
	  return (true);
	  }
}

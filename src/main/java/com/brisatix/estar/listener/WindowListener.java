/*
 * Callback receiving a usage list with last-transmitted and window-end timestamps.
 */
package com.brisatix.estar.listener;

import java.util.ArrayList;

public interface WindowListener {
    public void onWindowReady(ArrayList usages, long lastTransmittedTs, long windowEndTs);
}

/*
 * Callback interface receiving a raw list of data and a finish signal.
 */
package com.brisatix.estar.listener;

import java.util.ArrayList;

public interface DataListener {
    public void onDataReady(ArrayList data);
    public void onFinished();
}

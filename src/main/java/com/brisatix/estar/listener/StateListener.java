/*
 * Callback receiving an AppInfo when its usage starts and when it ends.
 */
package com.brisatix.estar.listener;

import com.brisatix.estar.models.AppInfo;

public interface StateListener {
    public void onUsageStarted(AppInfo app);
    public void onUsageEnded(AppInfo app);
}

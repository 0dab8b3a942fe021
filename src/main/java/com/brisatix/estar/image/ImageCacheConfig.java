package com.brisatix.estar.image;

import android.content.Context;

/**
 * Settings of the image cache: its name and the share of the heap that the memory cache may use.
 */
public class ImageCacheConfig {
    final Context context;
    final String cacheName;
    /**
     * This is a fraction of the heap, not a percent: 0.1 means a tenth of maxMemory.
     * setMemCacheSizePercent takes the same form, for example 0.25.
     */
    float memCacheSizePercent = 0.1f;

    public ImageCacheConfig(Context context, String cacheName) {
        this.context = context;
        this.cacheName = cacheName;
    }

    public void setMemCacheSizePercent(float percent) {
        memCacheSizePercent = percent;
    }
}

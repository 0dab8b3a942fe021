/*
 * Puts app icons and web images into ImageViews. load() tags the view with its key. An "icon:" key
 * is answered at once from the package manager, and a cached bitmap is set directly. Any other key
 * is downloaded and decoded on one of two worker threads, cached, and posted back to the UI
 * thread. There it is shown only if the view's tag still holds that key.
 */
package com.brisatix.estar.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows app icons: a key "icon:package" is the installed app's icon, any other key is an http URL
 * fetched off the UI thread, decoded near the loader's size and kept in a memory cache.
 */
public class ImageLoader {
    private final Context context;
    private final int imageSize;
    /**
     * Results are posted here because views may only be touched on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two threads, so at most two downloads run at once and further keys wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Null until addImageCache is called; until then every URL is downloaded again each time.
     */
    private LruCache<String, Bitmap> memoryCache;
    private boolean fadeIn = true;

    public ImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCacheConfig config) {
        // Capacity is in kilobytes: a share of 0.1 with 256 MB of maximum heap gives
        // round(26214.4) = 26214 KB.
        int kiloBytes = Math.round(config.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in kilobytes to match the capacity, and at least 1 so even a tiny
                // bitmap counts against it.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void loadImage(String key, ImageView view) {
        load(key, view);
    }

    public void displayImage(String key, ImageView view) {
        load(key, view);
    }

    public void load(final String key, final ImageView view) {
        // The tag holds the latest key asked for this view, so a download that finishes after the
        // view was reused is dropped below.
        view.setTag(key);
        if (key.startsWith("icon:")) {
            try {
                // substring(5) drops the "icon:" prefix, leaving the package name.
                view.setImageDrawable(context.getPackageManager().getApplicationIcon(key.substring(5)));
            } catch (PackageManager.NameNotFoundException e) {
                // an app that is gone keeps the placeholder
            }
            // Icon keys never reach the cache or the network.
            return;
        }
        Bitmap cached = memoryCache == null ? null : memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(key);
                // A failed download or decode leaves the view as it is and caches nothing.
                if (bitmap == null) {
                    return;
                }
                if (memoryCache != null) {
                    memoryCache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compares against the tag at delivery time; a view rebound to another key
                        // in the meantime keeps its newer image.
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                            // The fade starts from fully transparent; fadeIn is read when the
                            // result arrives, not when the load began.
                            if (fadeIn) {
                                view.setAlpha(0f);
                                view.animate().alpha(1f);
                            }
                        }
                    }
                });
            }
        });
    }

    private Bitmap fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; no pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            // Halves while both sides would stay at least imageSize: for 450 x 300 and imageSize
            // 100, 2 gives 225 x 150 but 4 would give 75 in height, so the sample size stays 2. If
            // the bounds pass could not read the image, the sizes are not above zero, the loop
            // never runs and the decode below yields null.
            while (options.outWidth / (options.inSampleSize * 2) >= imageSize
                    && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            // Any read failure becomes null, which load treats as nothing to show.
            return null;
        }
    }
}

package com.fendetor.moeloli.moeand;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's ImageLoader, holding at most maxSize bitmaps.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public static final int VOLLEY_DISK_CACHE = 50 * 1024;  // In KB
    public static final int PHOTO_GRID_MEM_CACHE = 60;  // thumbnails
    public static final int PHOTO_DETAIL_MEM_CACHE = 5;  // large photos

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}

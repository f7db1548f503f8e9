/*
 * Bounds the in-memory bitmap cache by kilobytes rather than by entry count. Each entry weighs its
 * byte size divided by 1024, with a floor of one so that small bitmaps still count.
 */
package com.mimeza.prefs;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache {

    final BitmapCache cache;

    BitmapLruCache(BitmapCache img, int maxSize) {
        super(maxSize);
        this.cache = img;
    }

    protected int sizeOfEntry(String filename, Bitmap value) {
        int bmpSize = BitmapCache.getBitmapSize(value) / 1024;
        return bmpSize == 0 ? 1 : bmpSize;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return sizeOfEntry((String) key, (Bitmap) value);
    }
}

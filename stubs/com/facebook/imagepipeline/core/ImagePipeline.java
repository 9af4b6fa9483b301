// Stand-in for Fresco's image pipeline: decoded images kept in memory by key, encoded ones in the disk cache.
package com.facebook.imagepipeline.core;

import android.graphics.Bitmap;

import com.facebook.cache.disk.FileCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePipeline {
    private final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<>();
    private final FileCache fileCache;

    ImagePipeline(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public void putInMemory(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public boolean isInBitmapMemoryCache(String key) {
        return memoryCache.containsKey(key);
    }

    public void clearMemoryCaches() {
        memoryCache.clear();
    }

    public void clearDiskCaches() {
        fileCache.clearAll();
    }

    public void clearCaches() {
        clearMemoryCaches();
        clearDiskCaches();
    }
}

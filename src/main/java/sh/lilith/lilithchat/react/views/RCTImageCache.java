/*
 * Process-wide singleton holding decoded bitmaps by image URL, bounded at 16 MiB of pixel data.
 * When a put pushes the total over that budget, the least recently used bitmaps are evicted first.
 */
package sh.lilith.lilithchat.react.views;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded images the chat's React Native image views keep in memory, by URL.
 */
public class RCTImageCache {
    private static final RCTImageCache INSTANCE = new RCTImageCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static RCTImageCache getInstance() {
        return INSTANCE;
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void clearCaches() {
        cache.evictAll();
    }
}

/*
 * Runnable queued by BitmapCache.putInternal that stores one bitmap in the disk cache under its
 * hashed-URL key and lifetime, leaving the byte encoding to DiskWriteCallback.
 */
package sh.lilith.lilithchat.image.cache;

import android.graphics.Bitmap;

class DiskWriteTask implements Runnable {
	final BitmapCache cache;
	final Bitmap bitmap;
	final String key;
	final String url;
	final int cacheSeconds;

	DiskWriteTask(BitmapCache cache, String key, int cacheSeconds, String url, Bitmap bitmap) {
		this.cache = cache;
		this.key = key;
		this.cacheSeconds = cacheSeconds;
		this.url = url;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		cache.diskCache.put(key, cacheSeconds, new DiskWriteCallback(this));
	}
}

/*
 * Keeps decoded images in a two-level cache: a byte-budgeted LruCache of soft-referenced bitmaps
 * keyed by a hash of the URL (or URL plus target size), backed by a DiskCache of encoded files
 * keyed by a hash of the URL alone. Lookups check memory first; misses run on the executor, where
 * fetchBitmap decodes from disk or, on a disk miss, downloads or copies the source into the disk
 * cache and decodes again. Concurrent requests for one key are merged through callbacksByKey
 * (loadAsync) and pendingRequests (display). viewKeys records the key each ImageView currently
 * wants, so late results skip views that have moved on. Results reach callers and views on the
 * main thread through mainHandler.
 */
package sh.lilith.lilithchat.image.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import sh.lilith.lilithchat.core.cache.DiskCache;
import android.util.LruCache;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.HashUtil;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.b.image.BitmapHelper;

public class BitmapCache {

	/**
	 * Values hold soft references, so an entry that is present can still yield a null bitmap after
	 * garbage collection.
	 */
	private LruCache<String, MemoryEntry> memoryCache;

	/**
	 * Lifetime used by put, putMemory, loadAsync and display; it is added to the current epoch
	 * seconds to get an entry's expire time.
	 */
	private int defaultCacheSeconds;
	/**
	 * Passed unchanged to DownloadHelper.download for http sources.
	 */
	private int retryCount;

	private Handler mainHandler;

	DiskCache diskCache;

	/**
	 * image view 的当前显示的图片对应的key
	 */
	private final Map<Integer, String> viewKeys = Collections.synchronizedMap(new HashMap<Integer, String>(256));
	/**
	 * For each memory key, the views waiting on one load; the first request for a key starts the
	 * load and later ones only join. Guarded by synchronizing on the map itself, and emptied on
	 * the main thread in deliver.
	 */
	private final Map<String, List<ViewRequest>> pendingRequests = new HashMap<String, List<ViewRequest>>();

	private ExecutorService executor;
	/**
	 * A key being present means a loadAsync task is already running for it; the list holds only
	 * the callbacks that joined later, because the first one is notified directly by the task.
	 */
	private final Map<String, List<BitmapCallback>> callbacksByKey = new HashMap<String, List<BitmapCallback>>();
	
	/**
	 * Filled with bitmaps that leave the memory cache; stays null below Honeycomb, so
	 * getReusableBitmap then returns null.
	 */
	private Set<SoftReference<Bitmap>> reusableBitmaps;

	/**
	 * 压缩图片的质量比率，0-100
	 */
	int jpegQuality;

	public BitmapCache(ExecutorService executor, DiskCache diskCache, int memoryCacheSize) {
		// Defaults: JPEG quality 50, 30 days (2,592,000 seconds) lifetime, one download retry.
		this(executor, diskCache, memoryCacheSize, 50, 30 * 24 * 60 * 60, 1);
	}

	public BitmapCache(ExecutorService executor, DiskCache diskCache, int memoryCacheSize,
			int jpegQuality, int defaultCacheSeconds, int retryCount) {

		mainHandler = new Handler(Looper.getMainLooper());

		// Clamps the quality: zero or negative becomes 30, above 100 becomes 100; for example -5
		// gives 30 and 150 gives 100.
		if (jpegQuality <= 0) {
			this.jpegQuality = 30;
		} else if (jpegQuality > 100) {
			this.jpegQuality = 100;
		} else {
			this.jpegQuality = jpegQuality;
		}
		this.defaultCacheSeconds = defaultCacheSeconds;

		this.retryCount = retryCount;

		// Only logged; the short lifetime is still used.
		if (defaultCacheSeconds < 60) {
			Logger.error("Default cache time less than 60 seconds: " + this.defaultCacheSeconds + "s");
		}

		this.executor = executor;

		this.diskCache = diskCache;

		// Floor of 4 MiB (4,194,304 bytes); a 1 MB request is raised to that.
		if (memoryCacheSize < 1024 * 1024 * 4) {
			memoryCacheSize = 1024 * 1024 * 4;
		}
		initMemoryCache(memoryCacheSize);
	}

	/**
	 * Memory only; unlike put, nothing is queued for the disk.
	 */
	public void putMemory(String url, Bitmap bitmap) {
		putInternal(url, bitmap, defaultCacheSeconds, true);
	}

	/**
	 * The key is the hash of the plain URL, so size-specific entries stored under the hash of URL
	 * plus size stay cached. Both removals run on the executor, so the entry can still be read
	 * right after this returns.
	 */
	public void remove(String url) {
		if (url == null || url.length() == 0) {
			return;
		}

		final String key = HashUtil.hash(url);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				memoryCache.remove(key);
				diskCache.remove(key);
			}
		});
	}

	@SuppressLint("NewApi")
	private void initMemoryCache(int maxSize) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Create a SoftReference set for re-use of bitmaps
			reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
		}

		memoryCache = new LruCache<String, MemoryEntry>(maxSize) {
			@Override
			protected int sizeOf(String key, MemoryEntry entry) {
				// Bytes, so maxSize is a byte budget. An entry whose bitmap was collected before
				// it was stored counts as 0.
				return entry.getByteCount();
			}

			@SuppressLint("NewApi")
			@Override
			protected void entryRemoved(boolean evicted, String key, MemoryEntry oldValue,
					MemoryEntry newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				
				// The evicted flag is not checked, so bitmaps displaced by eviction, explicit
				// removal or replacement all enter the reuse pool as soft references.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB 
						&& reusableBitmaps != null
						&& oldValue != null
						&& oldValue.getBitmap() != null) {
					reusableBitmaps.add(new SoftReference<Bitmap>(oldValue.getBitmap()));
				}

				if (Logger.debugEnabled) {
					Logger.debug(">>>>> memory entry removed: %s, %b, %d", key, evicted, size());
				}
			}
		};
	}
	
	/**
	 * evictAll runs entryRemoved for every entry, so all cached bitmaps move into the reuse pool;
	 * exceptions are swallowed.
	 */
	public void clearMemoryCache() {
		if (memoryCache != null) {
			try {
				memoryCache.evictAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first mutable bitmap that passes canUseForInBitmap and removes it from the pool.
	 * Cleared or immutable references met along the way are dropped. Returns null when there is no
	 * pool, it is empty, or nothing fits.
	 */
	public Bitmap getReusableBitmap(Options options) {
		if (reusableBitmaps == null || reusableBitmaps.isEmpty()) {
			return null;
		}
		
		Bitmap bitmap = null;
		
		// A synchronized set must be locked by hand while it is iterated.
		synchronized (reusableBitmaps) {
		Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
		SoftReference<Bitmap> softReference;
		while (iterator.hasNext()) {
			softReference = iterator.next();
			
			final Bitmap item = softReference.get();
			
			if (item != null && item.isMutable()) {
				// Check to see it the item can be used for inBitmap
                if (canUseForInBitmap(item, options)) {
                	bitmap = item;

                    Log.v("BitmapManager", "canUseForInBitmap!!!!");
                    // Remove from reusable set so it can't be used again
                    iterator.remove();
                    break;
                }
			}else {
				// Remove from the set if the reference has been cleared. 
				iterator.remove();
			}
		}
		}
		
		return bitmap;
	}

	private static boolean canUseForInBitmap(Bitmap candidate, Options options) {
		// Before API 19 only an exact size match without subsampling fits; a 200x100 candidate
		// needs outWidth 200, outHeight 100 and inSampleSize 1.
		if (Build.VERSION.SDK_INT < 19) {
			return candidate.getWidth() == options.outWidth 
					&& candidate.getHeight() == options.outHeight
					&& options.inSampleSize == 1;
		}
		
		if (options == null || options.inSampleSize == 0) {
			return false;
		}

		
		// From Android 4.4 (KitKat) onward we can re-use if the byte size of
		// the new bitmap is smaller than the reusable bitmap candidate
		// allocation byte count.
		int width = options.outWidth / options.inSampleSize;
		// Example: a 1000x800 source with inSampleSize 2 decodes to 500x400; with an ARGB_8888
		// candidate that needs 500*400*4 = 800,000 bytes. The byte rate comes from the candidate's
		// config, not the one requested for decoding.
		int height = options.outHeight / options.inSampleSize;
		
		int byteCount = width * height * bytesPerPixel(candidate.getConfig());
		return byteCount <= candidate.getAllocationByteCount();
	}

	static int bytesPerPixel(Config config) {
		if (config == Config.ARGB_8888) {
			return 4;
		}
		if (config == Config.RGB_565) {
			return 2;
		}
		if (config == Config.ARGB_4444) {
			return 2;
		}
		if (config == Config.ALPHA_8) {
			return 1;
		}
		// Unknown or null configs count as 1 byte per pixel.
		return 1;
	}

	/**
	 * 在主线程中执行 callback
	 * 
	 * @param callback
	 * @param bitmap
	 */
	private void notifyCallback(final BitmapCallback callback, final Bitmap bitmap) {
		// On the main thread the callback runs inline, so it can fire before loadAsync returns;
		// otherwise it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onBitmapLoaded(bitmap);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onBitmapLoaded(bitmap);
				}
			});
		}
	}

	public void put(String url, Bitmap bitmap) {
		putInternal(url, bitmap, defaultCacheSeconds, false);
	}

	/**
	 * The memory entry is stored at once under the plain-URL hash; the JPEG disk write is queued
	 * on the executor under the same key.
	 */
	public void putInternal(String url, Bitmap bitmap, int cacheSeconds, boolean onlyMemory) {
		if (url == null || url.length() == 0)
			return;

		final String key = HashUtil.hash(url);

		// Epoch seconds plus lifetime; at 1,000,000 s with 60 s the entry expires at 1,000,060.
		int expireTime = (int) (System.currentTimeMillis() / 1000) + cacheSeconds;
		memoryCache.put(key, new MemoryEntry(bitmap, expireTime));

		if (!onlyMemory) {
			executor.execute(new DiskWriteTask(this, key, cacheSeconds, url, bitmap));
		}
	}

	public Bitmap get(String url) {
		return getWithSize(url, null);
	}

	/**
	 * Memory-only lookup that never reads the disk: it tries the plain-URL key first, then the
	 * URL-plus-size key.
	 */
	public Bitmap getWithSize(String url, ImageSize size) {
		if (url == null || url.length() == 0)
			return null;

		final String key = HashUtil.hash(url);

		return getCachedOrResized(key, url, size);
	}

	public void loadAsync(Context context, String url, BitmapCallback callback) {
		loadAsyncWithSize(context, url, null, defaultCacheSeconds, callback);
	}

	/**
	 * An empty URL or a memory hit notifies at once. Otherwise the first caller for a key
	 * registers an empty list and submits the fetch, and later callers append and return.
	 * Coalescing uses the plain-URL hash, so a later caller asking a different size receives the
	 * bitmap decoded for the first caller's size. Failure is delivered as null to all callbacks.
	 */
	public void loadAsyncWithSize(final Context context, final String url, final ImageSize size,
			final int cacheSeconds, final BitmapCallback callback) {
		if (url == null || url.length() == 0) {
			notifyCallback(callback, null);
			return;
		}

		final String key = HashUtil.hash(url);

		// 当前内存中查找, 不应该阻塞UI
		Bitmap bitmap = getCachedOrResized(key, url, size);

		if (bitmap != null) {
			notifyCallback(callback, bitmap);
			return;
		}

		// Checking and creating the list under one lock ensures only one task per key; a callback
		// arriving after the task removed the list starts a new task.
		synchronized (callbacksByKey) {
			List<BitmapCallback> list = callbacksByKey.get(key);
			if (list != null) {
				list.add(callback);

				// 任务已经被提交, 加到当前任务的callback列表中
				if (Logger.debugEnabled) {
					Logger.debug(">>>> [bitmap] there is already a task running for key: " + key + ", " + url);
				}
				return;
			}

			list = new ArrayList<BitmapCallback>();
			callbacksByKey.put(key, list);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = fetchBitmap(context, url, key, cacheSeconds, size);
				notifyCallback(callback, bitmap);

				List<BitmapCallback> list = null;

				// 查找并回调所有同时注册的callback
				synchronized (callbacksByKey) {
					// Removing under the same lock guarantees every callback added before this
					// point is in the returned list.
					list = (List<BitmapCallback>) callbacksByKey.remove(key);
				}

				if (list != null && list.size() > 0) {
					if (Logger.debugEnabled) {
						Logger.debug(">>>> [bitmap] doCallback, %s, %s, %d", key, url, list.size());
					}

					for (int i = 0; i < list.size(); i++) {
						notifyCallback(list.get(i), bitmap);
					}
				}
			}
		});
	}

	// ///////////////////////Display to imageview/////////////////////////

	/**
	 * An ImageView waiting for the bitmap stored under the given memory cache key.
	 */
	class ViewRequest {
		ImageView imageView;
		String key;

		public ViewRequest(ImageView imageView, String key) {
			this.imageView = imageView;
			this.key = key;
		}
	}

	public void display(ImageView imageView, String url, boolean skipImageSize) {
		displayInternal(imageView, url, -1, defaultCacheSeconds, false, null, skipImageSize);
	}

	public void display(ImageView imageView, String url, int placeholderResourceId, boolean skipImageSize) {
		displayInternal(imageView, url, placeholderResourceId, defaultCacheSeconds, false, null, skipImageSize);
	}

	/**
	 * 显示image时, 并不会根据ImageView的准确大小进行resize. 默认尝试根据ImageView的layout
	 * params得到一个较合适的值.
	 */
	public void displayInternal(ImageView imageView, String url, int placeholderResourceId, int cacheSeconds,
			boolean onlyMemory, ImageSize targetSize, boolean skipImageSize) {
		// Views are identified by hashCode; viewKeys holds the last key each view asked for.
		final int vkey = imageView.hashCode();
		if (url == null || url.length() == 0) {
			// Clearing the view's key makes any in-flight result for it be ignored.
			viewKeys.remove(vkey);
			if (placeholderResourceId != -1) {
				imageView.setImageResource(placeholderResourceId);
			}
			return;
		}

		final String key;
		// getExplicitSize returns null unless both layout or current width and height are
		// positive; then the plain-URL key is used.
		if (!skipImageSize && targetSize == null) {
			targetSize = ImageSizeUtil.getExplicitSize(imageView);
		}
			
		if (targetSize != null) {
			key = HashUtil.hash(url + targetSize);
		} else {
			key = HashUtil.hash(url);
		}

		// image cached in memory
		Bitmap bitmap = getFromMemory(url, key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);

			viewKeys.put(vkey, key);

			return;
		}

		if (placeholderResourceId != -1) {
			imageView.setImageResource(placeholderResourceId);
		}

		final ImageSize ts = targetSize;
		// The view is still unsized here, so loadIntoView may compute a size and use a different
		// key from the one just checked.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				loadIntoView(imageView, url, key, placeholderResourceId, cacheSeconds, onlyMemory, ts,
						skipImageSize);
			}
		});
	}

	private void loadIntoView(final ImageView imageView, final String url, String key,
			final int placeholderResourceId, final int cacheSeconds, boolean onlyMemory, ImageSize targetSize,
			final boolean skipImageSize) {

		// getTargetSize falls back through measured size to screen size, so the key becomes a
		// URL-plus-size hash and never the plain one.
		if (!skipImageSize && targetSize == null) {
			targetSize = ImageSizeUtil.getTargetSize(imageView);
			key = HashUtil.hash(url + targetSize.toString());
		}
		
		final int vkey = imageView.hashCode();
		final String requestKey = key;

		// 检查当前对应view的内存缓存
		Bitmap bitmap = getFromMemory(url, key);
		if (Logger.debugEnabled) {
			Logger.debug(">>>>> request image: %s", url);
		}
		
		// A memory hit, or a miss with onlyMemory set, skips loading and goes to the post at the
		// end.
		if (!onlyMemory && bitmap == null) {

			final ViewRequest request = new ViewRequest(imageView, key);
			// Recorded before joining the pending list, so deliver can match this view.
			viewKeys.put(vkey, key);

			int pendingCount;
			synchronized (pendingRequests) {
				List<ViewRequest> list = pendingRequests.get(key);
				if (list == null) {
					list = new ArrayList<ViewRequest>(3);
					pendingRequests.put(key, list);
				}
				list.add(request);
				pendingCount = list.size();
			}
			// Only the first registrant submits the fetch; the others wait for deliver.
			if (pendingCount > 1) {
				Logger.debug(">>>>> There's already a task running: %d, %s", pendingCount, url);
				return;
			}

			if (Logger.debugEnabled) {
				Logger.debug(">>>>> try loading from disk cache: %s", url);
			}

			final ImageSize ts = targetSize;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					ImageSize targetSize = ts;
					if (!skipImageSize && targetSize == null) {
						targetSize = ImageSizeUtil.getTargetSize(imageView);
					}

					// fetchBitmap may store the decode under a different key (plain hash when no
					// downsampling happened), but delivery still uses requestKey.
					Bitmap b = fetchBitmap(imageView.getContext(), url, requestKey, cacheSeconds, targetSize);

					deliver(b);
				}

				private void deliver(final Bitmap b) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							List<ViewRequest> list;
							// Taking the whole list under the lock means requests made after this
							// start a fresh load.
							synchronized (pendingRequests) {
								list = pendingRequests.remove(requestKey);
							}
							for (int i = list.size() - 1; i >= 0; i--) {
								ViewRequest r = list.get(i);
								String key = viewKeys.get(r.imageView.hashCode());
								// Views recycled to another URL meanwhile no longer hold this key
								// and are skipped.
								if (r.key.equals(key)) {
									// On failure with no placeholder the view is left unchanged
									// and keeps its key.
									if (b != null) {
										r.imageView.setImageBitmap(b);
									} else {
										/**
										 * display error placeholder or image.
										 * e.g. image load failed => ERROR!
										 * placeholder
										 */
										if (placeholderResourceId != -1) {
											r.imageView.setImageResource(placeholderResourceId);

											viewKeys.remove(r.imageView.hashCode());
										}
									}
								}
							}
						}
					});
				}
			});

			return;
		}

		// Bitmap load from memory cache
		if (Logger.debugEnabled && bitmap != null) {
			Logger.debug(">>>>> hit memory cache: %dx%d, %s", bitmap.getWidth(), bitmap.getHeight(), url);
		}

		final Bitmap memBitmap = bitmap;
		// Posted to the main thread; on a memory-only miss the view's key is cleared and no load
		// starts.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (memBitmap != null) {
					imageView.setImageBitmap(memBitmap);
					viewKeys.put(vkey, requestKey);
				} else {
					viewKeys.remove(vkey);
				}
			}
		});
	}

	// ===================================================================

	private Bitmap fetchBitmap(final Context context, final String url, String key, final int cacheSeconds,
			final ImageSize targetSize) {

		// Tries the disk cache first. On a miss it fills the disk entry under the plain-URL hash:
		// http URLs are downloaded, "assets/" URLs copied from app assets, anything else writes
		// nothing. Only when the put reports success is the file decoded again; every failure
		// returns null.
		Bitmap b = loadFromFile(url, key, cacheSeconds, targetSize);
		if (b == null) {
			String tempKey = HashUtil.hash(url);

			if (diskCache.put(tempKey, cacheSeconds, new DiskCache.WriteCallback() {

				@Override
				public boolean write(OutputStream out) {
					if (out == null) {
						return false;
					}
					if (url.startsWith("http")) {
						return DownloadHelper.download(url, out, retryCount);
					} else if (url.startsWith("assets/")) {
						// For example "assets/img/a.png" opens "img/a.png" from the app's assets.
						String name = url.substring("assets/".length());
						InputStream input = null;
						try {
							input = context.getAssets().open(name);
							return IoUtils.copyStream(input, out);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							IoUtils.closeQuietly(input);
						}
					}
					return false;
				}
			})) {

				// 重新读取缓存, 如果 loadFile 没有成功, 属于异常情况, 直接返回 null
				b = loadFromFile(url, key, cacheSeconds, targetSize);
			}
		}

		return b;
	}

	// ===================================================================

	/**
	 * 获取内存中的缓存
	 * 
	 * @param url
	 * @param key
	 * 
	 * @return Bitmap from memory cache if exists
	 */
	private Bitmap getCachedOrResized(String key, String url, ImageSize targetSize) {
		Bitmap bitmap = getFromMemory(url, key);
		if (bitmap == null && targetSize != null) {
			key = HashUtil.hash(url + targetSize.toString());

			bitmap = getFromMemory(url, key);
		}

		return bitmap;
	}

	/**
	 * Expired entries are still returned; their removal from memory and from disk (plain-URL hash)
	 * is only queued on the executor.
	 */
	private Bitmap getFromMemory(final String url, final String key) {
		MemoryEntry entry = memoryCache.get(key);
		if (entry != null) {
			// 缓存没有过期，继续使用

			// 缓存过期，刷新缓存，但是继续使用
			if (entry.expireTime < System.currentTimeMillis() / 1000) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						memoryCache.remove(key);

						String tempKey = HashUtil.hash(url);
						diskCache.remove(tempKey);
					}
				});
			}
			return entry.getBitmap();
		}

		return null;
	}

	/**
	 * 从本地加载
	 * 
	 * @param s
	 * @param cacheSeconds
	 * @return {@link Bitmap} loaded from cache
	 */
	private Bitmap loadFromFile(String s, String key, int cacheSeconds, ImageSize targetSize) {
		// Paths starting with "/" are read straight from the filesystem and cached only in memory.
		// Anything after "?" is dropped for opening but kept for the size key; "/sdcard/a.jpg?v=2"
		// opens "/sdcard/a.jpg". Failures return null, which sends fetchBitmap on to its write
		// attempt.
		if (s.startsWith("/")) {
			try {
				int idx = s.indexOf("?");
				String filePath;
				if (idx != -1) {
					filePath = s.substring(0, idx);
				} else {
					filePath = s;
				}
				FileInputStream file = new FileInputStream(filePath);

				Pair<String, Bitmap> decodeResult = decodeFile(s, key, file, targetSize, true);
				if (decodeResult != null) {
					int expireTime = cacheSeconds + (int) (System.currentTimeMillis() / 1000);
					MemoryEntry memoryEntry = new MemoryEntry(decodeResult.second, expireTime);
					memoryCache.put(decodeResult.first, memoryEntry);

					return decodeResult.second;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		// 磁盘缓存尚未初始化时，在这里等待其初始化完成
		if (diskCache == null) {
			synchronized (BitmapHelper.lock) {
				while (diskCache == null) {
					try {
						BitmapHelper.lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		final String fs = s;
		final String tempKey = HashUtil.hash(s);
		final String diskKey = tempKey;
		final ImageSize size = targetSize;

		// decode keeps the decoded bitmap as this entry's soft reference and puts the entry into
		// memory under the key decodeFile chose, leaving the stream open. setExpireTime with a
		// past time queues removal of the memory key and the disk file.
		MemoryEntry diskEntry = new MemoryEntry() {

			@Override
			public boolean decode(FileInputStream f) {

				if (f == null)
					return false;

				Pair<String, Bitmap> decodeResult = BitmapCache.this.decodeFile(fs, key, f, size, false);
				if (decodeResult != null) {

					// 进行更细粒度的内存缓存(只放入必要的类)
					bitmapRef = new SoftReference<Bitmap>(decodeResult.second);

					memoryCache.put(decodeResult.first, this);

					return true;
				}

				return false;
			}

			/**
			 * 更新缓存时间
			 * 
			 * @param time
			 */
			@Override
			public void setExpireTime(final int time) {
				super.setExpireTime(time);

				if (time < System.currentTimeMillis() / 1000) {

					executor.execute(new Runnable() {

						@Override
						public void run() {
							memoryCache.remove(key);

							diskCache.remove(tempKey);
						}
					});
				}
			}
		};
		// A true result means decode succeeded, so the soft reference was just set.
		if (diskCache.get(diskKey, diskEntry)) {
			return diskEntry.getBitmap();
		}

		return null;
	}

	/**
	 * 
	 * @param path
	 * @param key
	 * @param f
	 * @param size
	 * @param needClose
	 * @return Pair 中第 1 个对象为 memory cache 的 key; 第 2 个是 bitmap
	 */
	private Pair<String, Bitmap> decodeFile(String path, String key, FileInputStream f, ImageSize size,
			boolean needClose) {
		// A null size decodes at full resolution under the caller's key. With a size, inSampleSize
		// above 1 stores the result under hash(path + size). Exceptions yield null, and the stream
		// is closed only when needClose is set.
		try {
			// 从硬盘上解析图片
			Bitmap bitmap = null;
			Options options = new Options();
			options.inPurgeable = false;
			// RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inInputShareable = (Build.VERSION.SDK_INT < 17);
			
			boolean originalSize = true;
			if (size != null) {
				bitmap = decodeSampled(f, size, options);

				// A sample size of 1 means full resolution, which is stored under the caller's
				// key.
				originalSize = options.inSampleSize <= 1;

				if (Logger.debugEnabled) {
					Logger.debug(">>>>>>> decodeBitmap, inSampleSize: %d", options.inSampleSize);
				}
			} else {
				if (Logger.debugEnabled) {
					Logger.debug(">>>>>>> decodeBitmap w/o down-sampling");
				}

				bitmap = BitmapFactory.decodeStream(f, null, options);
			}

			if (bitmap == null) {
				return null;
			}

			String entryKey;
			if (!originalSize) {
				String sizeKey = HashUtil.hash(path + size.toString());
				entryKey = sizeKey;
			} else {
				entryKey = key;
			}
			return new Pair<String, Bitmap>(entryKey, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (needClose) {
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Decode and sample down a bitmap from a file stream to the requested width and
	 * height.
	 * 
	 * @param f
	 *            位图文件
	 * @param size
	 *            requested size after sample down
	 * @param options
	 *            decode options, inSampleSize is set here
	 * @return A bitmap sampled down from the original
	 * @throws IOException
	 */
	private Bitmap decodeSampled(final FileInputStream f, ImageSize size, Options options) throws IOException {
		// First decode with inJustDecodeBounds=true to check dimensions
		options.inJustDecodeBounds = true;
		// rewind
		long position = f.getChannel().position();
		BitmapFactory.decodeStream(f, null, options);
		// The bounds pass consumes the stream; restoring the channel position rewinds it, since a
		// FileInputStream and its channel share one position.
		f.getChannel().position(position);

		// Calculate inSampleSize
		options.inSampleSize = ImageSizeUtil.calculateInSampleSize(options.outWidth,
				options.outHeight, size.width, size.height);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		if (Logger.debugEnabled) {
			Logger.debug(">>>>> decodeBitmap inSampleSize: %d, %s", options.inSampleSize, size.toString());
		}

		// Example: a 2000x1000 image for a 500x500 target gives height ratio 2 and width ratio 4;
		// the smaller, 2, yields a 1000x500 bitmap.
		return BitmapFactory.decodeStream(f, null, options);
	}
	
	/**
	 * 清空所有的图片缓存
	 */
	public void clear() {
		// Waits for the disk cache like loadFromFile, clears it, then empties memory, which feeds
		// the reuse pool.
		if (diskCache == null) {
			synchronized (BitmapHelper.lock) {
				while (diskCache == null) {
					try {
						BitmapHelper.lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		diskCache.clear();
		
		memoryCache.evictAll();
	}

	// Internal class for memory cache

	class MemoryEntry implements DiskCache.CacheEntry {
		/**
		 * Expiry in epoch seconds, compared with the current time in getFromMemory.
		 */
		protected int expireTime;
		/**
		 * A soft reference lets the collector reclaim the bitmap while the LruCache keeps counting
		 * its recorded size.
		 */
		protected SoftReference<Bitmap> bitmapRef;
		/**
		 * Minus one means not yet computed; it is set only once a live bitmap has been seen.
		 */
		private int byteCount = -1;

		public MemoryEntry() {}

		public MemoryEntry(Bitmap bitmap, int expireTime) {
			this.bitmapRef = new SoftReference<Bitmap>(bitmap);
			this.expireTime = expireTime;
		}

		@Override
		public void setExpireTime(int time) {
			expireTime = time;
		}

		@Override
		public boolean decode(FileInputStream f) {
			return false;
		}

		public Bitmap getBitmap() {
			return bitmapRef != null ? bitmapRef.get() : null;
		}

		/**
		 * Computed as row bytes times height: a 500x400 RGB_565 bitmap with 1000 row bytes counts
		 * 400,000. A bitmap already collected counts 0, and that 0 is not remembered.
		 */
		public int getByteCount() {

			if (byteCount >= 0)
				return byteCount;

			if (bitmapRef == null)
				return 0;

			Bitmap bitmap = bitmapRef.get();
			if (bitmap == null)
				return 0;
			else
				return byteCount = bitmap.getRowBytes() * bitmap.getHeight();
		}
	}
}

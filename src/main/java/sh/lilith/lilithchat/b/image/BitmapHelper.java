/*
 * Holds process-wide image caches and decoding helpers. init keeps a weak reference to the
 * context, creates a thread pool once, and on it builds a disk cache, then a memory BitmapCache
 * that uses that disk cache. Until that task has run, the cache methods do nothing or return null.
 * decodeUri copies a URI into a cache file before decoding, and decodeStream on Honeycomb and
 * later asks the memory cache for a bitmap to reuse.
 */
package sh.lilith.lilithchat.b.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.core.cache.DiskCache;
import sh.lilith.lilithchat.image.cache.BitmapCache;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.threading.PoolThreadFactory;
import sh.lilith.lilithchat.lib.util.FileUtils;

/**
 * 图片工具类
 */
public class BitmapHelper {

    /**
     * notifyAll after the disk cache is set wakes any thread waiting on this lock for it.
     */
    public static final Object lock = new Object();

    private static BitmapCache memoryCache;

    /**
     * Weak so this helper does not keep the context alive; decodeUri reads it.
     */
    private static WeakReference<Context> contextRef;

    private static ExecutorService executor;
    private static DiskCache diskCache;

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(final Context context) {
        contextRef = new WeakReference<Context>(context);
        // Only the first init creates the pool; later calls re-run the task, but the null checks
        // keep existing caches.
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 3, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(1, "lilith-bitmaphelper-pool"));
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {

                //先去SDCard中
                File rootFile = context.getExternalFilesDir(null);
                String rootPath = null;
                // Uses app-specific external storage only when it exists and is mounted, else
                // internal files.
                if (rootFile != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    rootPath = rootFile.getAbsolutePath() + "/cache/image";
                } else {
                    rootPath = context.getFilesDir().getAbsolutePath() + "/cache/image";
                }
                File dirFile = new File(rootPath);
                dirFile.mkdirs();

                if (diskCache == null) {
                    synchronized (lock) {
                        // 300 * 1024 * 1024 = 314,572,800 bytes; the null check sits outside the
                        // lock.
                        diskCache = new DiskCache(dirFile, 300 * 1024 * 1024);
                        lock.notifyAll();
                    }
                }

                Logger.log(">>>>> DiskCacheWrapper created!");

                if (memoryCache == null) {
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = manager.getMemoryClass();
                    // E.g. a memory class of 128 gives 128 * 1048576 * 0.3 = 40,265,318 bytes
                    // after truncation.
                    int memorySize = (int) ((memoryClass * 1024 * 1024) * 0.3f);
                    // Built after the disk cache so it receives a non-null one.
                    memoryCache = new BitmapCache(executor, diskCache, memorySize);
                }
            }
        });
    }

    public static void clearMemoryCache() {
        if (memoryCache != null) {
            memoryCache.clearMemoryCache();
        }
    }

    /**
     * Before init finishes, the call is silently skipped.
     */
    public static void display(ImageView imageView, String url) {
        if (memoryCache != null) {
            memoryCache.display(imageView, url, false);
        }
    }

    public static Bitmap getBitmap(String key) {
        return memoryCache != null ? memoryCache.get(key) : null;
    }

    public static void putBitmap(String key, Bitmap bmp) {
        if (memoryCache != null) {
            memoryCache.putMemory(key, bmp);
        }
    }

    public static Bitmap decodeUri(String fileUri, Options options) {
        InputStream is = null;
        Bitmap bmp = null;
        try {
            Uri uri = Uri.parse(fileUri);
            // Before init, contextRef is null; the resulting exception is caught and null
            // returned.
            File file = FileUtils.copyUriToCache(contextRef.get(), uri);
            is = new FileInputStream(file);

            // Any exception while copying or decoding leaves bmp null, and the stream is closed
            // either way.
            bmp = decodeStream(is, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ;
                }
                is = null;
            }
        }
        return bmp;
    }

    public static Bitmap decodeStream(InputStream is, Options options) {
        // Reusing a bitmap through inBitmap needs API 11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            reuseBitmap(options);
        }

        return BitmapFactory.decodeStream(is, null, options);
    }

    public static BitmapCache getMemoryCache() {
        return memoryCache;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void reuseBitmap(Options options) {
        if (options == null || memoryCache == null) {
            return;
        }
        // inMutable is set so the decoded bitmap can itself be reused later.
        options.inMutable = true;
        Bitmap inBitmap = memoryCache.getReusableBitmap(options);
        if (inBitmap != null) {
            options.inBitmap = inBitmap;
        }
    }
}

/*
 * Serves JSON responses from two cache levels and fetches from the NetworkLoader on a miss or
 * after expiry. The first level is an in-memory LRU sized by payload bytes; the second is a disk
 * cache that a pool thread builds. A request builds its key from a KeyTemplate, checks memory,
 * then disk through loadOrWait, then the network through loadNetwork. A successful fetch is stored
 * by putCache and delivered to every callback that joined the same pending load. Concurrent
 * callers for one key are merged: pendingLoads collects callbacks during a network fetch, and
 * loadingKeys lets one thread read the disk while the others poll.
 */
package sh.lilith.lilithchat.net.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import sh.lilith.lilithchat.core.cache.DiskCache;
import android.util.LruCache;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.lib.util.ByteArrayBuffer;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * json请求的缓存
 */
public class ResponseCache {

    private static final int DEF_MEMORY_CACHE_SIZE = 1024 * 1024; // 1M, minimum memory cache size
    private static final int DEF_DISK_CACHE_SIZE = 2 * 1024 * 1024; // 2M, minimum disk cache size

    /** 内存缓存 */
    private LruCache<String, CacheEntry> memoryCache;
    /** 磁盘缓存 */
    private DiskCache diskCache;

    /** 缓存命名空间 */
    private String namespace;
    /**
     * May be null; loadNetwork then fails every waiter with code 551 instead of fetching.
     */
    private NetworkLoader loader;

    /** 线程池 */
    private ExecutorService executor;

    /** 存放请求当前正在加载的响应项key，用于避免重复加载 */
    private final Map<String, List<ResponseCallback<?>>> pendingLoads = new HashMap<String, List<ResponseCallback<?>>>();
    /**
     * Holds a key only while the first thread in loadOrWait reads it from disk; other readers of
     * that key poll this map every 5 ms.
     */
    private final Map<String, Boolean> loadingKeys = new HashMap<>();
    /**
     * Guards creation of diskCache: disk paths wait on it until the constructor's pool task sets
     * the field and calls notifyAll.
     */
    private final Object lock = new Object();

    /**
     * Uses a pool with 2 core threads and a maximum of 4.
     */
    public ResponseCache(File cacheDir, NetworkLoader loader, int memCacheSize, int diskCacheSize) {
        this(cacheDir, loader, memCacheSize, diskCacheSize, 2, 4);
    }

    public ResponseCache(File cacheDir, NetworkLoader loader,
                         int memCacheSize, int diskCacheSize,
                         int minThreadPoolSize, int maxThreadPoolSize) {
        super();
        new Handler(Looper.getMainLooper());
        this.loader = loader;
        // With an unbounded queue, tasks wait in the queue once the core threads are busy, so no
        // more than minThreadPoolSize threads are started.
        executor = new ThreadPoolExecutor(minThreadPoolSize, maxThreadPoolSize,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Executors.defaultThreadFactory());

        // Sizes below the minimums are raised, e.g. a requested 500000 bytes of memory becomes
        // 1048576.
        if (memCacheSize < DEF_MEMORY_CACHE_SIZE) {
            memCacheSize = DEF_MEMORY_CACHE_SIZE;
        }
        if (diskCacheSize < DEF_DISK_CACHE_SIZE) {
            diskCacheSize = DEF_DISK_CACHE_SIZE;
        }

        initCaches(cacheDir, memCacheSize, diskCacheSize);
    }

    private void initCaches(final File cacheDir, final int memCacheSize, final int diskCacheSize) {
        // Capacity is counted in bytes, because sizeOf returns each entry's UTF-8 payload length
        // through resolveValues.
        memoryCache = new LruCache<String, CacheEntry>(memCacheSize) {
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                return value.resolveValues();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                Logger.log(">>>>> memory entry removed: " + key + ", " +
                        evicted + ", " + size());
            }
        };

        // The disk cache is created off the calling thread; until it exists, diskCache is null and
        // the disk paths below wait on lock.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (diskCache == null) {
                    synchronized (lock) {
                        diskCache = new DiskCache(cacheDir, diskCacheSize);
                        // Wakes threads waiting in putCache, clearAll, invalidate or loadFromDisk.
                        lock.notifyAll();
                    }
                    Logger.log(">>>>> DiskCacheWrapper created!");
                }
            }
        });
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * 请求某个key的值
     */
    public JSONObject requestSync(KeyTemplate keyTemplate, Object... params) {
        Logger.logFormat(">>>>> HTTP request: %s", keyTemplate.getBaseKey());

        // The same template and params give the same key, so all callers share one entry.
        String cacheKey = keyTemplate.build(params);

        CacheEntry entry = getCached(cacheKey, false);
        // Only a missing memory entry falls through to the disk; an expired memory entry is
        // returned as it is, and this method never goes to the network.
        if ((entry == null || isExpired(entry))) {
            entry  = entry != null ? entry : loadOrWait(cacheKey, false);
        }

        // Null when the key is in neither memory nor disk, or when a network load for it is
        // already pending.
        return entry != null ? entry.data : null;
    }

    /**
     * 请求某个key的值(可以设定同步或异步)
     */
    public void request(final KeyTemplate keyTemplate,
                        final boolean forceNetwork,
                        final boolean notifyStale,
                        final boolean async,
                        final ResponseCallback callback,
                        final Object... params) {

        Logger.logFormat(">>>>> HTTP request: %s", keyTemplate.getBaseKey());

        final String cacheKey = keyTemplate.build(params);
        // forceNetwork skips both the memory and disk lookups and goes straight to loadNetwork.
        if (!forceNetwork) {
            CacheEntry entry = getCached(cacheKey, false);
            if (entry != null) {
                // A memory hit is delivered before any refresh starts, with fromCache true and
                // code 0.
                dispatch(entry.data, true, entry.expiresAt, 0, null, callback, async);
                // An expired hit triggers a refresh; the callback hears the fresh result only when
                // notifyStale is set, otherwise the refresh only updates the cache.
                if (isExpired(entry)) {
                    runAsync(async, new Runnable() {
                        @Override
                        public void run() {
                            loadNetwork(cacheKey, keyTemplate, async, notifyStale ? callback : null, params);
                        }
                    });
                }
                return;
            }
        }

        // With async, the disk and network work runs on the pool; otherwise it runs on the calling
        // thread.
        runAsync(async, new Runnable() {
            @Override
            public void run() {
                if (!forceNetwork) {
                    // Also null while a network load for the key is pending, which sends this
                    // request into loadNetwork to join it.
                    CacheEntry entry = loadOrWait(cacheKey, false);
                    if (entry != null) {
                        dispatch(entry.data, true, entry.expiresAt, 0, null, callback, async);
                        if (isExpired(entry)) {
                            loadNetwork(cacheKey, keyTemplate, async, notifyStale ? callback : null, params);
                        }
                        return;
                    }
                }
                loadNetwork(cacheKey, keyTemplate, async, callback, params);
            }
        });
    }

    private void loadNetwork(final String key, final KeyTemplate keyTemplate, final boolean async,
                             final ResponseCallback callback, final Object... params) {
        // An empty key fails at once without being registered in pendingLoads.
        if (key == null || "".equals(key)) {
            if (callback != null) {
                callback.onResult(null, false, 0, 551, "key is empty");
            }
            return;
        }

        // The first caller for a key registers a list and does the load; later callers only add
        // their callback and return, so one fetch serves them all.
        synchronized (pendingLoads) {
            List<ResponseCallback<?>> pendingCallbacks = pendingLoads.get(key);
            if (pendingCallbacks != null) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }

                if (Logger.enabled) {
                    Logger.log(">>>> there is already a task running for key: " + key +
                            ", " + keyTemplate.getBaseKey());
                }
                return;
            } else {
                // The list is created even when callback is null, so a refresh with no listener
                // still blocks duplicate loads.
                pendingCallbacks = new ArrayList<ResponseCallback<?>>();
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
                pendingLoads.put(key, pendingCallbacks);
            }
        }

        if (Logger.enabled) {
            Logger.log(">>>> load data: " + key + ", " + keyTemplate.getBaseKey());
        }

        if (loader == null) {
            notifyWaiters(key, null, false, 0, 551,
                    "NetworkDataLoader not set.", async);
            return;
        }

        // Example: namespace "v2/" and base key "user" give tag "v2/user"; without a namespace the
        // base key is used alone.
        String tag = namespace != null ? namespace + keyTemplate.getBaseKey() : keyTemplate.getBaseKey();
        NetworkResponse response;
        try {
            response = loader.load(tag, keyTemplate.toJson(params).toString());
        } catch (Throwable th) {
            // Waiters are failed and the pending list removed before the error is rethrown, so a
            // later request for the key can start a new load.
            notifyWaiters(key, null, false, 0, 551,
                    "requesting data failed.", async);
            throw th;
        }
        if (response == null) {
            notifyWaiters(key, null, false, 0, 551,
                    "requesting data failed.", async);
            return;
        }

        // Only code 0 is cached; any other code reaches the waiters with expiresAt 0, and nothing
        // is stored.
        if (response.code == 0) {
            // The template version is the ttl: version 300 at current time 1000 s gives expiresAt
            // 1300.
            CacheEntry entry = putCache(key, response.data, keyTemplate.getVersion(), async);
            notifyWaiters(key, response.data, false, entry.expiresAt, response.code,
                    response.message, async);
        } else {
            notifyWaiters(key, response.data, false, 0, response.code,
                    response.message, async);
        }
    }

    private void notifyWaiters(String key, Object data, boolean fromCache, int expiresAt, int code,
                               String message, boolean async) {
        List<ResponseCallback<?>> pendingCallbacks;
        synchronized (pendingLoads) {
            // Removing the list under the lock ends the pending load, so a request that arrives
            // after this starts a fresh load instead of joining a finished one.
            pendingCallbacks = pendingLoads.remove(key);
        }

        // Callbacks run after the lock is released, so slow callbacks do not hold up threads
        // registering new loads.
        if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
            for (int i=0; i<pendingCallbacks.size(); i++) {
                ResponseCallback callback = pendingCallbacks.get(i);
                dispatch(data, fromCache, expiresAt, code, message, callback, async);
            }
        }
    }

    public <T> void dispatch(final T data, final boolean fromCache, final int expiresAt,
                             final int code, final String message,
                             final ResponseCallback<T> callback, boolean async) {
        // 同步调用直接回调, 异步调用且不在主线程时需要发送到主线程执行
        if (callback == null) return;
        // Only async calls made off the main looper are reposted to the BackgroundExecutor
        // handler; sync calls and calls already on the main thread invoke the callback directly.
        if (async && Looper.getMainLooper() != Looper.myLooper()) {
            BackgroundExecutor.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(data, fromCache, expiresAt, code, message);
                }
            });
        } else {
            callback.onResult(data, fromCache, expiresAt, code, message);
        }
    }

    /**
     * With checkExpiration, an expired entry is dropped from memory and disk but is still returned
     * to this caller.
     */
    public CacheEntry getCached(String key, boolean checkExpiration) {
        CacheEntry entry = memoryCache.get(key);
        if (Logger.enabled) {
            Logger.log(">>>>> hit cache data: " + (entry != null));
        }

        if (entry != null) {
            if (checkExpiration) {
                if (isExpired(entry)) {
                    memoryCache.remove(key);
                    diskCache.remove(key);
                }
            }
            return entry;
        }
        return null;
    }

    /**
     * The memory insert happens at once; the disk write follows, on the pool when async is set.
     */
    public CacheEntry putCache(final String key, JSONObject data, final int ttl, boolean async) {
        if (key == null || "".equals(key)) {
            return null;
        }

        // Expiry is stored as whole Unix seconds, the same unit isExpired compares against.
        final CacheEntry entry = new CacheEntry(data, (int)(System.currentTimeMillis() / 1000) + ttl);
        memoryCache.put(key, entry);
        runAsync(async,
                new Runnable() {
                    @Override
                    public void run() {
                        if (diskCache == null) {
                            synchronized (lock) {
                                // The loop re-checks after each wake-up; an interrupt is ignored
                                // and the wait resumes.
                                while (diskCache == null) {
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                        // Passes the entry as the write callback; its writeTo emits the UTF-8
                        // bytes captured at construction.
                        diskCache.write(key, ttl, entry);
                    }
                }
        );

        return entry;
    }

    public void clearAll() {
        // The memory eviction also runs on the pool, so nothing is cleared yet when this returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (diskCache == null) {
                    synchronized (lock) {
                        while (diskCache == null) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                diskCache.clear();
                memoryCache.evictAll();
            }
        });
    }

    /**
     * Memory is cleared at once; the disk removal follows, on the pool when async is set.
     */
    public void invalidate(final String key, boolean async) {
        memoryCache.remove(key);
        runAsync(async,
                new Runnable() {
                    @Override
                    public void run() {
                        if (diskCache == null) {
                            synchronized (lock) {
                                while (diskCache == null) {
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                        diskCache.remove(key);
                    }
                }
        );
    }

    public CacheEntry loadOrWait(final String key, boolean checkExpiration) {
        // A pending network load will reach its callbacks, so returning null lets the caller join
        // it through loadNetwork.
        synchronized (pendingLoads) {
            List<ResponseCallback<?>> list = pendingLoads.get(key);
            if (list != null) return null;
        }

        Boolean cur = null;
        synchronized (loadingKeys) {
            // The check and the put happen under one lock, so exactly one thread claims the disk
            // read for a key; cur is null only for that thread.
            if ((cur = loadingKeys.get(key)) == null) {
                loadingKeys.put(key, Boolean.TRUE);
            }
        }

        if (cur == null) {
            if (Logger.enabled) {
                Logger.log(">>>>> sync1 on key: " + key);
            }
            // On a hit, loadFromDisk puts the entry in memory before the key is released, which is
            // what the waiting threads read below.
            CacheEntry entry = loadFromDisk(key, checkExpiration);
            synchronized (loadingKeys) {
                loadingKeys.remove(key);
            }
            return entry;
        }

        if (Logger.enabled) {
            Logger.log(">>>>> sync2 on key: " + cur);
        }

        // Polls every 5 ms until the first reader finishes; waiters then get null if that read
        // missed.
        while (isLoading(key)) {
            SystemClock.sleep(5);
        }

        // Also null if the entry was evicted or removed from memory after the read.
        return memoryCache.get(key);
    }

    private boolean isLoading(String key) {
        synchronized (loadingKeys) {
            return loadingKeys.get(key) != null;
        }
    }

    /**
     * Blocks until the disk cache exists, then reads into an entry whose hooks cache a hit in
     * memory.
     */
    private CacheEntry loadFromDisk(final String key, final boolean checkExpiration) {
        if (diskCache == null) {
            synchronized (lock) {
                while (diskCache == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // The subclass hooks the disk read, so a hit lands in memory and, when asked, an expired
        // entry is purged once its expiry is set.
        final CacheEntry entry = new CacheEntry() {
            @Override
            public boolean readFrom(FileInputStream stream) {
                if (stream == null) return false;

                boolean hit = super.readFrom(stream);
                // 读取成功后放入内存缓存
                if (hit) {
                    // Stores this same object, so the entry returned below is the one held in
                    // memory.
                    memoryCache.put(key, this);
                }
                return hit;
            }

            @Override
            public void computeValue(int expiredAt) {
                super.computeValue(expiredAt);
                // 需要检查过期时, 过期的缓存从内存和磁盘中清除
                if (checkExpiration && isExpired(this)) {
                    memoryCache.remove(key);
                    diskCache.remove(key);
                }
            }
        };

        // The entry is returned only when read reports a hit.
        boolean hit = diskCache.read(key, entry);
        return hit ? entry : null;
    }

    private boolean isExpired(CacheEntry entry) {
        long curTime = System.currentTimeMillis() / 1000;
        // The comparison is strict, so an entry is still fresh during its expiry second: expiresAt
        // 1300 counts as expired from 1301.
        return entry.expiresAt < curTime;
    }

    /**
     * In sync mode the task runs inline, so disk waits and network loads block the caller.
     */
    private void runAsync(boolean async, Runnable runnable) {
        if (async) {
            executor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Holds one response and its expiry, and serves as its own read and write callback for the
     * disk cache. size drives the LRU weighting, and bytes are kept only until written.
     */
    public static class CacheEntry implements DiskCache.ReadCallback, DiskCache.WriteCallback {

        private int size;
        private byte[] bytes;

        protected JSONObject data;
        protected int expiresAt;

        public CacheEntry() {
        }

        /**
         * Encodes the payload to UTF-8 up front, so size is known for LRU weighting and writeTo
         * needs no conversion; if encoding fails, size stays 0 and bytes null.
         */
        public CacheEntry(JSONObject data, int expiresAt) {
            this.data = data;
            this.expiresAt = expiresAt;

            try {
                bytes = data.toString().getBytes("utf-8");
                size = bytes.length;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the payload byte count that the memory cache's sizeOf uses.
         */
        public int resolveValues() {
            return size;
        }

        @Override
        public boolean readFrom(FileInputStream stream) {
            if (stream == null) return false;

            ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
            IoUtils.copyStream(stream, buffer);
            // Size is the raw byte count read, whether or not parsing succeeds.
            size = buffer.size();
            try {
                String jsonStr = new String(buffer.getBuffer(), 0, buffer.size(), "utf-8");
                jsonStr = jsonStr.trim();

                // Only text that starts with an object brace is parsed; anything else leaves data
                // null, and the read counts as a miss.
                if (jsonStr.startsWith("{")) {
                    data = new JSONObject(jsonStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(buffer);
            }

            return data != null;
        }

        @Override
        public boolean writeTo(OutputStream stream) {
            if (stream == null || bytes == null) return false;
            try {
                stream.write(bytes);
                // The bytes are dropped after one write, so a second writeTo, or one on an entry
                // loaded from disk, returns false.
                bytes = null;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void computeValue(int expiredAt) {
            // Stores the given value as expiresAt in Unix seconds; loadFromDisk overrides this to
            // purge expired entries.
            this.expiresAt = expiredAt;
        }
    }

}

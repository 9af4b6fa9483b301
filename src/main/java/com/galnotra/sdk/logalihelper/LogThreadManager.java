/*
 * Holds the SDK's shared background executors, created lazily under the instance lock and rebuilt
 * on demand after shutdown. Both pools use a SynchronousQueue, which has no capacity, so a task
 * that finds no free thread is rejected and FallbackRejectionHandler reposts it to a single
 * HandlerThread. The stopped flag, set by shutdown and cleared by markRunning, decides whether
 * rejected tasks are reposted or dropped.
 */
package com.galnotra.sdk.logalihelper;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 日志SDK线程池管理类
 */
public class LogThreadManager {
    public ThreadPoolExecutor logExecutor;
    public ThreadPoolExecutor ioExecutor;
    public HandlerThread handlerThread;
    public volatile boolean stopped = false;

    /**
     * Nulls each field after shutting it down, so the next getter call builds a fresh executor or
     * handler thread. Tasks already running are left to finish.
     */
    public synchronized void shutdown() {
        stopped = true;
        if (ioExecutor != null) {
            ioExecutor.shutdown();
            ioExecutor = null;
        }
        if (logExecutor != null) {
            logExecutor.shutdown();
            logExecutor = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public void markRunning() {
        stopped = false;
    }

    public static final int backupThreadId = 0;
    public static final Map<Integer, String> threadNames;
    static {
        threadNames = new HashMap<>();
        threadNames.put(backupThreadId, "logger_backup");
    }

    /**
     * Starts the fallback thread on first use; each call returns a new Handler on the same Looper,
     * so all overflow tasks run one after another on that thread.
     */
    private Handler obtainHandler() {
        synchronized (this) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread(threadNames.get(backupThreadId));
                handlerThread.start();
            }
            return new Handler(handlerThread.getLooper());
        }
    }

    public static volatile LogThreadManager instance;

    public static LogThreadManager getInstance() {
        if (instance == null) {
            synchronized (LogThreadManager.class) {
                if (instance == null) {
                    instance = new LogThreadManager();
                }
            }
        }
        return instance;
    }

    public ThreadPoolExecutor getLogExecutor() {
        synchronized (this) {
            if (logExecutor == null) {
                // Core size 0 and max 2: threads are created per task up to two and end after 60 s
                // idle, so a third concurrent task is rejected to the fallback thread.
                logExecutor = new ThreadPoolExecutor(0, 2, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),new FallbackRejectionHandler());
            }
        }
        return logExecutor;
    }

    public ThreadPoolExecutor getIoExecutor() {
        synchronized (this) {
            if (ioExecutor == null) {
                // Three fixed threads; a fourth concurrent task is rejected and moved to the
                // fallback thread.
                ioExecutor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>()
                        , new FallbackRejectionHandler());
            }
        }

        return ioExecutor;
    }

    public class FallbackRejectionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // After shutdown, rejected tasks are dropped instead of reviving the handler thread.
            if (!stopped) {
                Handler handler = obtainHandler();
                if (handler != null) {
                    handler.post(runnable);
                }
            }
        }
    }
}

/*
 * Hands out two lazily created thread pools and a backup HandlerThread that takes tasks the pools
 * reject. Both pools use a SynchronousQueue, so a task is rejected whenever no thread is free and
 * the pool is at its maximum. LocalRejectedExecutionHandler then posts it to the backup thread,
 * which runs overflow tasks one at a time. onDestroy shuts everything down and sets a flag that
 * makes later rejections be dropped. onCreate clears that flag and discards the stopped pools so
 * the getters build new ones.
 */
package com.galnotra.sdk.logalihelper.helper;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutorHelper: 提供通用的长任务和短任务的executor 进行返回， <br> 整个线程池在停止时都是需要手动进行调用 shutdown 方法;<br>
 * 这个方法可以参考 ThreadPoolExecutor 的 shutdown 机制， 一旦被调用 内部工作将会被停止，并且 不能再接受新的任务 <br>
 */
public class ThreadPoolExecutorHelper {

    /**
     * Key into THREAD_MAP that supplies the backup thread's name.
     */
    private static final int BACKUP_THREAD = 0;

    /**
     * 线程对应名API，用以标识名字
     */
    private static final Map<Integer, String> THREAD_MAP = new HashMap<>();

    static {
        THREAD_MAP.put(BACKUP_THREAD, "logger_backup");
    }

    private ThreadPoolExecutor mShortTaskExecutor;

    private ThreadPoolExecutor mLongTaskExecutor;

    /**
     * Read by the rejection handler on pool threads without taking the lock, so it is volatile.
     */
    private volatile boolean bDestroyed = false;

    /**
     * Created on the first rejection, not when the helper is built.
     */
    private HandlerThread mBackUpThread;

    private ThreadPoolExecutorHelper() {

    }

    private static volatile ThreadPoolExecutorHelper sInstance;

    public static ThreadPoolExecutorHelper getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolExecutorHelper.class) {
                if (sInstance == null) {
                    sInstance = new ThreadPoolExecutorHelper();
                }
            }
        }

        return sInstance;
    }

    /**
     * Between this call and onCreate, the getters still return the shut-down pools; anything
     * submitted to them is rejected and, because the flag is set, discarded.
     */
    public void onDestroy() {
        bDestroyed = true;

        if (mShortTaskExecutor != null) {
            mShortTaskExecutor.shutdown();
        }

        if (mLongTaskExecutor != null) {
            mLongTaskExecutor.shutdown();
        }

        if (mBackUpThread != null) {
            mBackUpThread.quit();
        }
    }

    /**
     * The lock ensures that only one backup thread is started even if both pools reject at once.
     * getLooper waits until the thread's looper is ready, and a new Handler is created on every
     * call.
     */
    private Handler getBackupThreadHandler() {
        HandlerThread thread;
        synchronized (this) {
            if (mBackUpThread == null) {
                mBackUpThread = new HandlerThread(THREAD_MAP.get(BACKUP_THREAD));
                mBackUpThread.start();
            }
            thread = mBackUpThread;
        }

        return new Handler(thread.getLooper());
    }

    private class LocalRejectedExecutionHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // if !bDestroyed, need take away this task, otherwise, do nothing
            if (!bDestroyed) {
                Handler handler = getBackupThreadHandler();
                if (handler != null) {
                    handler.post(r);
                }
            }
        }
    }

    /**
     * 获取短时间的线程池工作者, 这里比较适合短时间用于相关的处理
     *
     * @return 核心线程数与最大线程数均为 3 的线程池，被拒绝的任务交给备用线程处理<br>
     */
    public ThreadPoolExecutor getShortTaskExecutor() {
        synchronized (this) {
            if (mShortTaskExecutor == null) {
                // Three fixed threads; with a synchronous queue, a fourth concurrent task is
                // rejected and runs on the backup thread instead. Because core equals max, the
                // 60-second keep-alive never retires any of the three threads.
                mShortTaskExecutor = new ThreadPoolExecutor(3, 3, 60,
                        TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                        new LocalRejectedExecutionHandler());
            }
        }
        return mShortTaskExecutor;
    }


    /**
     * @return 获取长时间的线程池工作者,最多两个线程，空闲超过 60s 的线程会被回收
     */
    public ThreadPoolExecutor getLongTaskExecutor() {
        synchronized (this) {
            if (mLongTaskExecutor == null) {
                // With no core threads, a task is handed to an idle waiting thread if there is
                // one, otherwise a new thread starts while fewer than two exist; a third
                // concurrent task is rejected. Idle threads end after 60 seconds, so the pool can
                // shrink to zero.
                mLongTaskExecutor = new ThreadPoolExecutor(0, 2, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new LocalRejectedExecutionHandler());
            }
        }
        return mLongTaskExecutor;
    }

    public void onCreate() {
        // Resets the flag, so rejected tasks are again posted to the backup thread. Pools and the
        // backup thread stopped by onDestroy are dropped here and recreated on next use.
        synchronized (this) {
            if (bDestroyed) {
                mShortTaskExecutor = null;
                mLongTaskExecutor = null;
                mBackUpThread = null;
            }
            bDestroyed = false;
        }
    }
}

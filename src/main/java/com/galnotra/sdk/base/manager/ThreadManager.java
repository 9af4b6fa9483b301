/*
 * Hands out the SDK's execution contexts: a static main-looper handler and a cached thread pool
 * created with the instance. Two HandlerThread-backed handlers and a single-thread scheduler are
 * created on first request. Those getters are synchronized, so concurrent first calls still start
 * one thread each. Only the most recent scheduled task is tracked, so
 * cancelScheduleExecutorService stops just that one.
 */
package com.galnotra.sdk.base.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: a pool for short tasks, a thread for protocol requests, a sub thread for
 * other background work, and a scheduler for repeated work.
 */
public class ThreadManager {

    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public final ExecutorService shortTaskExecutor = Executors.newCachedThreadPool();
    private Handler protoThreadHandler;
    private Handler subThreadHandler;
    public ScheduledExecutorService scheduledExecutor;
    public ScheduledFuture<?> scheduledFuture;

    public static Handler getUIHandler() {
        return uiHandler;
    }

    public ExecutorService getShortTaskExecutor() {
        return shortTaskExecutor;
    }

    public synchronized Handler getProtoThreadHandler() {
        if (protoThreadHandler == null) {
            protoThreadHandler = newThreadHandler("lilith_sdk_proto");
        }
        return protoThreadHandler;
    }

    public synchronized Handler getSubThreadHandler() {
        if (subThreadHandler == null) {
            subThreadHandler = newThreadHandler("lilith_sdk_sub");
        }
        return subThreadHandler;
    }

    /**
     * Each call schedules a new fixed-rate task and overwrites scheduledFuture. An earlier task
     * keeps running and can then only be stopped through the future that was returned to its
     * caller.
     */
    public synchronized ScheduledFuture<?> getScheduleExecutor(Runnable task, long initialDelay, long period, TimeUnit unit) {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        scheduledFuture = scheduledExecutor.scheduleAtFixedRate(task, initialDelay, period, unit);
        return scheduledFuture;
    }

    public synchronized void cancelScheduleExecutorService() {
        if (scheduledFuture != null) {
            // cancel(false) lets a run already in progress finish. The executor thread itself
            // stays alive for later schedules.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    private static Handler newThreadHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}

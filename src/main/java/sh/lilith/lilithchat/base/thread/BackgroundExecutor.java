/*
 * Static entry points route each Runnable to one of three executors, all made when the class
 * loads, or to a main-looper Handler made on first use. Most methods are same-shaped aliases: five
 * hand work to the cached pool, two to the single serial thread, and three delayed ones wait on
 * the timer thread and then pass the task to the pool. Periodic work alone runs on the timer
 * thread itself.
 */
package sh.lilith.lilithchat.base.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.threading.PoolThreadFactory;

/**
 * The chat module's threads: a background pool, one serial thread (also used for database work),
 * a scheduler for delayed and periodic work, and the main-thread handler. Delays are in
 * milliseconds.
 */
public final class BackgroundExecutor {
    /**
     * A cached pool starts a new thread whenever none is idle and reuses idle ones, so the number
     * of threads has no upper bound.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new PoolThreadFactory(Thread.NORM_PRIORITY, "llc-bg"));
    /**
     * One thread takes tasks in the order they arrive, so database work and runSerially tasks
     * never overlap with each other.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(new PoolThreadFactory(Thread.NORM_PRIORITY, "llc-serial"));
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(new PoolThreadFactory(Thread.NORM_PRIORITY, "llc-timer"));
    private static Handler mainHandler;

    private BackgroundExecutor() {
    }

    public static void execute(Runnable r) {
        POOL.execute(r);
    }

    public static void executeAsync(Runnable r) {
        POOL.execute(r);
    }

    public static void runInBackground(Runnable r) {
        POOL.execute(r);
    }

    public static void runAsync(Runnable r) {
        POOL.execute(r);
    }

    public static void post(Runnable r) {
        POOL.execute(r);
    }

    /** Runs tasks one after another, in the order they were given. */
    public static void runSerially(Runnable r) {
        SERIAL.execute(r);
    }

    public static void runInDbThread(Runnable r) {
        SERIAL.execute(r);
    }

    public static void executeDelayed(long delayMs, final Runnable r) {
        // The timer thread only forwards r to the pool, so a slow r never holds up other timers;
        // with delayMs 500, r is queued on the pool after about 500 ms.
        SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                POOL.execute(r);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void postDelayed(long delayMs, Runnable r) {
        executeDelayed(delayMs, r);
    }

    public static void runInBackgroundDelayed(long delayMs, Runnable r) {
        executeDelayed(delayMs, r);
    }

    public static void schedule(long initialDelayMs, long periodMs, Runnable r) {
        // Under scheduleAtFixedRate, a run longer than periodMs delays the next run rather than
        // overlapping it, and an exception thrown by r stops all later runs. A long r also delays
        // every pending delayed task.
        SCHEDULER.scheduleAtFixedRate(r, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a Handler.
     */
    public static synchronized Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Runs at once when already on the main thread, else posts. */
    public static void runOnMainThread(Runnable r) {
        // Running inline means the caller's next statement already sees r's effects; from any
        // other thread the call returns before r runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }

    public static void runOnUiThread(Runnable r) {
        runOnMainThread(r);
    }

    public static void runOnMainThreadDelayed(long delayMs, Runnable r) {
        // Posts even when called on the main thread, unlike runOnMainThread.
        getHandler().postDelayed(r, delayMs);
    }
}

/*
 * A process-wide rate limiter built on SystemClock.elapsedRealtime, which counts time since boot
 * and is not affected by wall-clock changes. Both acquire methods share the single nextAllowedTime
 * deadline, so a long acquire also blocks short acquires for a full minute. The singleton is
 * created lazily with double-checked locking on a volatile field.
 */
package com.galnotra.sdk;

import android.os.SystemClock;

public class RequestThrottle {
    public static final long SHORT_INTERVAL_MS = 5000L;
    public static final long LONG_INTERVAL_MS = 60 * 1000L;
    public volatile long nextAllowedTime = 0L;

    public static volatile RequestThrottle INSTANCE;

    public static RequestThrottle getInstance() {
        if (INSTANCE == null) {
            synchronized (RequestThrottle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RequestThrottle();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Example: with the deadline at 0 and now at 10000, this returns true and moves the deadline
     * to 15000. A call at now 15000 returns false because the test is strict, and one at 15001
     * succeeds.
     */
    public synchronized boolean tryAcquireShort() {
        long now = SystemClock.elapsedRealtime();
        if (now > nextAllowedTime) {
            nextAllowedTime = now + SHORT_INTERVAL_MS;
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean tryAcquireLong() {
        long now = SystemClock.elapsedRealtime();
        if (now > nextAllowedTime) {
            nextAllowedTime = now + LONG_INTERVAL_MS;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result is positive while blocked. An acquire succeeds only once this value is negative,
     * because at 0 the strict comparison still fails.
     */
    public long getRemainingMillis() {
        long now = SystemClock.elapsedRealtime();
        return nextAllowedTime - now;
    }

    /**
     * Resetting to 0 lets the next acquire succeed, since elapsedRealtime is positive after boot.
     */
    public void reset() {
        nextAllowedTime = 0L;
    }
}

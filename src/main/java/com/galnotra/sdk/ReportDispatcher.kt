package com.galnotra.sdk

import com.galnotra.sdk.common.util.LLog
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs reporting work off the caller's thread, one task at a time in the order given.
 */
object ReportDispatcher {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "ReportDispatcher").apply { isDaemon = true } }

    fun dispatch(action: Action) {
        executor.execute {
            try {
                action.invoke()
            } catch (e: Exception) {
                LLog.w("ReportDispatcher", "report failed", e)
            }
        }
    }

    /**
     * Waits (up to 5 s) until the tasks given so far have run.
     */
    fun flush() {
        try {
            executor.submit {}.get(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            LLog.w("ReportDispatcher", "flush failed", e)
        }
    }
}

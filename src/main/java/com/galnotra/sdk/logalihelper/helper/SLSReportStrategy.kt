package com.galnotra.sdk.logalihelper.helper

import com.galnotra.sdk.logalihelper.LogThreadManager

/**
 * How game logs are sent: built and handed to the log service off the caller's thread, in order.
 */
object SLSReportStrategy {

    fun send(task: Runnable) {
        LogThreadManager.getInstance().getLogExecutor().execute(task)
    }
}

/*
 * Runs a suspend block as a coroutine and reports its result to a callback; the returned task
 * cancels the job.
 */
@file:JvmName("CoroutineTaskKt")

package com.galnotra.sdk.core.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun <T> CoroutineScope.launchAsTask(
    taskName: String,
    callback: ResultCallback<T, Unit>,
    block: suspend () -> T
): Task {
    val job = this.launch {
        try {
            callback.callSuccess(block())
        } catch (e: GeneralException) {
            callback.callError(e.errCode, e.errMsg, Unit)
        } catch (e: Throwable) {
            // Any other throwable becomes code -1, with the task name before its message.
            callback.callError(-1, "$taskName error: ${e.message}", Unit)
        }
    }
    return cancellableTask { job.cancel() }
}

/*
 * Keeps pending callbacks by numeric id so a later success or error reaches each callback at most
 * once, because the callback is removed before it is invoked.
 */
package com.galnotra.sdk.core.async

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class CallbackRegistry<T, E> {

    private val callIdSeed = AtomicLong(0)
    private val callbackMap = ConcurrentHashMap<Long, ResultCallback<T, E>>()

    /**
     * 触发失败回调，至多触发一次
     */
    fun callError(callId: Long?, errCode: Int, errMsg: String, extra: E) {
        // Removing first means a repeated call, or one after the task was cancelled, finds nothing
        // and does nothing.
        removeCallback(callId)?.callError(errCode, errMsg, extra)
    }

    /**
     * 触发成功回调，至多触发一次
     */
    fun callSuccess(callId: Long?, data: T) {
        removeCallback(callId)?.callSuccess(data)
    }

    fun newCall(callback: ResultCallback<T, E>): CallbackTask {
        // The first id is 1, and each new call gets the next value.
        val callId = callIdSeed.incrementAndGet()
        callbackMap[callId] = callback
        return CallbackTask(callId, this)
    }

    /**
     * 返回被删除的callback
     */
    fun removeCallback(callId: Long?): ResultCallback<T, E>? {
        return callId?.let { callbackMap.remove(it) }
    }
}

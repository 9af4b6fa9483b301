package com.galnotra.sdk

import com.galnotra.sdk.core.async.ResultCallback

/**
 * A task of several requests that reports its end once to the callback it holds.
 */
abstract class CallbackTask<T, E> {
    private var callback: ResultCallback<T, E>? = null

    fun getCallback(): ResultCallback<T, E>? = callback

    fun setCallback(callback: ResultCallback<T, E>?) {
        this.callback = callback
    }
}

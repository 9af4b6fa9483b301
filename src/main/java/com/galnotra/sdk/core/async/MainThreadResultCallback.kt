/*
 * Wraps a callback so its result is delivered on the Android main thread, running at once when
 * already there and posting otherwise.
 */
package com.galnotra.sdk.core.async

import android.os.Handler
import android.os.Looper

class MainThreadResultCallback<T, E>(
    val delegate: ResultCallback<T, E>
) : ResultCallback<T, E> {

    companion object {
        /**
         * One handler on the main looper is shared by every wrapper.
         */
        val handler = Handler(Looper.getMainLooper())
    }

    private fun doOnMainThread(task: () -> Unit) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            task()
        } else {
            handler.post { task() }
        }
    }

    override fun onComplete(result: CallResult<T, E>) {
        doOnMainThread { delegate.onComplete(result) }
    }
}

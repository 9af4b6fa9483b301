/*
 * Wraps a callback for main-thread delivery unless it is already wrapped.
 */
@file:JvmName("MainThreadResultCallbackKt")

package com.galnotra.sdk.core.async

fun <T, E> ResultCallback<T, E>.onMainThread(): ResultCallback<T, E> {
    return if (this is MainThreadResultCallback) this else MainThreadResultCallback(this)
}

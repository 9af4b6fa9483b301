package com.galnotra.sdk.core.async

/**
 * A running asynchronous call; cancel stops its result from being delivered.
 */
fun interface Task {
    fun cancel()
}

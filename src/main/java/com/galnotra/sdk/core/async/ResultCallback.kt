package com.galnotra.sdk.core.async

/**
 * Receives the one result of an asynchronous call: CallResult.Success or CallResult.Error.
 */
fun interface ResultCallback<T, E> {
    fun onComplete(result: CallResult<T, E>)
}

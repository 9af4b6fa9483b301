/*
 * Adapts ResultCallback by unpacking each CallResult: a success hands its data to onSuccess, and
 * an error hands its code, message and extra value to onError.
 */
package com.galnotra.sdk.core.async

/**
 * A ResultCallback split into onSuccess and onError.
 */
abstract class SimpleResultCallback<T, E> : ResultCallback<T, E> {
    abstract fun onSuccess(data: T)

    abstract fun onError(errCode: Int, errMsg: String, extra: E)

    override fun onComplete(result: CallResult<T, E>) {
        when (result) {
            is CallResult.Success -> onSuccess(result.data)
            is CallResult.Error -> onError(result.errCode, result.errMsg, result.extra)
        }
    }
}

/*
 * Carries either a success value or an error code, message and extra.
 */
package com.galnotra.sdk.core.async

sealed class CallResult<T, E> {
    class Success<T, E>(val data: T) : CallResult<T, E>()
    class Error<T, E>(val errCode: Int, val errMsg: String, val extra: E) : CallResult<T, E>()
}

/*
 * Each function wraps an error or a value into a CallResult and passes it to onComplete.
 */
@file:JvmName("ResultCallbackKt")

package com.galnotra.sdk.core.async

/**
 * 触发失败回调
 */
fun <T, E> ResultCallback<T, E>.callError(errCode: Int, errMsg: String, extra: E) {
    return onComplete(CallResult.Error(errCode, errMsg, extra))
}

/**
 * 触发成功回调
 */
fun <T, E> ResultCallback<T, E>.callSuccess(data: T) {
    return onComplete(CallResult.Success(data))
}

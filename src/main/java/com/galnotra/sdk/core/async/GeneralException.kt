/*
 * Error with a code, message and optional extra, all three shown in its message.
 */
package com.galnotra.sdk.core.async

class GeneralException(
    val errCode: Int,
    val errMsg: String,
    val extra: Any? = null,
    cause: Throwable? = null
) : Exception("errCode=$errCode, errMsg=$errMsg, extra=$extra", cause)

/*
 * Turns a callback-style call into a suspending one: the block gets a callback that resumes the
 * coroutine with the data or with a GeneralException built from the error, and cancelling the
 * coroutine cancels the task the block returned.
 */
@file:JvmName("ResulltCallbackCoroutineKt")

package com.galnotra.sdk.core.async

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T, E> suspendCall(
    block: (ResultCallback<T, E>) -> Task
): T = suspendCancellableCoroutine { cont ->
    try {
        val task = block.invoke(object : ResultCallback<T, E> {
            override fun onComplete(it: CallResult<T, E>) {
                when (it) {
                    is CallResult.Success<*, *> -> {
                        @Suppress("UNCHECKED_CAST")
                        cont.resume(it.data as T)
                    }

                    is CallResult.Error<*, *> -> cont.resumeWithException(
                        GeneralException(
                            it.errCode,
                            it.errMsg,
                            it.extra
                        )
                    )
                }
            }
        })
        cont.invokeOnCancellation { task.cancel() }
    } catch (e: GeneralException) {
        // Exceptions thrown by the block itself also fail the call; exceptions other than
        // GeneralException become code -1, with an empty message when they have none.
        cont.resumeWithException(e)
    } catch (e: Exception) {
        cont.resumeWithException(GeneralException(-1, e.message ?: "", cause = e))
    }
}

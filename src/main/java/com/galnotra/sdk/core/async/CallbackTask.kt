/*
 * Cancels by dropping its callback from the registry, so no later result arrives.
 */
package com.galnotra.sdk.core.async

class CallbackTask(
    val callId: Long,
    private val registry: CallbackRegistry<*, *>
) : Task {
    override fun cancel() {
        registry.removeCallback(callId)
    }
}

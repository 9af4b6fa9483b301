/*
 * A single shared task whose cancel has no effect.
 */
package com.galnotra.sdk.core.async

object EmptyTask : Task {
    override fun cancel() {
    }
}

/*
 * Holds a value that cancel clears to null, and other threads see the change.
 */
package com.galnotra.sdk.core.async

class ValueHolderTask<T>(@Volatile var value: T?) : Task {
    override fun cancel() {
        value = null
    }
}

/*
 * Builds a task whose cancel runs the given lambda on every call.
 */
@file:JvmName("TaskKt")

package com.galnotra.sdk.core.async

fun cancellableTask(onCancel: () -> Unit): Task {
    return object : Task {
        override fun cancel() {
            onCancel()
        }
    }
}

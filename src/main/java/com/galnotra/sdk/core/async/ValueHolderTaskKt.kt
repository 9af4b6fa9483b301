/*
 * Puts a value in a holder task, runs the block on that task, then returns it.
 */
@file:JvmName("ValueHolderTaskKt")

package com.galnotra.sdk.core.async

/**
* [value] 用任务持有，当任务取消时 [value] 被设置为null，低概率竞态条件也能立即被GC
*/
fun <T> withValueHolderTask(value: T?, block: ValueHolderTask<T>.() -> Unit): Task {
    val task = ValueHolderTask(value)
    block.invoke(task)
    return task
}

package com.galnotra.sdk

import com.galnotra.sdk.base.manager.ThreadManager

/**
 * Runs results for the game on the main thread.
 */
object TaskRunner {

    @JvmStatic
    fun post(task: Runnable) {
        ThreadManager.getUIHandler().post(task)
    }
}

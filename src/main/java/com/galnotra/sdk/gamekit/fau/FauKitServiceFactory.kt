/*
 * Keeps one FauKitServiceImpl, created lazily on the first read of instance and returned to every
 * later caller.
 */
package com.galnotra.sdk.gamekit.fau

class FauKitServiceFactory {
    companion object {
        private val _instance: FauKitService by lazy {
            FauKitServiceImpl()
        }

        @JvmStatic
        val instance: FauKitService
            get() = _instance
    }
}

/*
 * Hands out one IapServiceImpl, built on the first getInstance call and shared afterwards.
 */
package com.galnotra.sdk.payment.iap

class IapServiceFactory {
    companion object {
        private val lazyInstance = lazy {
            IapServiceImpl()
        }

        @JvmStatic
        fun getInstance(): IapService {
            return lazyInstance.value
        }
    }
}

/*
 * Hands out one shared TppService, built as a TppServiceImpl on the first getInstance call and
 * reused after that.
 */
package com.galnotra.sdk.payment.tpp

import kotlin.jvm.JvmStatic

class TppServiceFactory {
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls still create only
         * one instance.
         */
        private val lazyInstance = lazy {
            TppServiceImpl()
        }

        private fun loadInstance(): TppService {
            return lazyInstance.value
        }

        @JvmStatic
        fun getInstance(): TppService {
            return loadInstance()
        }
    }
}

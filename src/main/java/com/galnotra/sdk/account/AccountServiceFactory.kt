/*
 * Provides one process-wide AccountService, an AccountServiceImpl created lazily and thread-safely
 * on the first getInstance call.
 */
package com.galnotra.sdk.account

import com.galnotra.sdk.AccountServiceImpl

class AccountServiceFactory {
    companion object {
        private val _instance: AccountService by lazy {
            AccountServiceImpl()
        }

        @JvmStatic
        fun getInstance(): AccountService {
            return _instance
        }
    }
}

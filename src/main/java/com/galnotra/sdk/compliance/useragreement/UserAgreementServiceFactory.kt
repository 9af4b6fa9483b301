/*
 * Supplies one shared UserAgreementServiceImpl that is created on the first getInstance call.
 * Kotlin's default lazy delegate synchronizes that creation.
 */
package com.galnotra.sdk.compliance.useragreement

import com.galnotra.sdk.UserAgreementServiceImpl

class UserAgreementServiceFactory {
    companion object {
        private val _instance : UserAgreementService by lazy {  UserAgreementServiceImpl() }
        @JvmStatic
        fun getInstance() : UserAgreementService = _instance
    }
}

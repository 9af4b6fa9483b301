/*
 * Gives callers, including Java ones through a static method, the single shared ComplianceService
 * held in ComplianceServiceImpl.INSTANCE.
 */
package com.galnotra.sdk.compliance

import com.galnotra.sdk.ComplianceServiceImpl

class ComplianceServiceFactory {
    companion object {
        @JvmStatic
        fun getInstance(): ComplianceService {
            return ComplianceServiceImpl.INSTANCE
        }
    }
}

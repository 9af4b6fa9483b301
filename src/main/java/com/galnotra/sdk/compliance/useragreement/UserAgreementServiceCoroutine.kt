/*
 * Turns the callback-based checkAgreementStatusAsync into a suspend call that waits for the
 * callback supplied by suspendCall and returns a UserAgreementStatus.
 */
package com.galnotra.sdk.compliance.useragreement

import android.content.Context
import com.galnotra.sdk.core.async.suspendCall

suspend fun UserAgreementService.checkAgreementStatus(context: Context) = suspendCall<UserAgreementStatus, Unit> {
    checkAgreementStatusAsync(context, it)
}

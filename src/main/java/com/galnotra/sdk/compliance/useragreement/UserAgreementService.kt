package com.galnotra.sdk.compliance.useragreement

import android.content.Context
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

/**
 * The user agreement's links, and whether this player has accepted it.
 */
interface UserAgreementService {
    fun getUserAgreement(): UserAgreement

    fun checkAgreementStatusAsync(context: Context, callback: ResultCallback<UserAgreementStatus, Unit>): Task
}

/*
 * Answers agreement queries from local data. getUserAgreement reads the links from the runtime's
 * config, and checkAgreementStatusAsync answers at once from a shared-preferences flag.
 */
package com.galnotra.sdk

import android.content.Context
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.compliance.useragreement.UserAgreement
import com.galnotra.sdk.compliance.useragreement.UserAgreementService
import com.galnotra.sdk.compliance.useragreement.UserAgreementStatus
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.callSuccess

/**
 * The links come from the config; the acceptance is the protocol screen's record on this device.
 */
class UserAgreementServiceImpl : UserAgreementService {

    override fun getUserAgreement(): UserAgreement {
        val config = SDKRuntime.getInstance().configParmsInfo
        // The privacy and terms links become empty strings when unset; the other links are passed
        // as they are, null included.
        return UserAgreement(config.privacyUrl ?: "", config.termUrl ?: "", config.userRuleUrl,
            config.childrenSafetyUrl, config.personalInfoUrl, config.thirdShareInfoUrl, config.privacyOutlineUrl)
    }

    override fun checkAgreementStatusAsync(context: Context, callback: ResultCallback<UserAgreementStatus, Unit>): Task {
        // On a device where the flag was never written, it reads false and counts as not accepted.
        val accepted = context.getSharedPreferences(Constants.SPConstants.SP_NAME_VERSION_NOTIFY, Context.MODE_PRIVATE)
            .getBoolean(Constants.SPConstants.SP_KEY_IS_SHOWED_PROTOCOL, false)
        // callSuccess is called before EmptyTask is returned, so no work is left pending.
        callback.callSuccess(if (accepted) UserAgreementStatus.ACCEPTED else UserAgreementStatus.NOT_ACCEPTED)
        return EmptyTask
    }
}

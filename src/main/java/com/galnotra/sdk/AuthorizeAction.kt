package com.galnotra.sdk

import android.app.Activity
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.callError

/**
 * Third-party sign-in before a login or bind. A type the game did not switch on, or one with no
 * sign-in strategy in this build, fails with 40000011.
 */
class AuthorizeAction {
    fun authorize(activity: Activity, loginType: LoginType?, callback: ResultCallback<AuthorizationParams, Unit>?): Task {
        val reason = if (FeatureChecker.getInstance().isLoginTypeEnabled(loginType)) "no sign-in strategy" else "login type off"
        callback?.callError(40000011, "authorize $loginType: $reason", Unit)
        return EmptyTask
    }
}

package com.galnotra.sdk

import android.app.Activity
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess
import com.galnotra.sdk.core.async.onMainThread

/**
 * Third-party sign-in before a login or bind: the login type's strategy signs the player in with
 * its service and the login params it hands back are the authorization, reported on the main
 * thread. A type the game did not switch on, or one with no sign-in strategy, fails with 40000011.
 */
class AuthorizeAction {
    fun authorize(activity: Activity, loginType: LoginType?, callback: ResultCallback<AuthorizationParams, Unit>?): Task {
        val answer = callback?.onMainThread()
        if (!FeatureChecker.getInstance().isLoginTypeEnabled(loginType)) {
            answer?.callError(40000011, "authorize $loginType: login type off", Unit)
            return EmptyTask
        }
        val listener = object : BaseLoginStrategy.LoginListener {
            override fun onLoginSuccess(type: Int, params: Map<String, String>?, strategy: BaseLoginStrategy?) {
                answer?.callSuccess(AuthorizationParams(loginType, HashMap(params ?: emptyMap())))
            }

            override fun onLoginFail(errCode: Int, params: Map<String, String>?, strategy: BaseLoginStrategy?) {
                answer?.callError(errCode, "authorize $loginType failed", Unit)
            }
        }
        val strategy = FeatureChecker.getInstance().createLoginStrategy(activity, loginType, listener)
        if (strategy == null) {
            answer?.callError(40000011, "authorize $loginType: no sign-in strategy", Unit)
            return EmptyTask
        }
        strategy.doPreLogin(HashMap())
        return Task { SDKRuntime.getInstance().deleteObserver(strategy.lifecycleHandler) }
    }
}

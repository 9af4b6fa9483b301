/*
 * Handles mobile and third-party account calls on top of AbroadAccountActions.request and its
 * shared loginHandler. Params become a request map through loginParams. A params type it does not
 * map yields EmptyTask, and then the callback is never called. Auto-login is handed to
 * AbroadAccountActions.autoLogin. activeAccount sends a login with the saved current account's uid
 * and token.
 */
package com.galnotra.sdk

import android.app.Activity
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess

/**
 * The domestic account calls (mobile and third-party accounts), sent like AbroadAccountActions.
 */
object AccountActions {

    /**
     * Returns a fresh mutable map per call, or null for null params or any other type, for example
     * DomesticAutoLoginParams when it reaches bindAccount or resetAccount.
     */
    private fun loginParams(params: IAccountParams?): MutableMap<String, String>? = when (params) {
        is PhoneParams -> mutableMapOf("player_id" to params.phoneNum, "code" to params.verificationCode)
        is DomesticThirdPartyParams -> params.getAuthorizationParams().params.toMutableMap()
        is AuthParams -> params.authMap.toMutableMap()
        else -> null
    }

    /**
     * AuthParams and any other type get session id 0.
     */
    private fun sessionOf(params: IAccountParams?): Int = when (params) {
        is PhoneParams -> params.sessionId
        is DomesticThirdPartyParams -> params.getSessionId()
        else -> 0
    }

    fun loginOrRegister(activity: Activity, params: IAccountParams?, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        if (params is DomesticAutoLoginParams) {
            return AbroadAccountActions.autoLogin(activity, params, callback)
        }
        // An unmapped params type returns EmptyTask without sending and without calling back.
        val map = loginParams(params) ?: return EmptyTask
        // params cannot be null here because loginParams returned a map only for non-null params.
        val type = params!!.getType()
        map["type"] = type.loginType.toString()
        if (type.authType >= 0) map["auth_type"] = type.authType.toString()
        map["session_id"] = sessionOf(params).toString()
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(map)
        return AbroadAccountActions.request(Constants.ObserverConstants.CMD_LOGIN, { AbroadAccountActions.loginHandler.login(map, null, null) }) { ok, code, _ ->
            val user = (SDKRuntime.getInstance().getManager(0) as UserSession).getUser()
            // Unlike AbroadAccountActions.login, an ok answer with no user is reported with the
            // answer's own code, normally 0.
            if (ok && user != null) callback?.callSuccess(user) else callback?.callError(code, "login failed", ExtraInfo(type))
        }
    }

    fun bindAccount(activity: Activity, params: IAccountParams?, callback: ResultCallback<Unit, Unit>?): Task {
        val map = loginParams(params) ?: return EmptyTask
        map["type"] = params!!.getType().loginType.toString()
        val handler = SDKRuntime.getInstance().getHandler(1) as BindHandler
        // The command waited for must match the one BindHandler sends: bindMobile sends CMD_BIND
        // and bindThirdParty sends CMD_BIND_THIRD.
        val cmd = if (params is PhoneParams) Constants.ObserverConstants.CMD_BIND else Constants.ObserverConstants.CMD_BIND_THIRD
        return AbroadAccountActions.request(cmd, {
            if (params is PhoneParams) handler.bindMobile(map, null) else handler.bindThirdParty(map, null)
        }) { ok, code, _ -> if (ok) callback?.callSuccess(Unit) else callback?.callError(code, "bind failed", Unit) }
    }

    fun resetAccount(activity: Activity, params: IAccountParams?, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        val map = loginParams(params) ?: return EmptyTask
        val user = (SDKRuntime.getInstance().getManager(0) as UserSession).getUser()
        // Without a logged-in user, only the mapped login fields are sent.
        if (user != null) {
            map["app_uid"] = user.appUid.toString()
            map["app_token"] = user.appToken
        }
        return AbroadAccountActions.request(Constants.ObserverConstants.CMD_RESET_LOGIN, { AbroadAccountActions.loginHandler.sendAccountRequest(map) }) { ok, code, _ ->
            if (ok) callback?.callSuccess((SDKRuntime.getInstance().getManager(0) as UserSession).getUser())
            else callback?.callError(code, "reset login failed", ExtraInfo(params!!.getType()))
        }
    }

    fun sendPhoneCode(phoneNum: String?, callback: ResultCallback<Unit, Unit>?): Task {
        val handler = SDKRuntime.getInstance().getHandler(16) as VerifyCodeHandler
        // The code is requested with the mobile login's auth type.
        return AbroadAccountActions.request(Constants.ObserverConstants.CMD_SEND_CODE, { handler.requestVerifyCode(phoneNum, LoginType.TYPE_MOBILE_LOGIN.authType) }) { ok, code, _ ->
            if (ok) callback?.callSuccess(Unit) else callback?.callError(code, "send code failed", Unit)
        }
    }

    /**
     * Logs the current account in again; LoginHandler sends the activation code manager 0 holds.
     */
    fun activeAccount(callback: ResultCallback<Unit, Unit>?): Task {
        // The context is used only in the log line below.
        val activity = SDKRuntime.getInstance().applicationContext
        // With no saved current account, error 113 is reported at once and nothing is sent.
        val record = AccountManager.getCurrentAccount()
            ?: return EmptyTask.also { callback?.callError(113, "no saved account", Unit) }
        // A saved record with a null token sends an empty app_token.
        val map = mutableMapOf("type" to LoginType.TYPE_AUTO_LOGIN.loginType.toString(),
            "app_uid" to record.uid.toString(), "app_token" to (record.token ?: ""))
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(map)
        LLog.d("AccountActions", "activeAccount in $activity")
        return AbroadAccountActions.request(Constants.ObserverConstants.CMD_LOGIN, { AbroadAccountActions.loginHandler.login(map, null, null) }) { ok, code, _ ->
            if (ok) callback?.callSuccess(Unit) else callback?.callError(code, "active account failed", Unit)
        }
    }

    /**
     * Accounts are closed through the customer-service page ("action:close_account").
     */
    fun cancelAccount(name: String?, id: String?, callback: ResultCallback<Unit, Unit>?): Task {
        // Always fails with 40000011 and sends nothing.
        callback?.callError(40000011, "close account $name/$id through the customer service page", Unit)
        return EmptyTask
    }

    fun initWeibo(activity: Activity) {
        // Only logs; no Weibo setup is done.
        LLog.d("AccountActions", "initWeibo: no Weibo sign-in in this build")
    }
}

/*
 * Sends account commands (login, bind, checks, codes and password changes) and turns each observer
 * answer into one callback. Every public call builds a string map and sends it through a handler
 * from SDKRuntime. The call goes through request, which waits for the answer under the same
 * command number that the handler was asked to send. Login results come from the user that manager
 * 0 holds after the answer, not from the answer's data. The returned Task only stops listening for
 * the answer.
 */
package com.galnotra.sdk

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.ForgetPwdResult
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.callError
import com.galnotra.sdk.core.async.callSuccess
import org.json.JSONObject

/**
 * The international account calls: each sends its command through the SDK's handlers and reports
 * the answer that comes back to the observers to its callback once.
 */
object AbroadAccountActions {

    /**
     * This text is appended to the password before hashing, so the server receives MD5(password +
     * "PassHandler"). Changing it changes every hash sent.
     */
    private const val PASS_SALT = "PassHandler"

    /**
     * One shared LoginHandler is used by login, resetAccount and AccountActions alike.
     */
    @JvmStatic
    val loginHandler = LoginHandler()

    /**
     * Listens for the answer to cmd (args: success, errCode, params, data), then sends.
     */
    internal fun request(cmd: Int, send: () -> Unit, onAnswer: (Boolean, Int, JSONObject?) -> Unit): Task {
        // The observer removes itself on the first matching answer, so onAnswer runs at most once
        // per request.
        val observer = object : ThreadedUpdater() {
            override fun onUpdate(updateCmd: Int, args: Array<Any?>) {
                // Answers for other commands, and args with fewer than two entries or no Boolean
                // first, are ignored and the observer keeps waiting.
                if (updateCmd != cmd || args.size < 2 || args[0] !is Boolean) return
                SDKRuntime.getInstance().deleteObserver(this)
                // The code becomes 0 when args[1] is not an Int. The data is the first JSONObject
                // after the first two args, so with BindHandler's {success, errCode, params, data}
                // the params map is skipped and data is picked.
                onAnswer(args[0] as Boolean, (args[1] as? Int) ?: 0, args.drop(2).firstOrNull { it is JSONObject } as JSONObject?)
            }
        }
        // The observer is registered before send runs because a handler may answer synchronously,
        // as BindHandler does when no user is logged in. Sending first would miss that answer.
        SDKRuntime.getInstance().addObserver(observer)
        send()
        // Cancelling only removes the observer, so no callback follows, but the request already
        // sent is not withdrawn.
        return Task { SDKRuntime.getInstance().deleteObserver(observer) }
    }

    /**
     * Builds the answer for calls with no result value; a failure reports the code both as the
     * code and in the message "error <code>".
     */
    private fun <T> unitAnswer(callback: ResultCallback<Unit, T>?, extra: T): (Boolean, Int, JSONObject?) -> Unit = { ok, code, _ ->
        if (ok) callback?.callSuccess(Unit) else callback?.callError(code, "error $code", extra)
    }

    /**
     * Fetched on each call from handler slot 16 of the runtime; the cast fails if that slot holds
     * another type.
     */
    private fun verifyCodes(): VerifyCodeHandler = SDKRuntime.getInstance().getHandler(16) as VerifyCodeHandler

    private fun sender(): AccountRequestSender = SDKRuntime.getInstance().getHandler(5) as AccountRequestSender

    private fun md5Pass(pwd: String?): String = Md5Utils.md5(pwd + PASS_SALT)

    /**
     * Adds the login fields to the caller's map in place, then sends it with CMD_LOGIN through
     * loginHandler.
     */
    private fun login(type: LoginType, params: MutableMap<String, String>, sessionId: Int,
                      callback: ResultCallback<User?, ExtraInfo?>?): Task {
        params["type"] = type.loginType.toString()
        // auth_type is left out when the type's authType is negative.
        if (type.authType >= 0) params["auth_type"] = type.authType.toString()
        params["session_id"] = sessionId.toString()
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params)
        return request(Constants.ObserverConstants.CMD_LOGIN, { loginHandler.login(params, null, null) }) { ok, code, _ ->
            val user = (SDKRuntime.getInstance().getManager(0) as UserSession).getUser()
            // Success needs both ok and a user in manager 0; an ok answer with no user is reported
            // as error 10020000.
            if (ok && user != null) callback?.callSuccess(user)
            else callback?.callError(if (ok) 10020000 else code, "login failed", ExtraInfo(type))
        }
    }

    fun autoLogin(activity: Activity?, params: AutoLoginParams, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        val user = params.user
        // uid and token fall back to the saved current account separately, so one can come from
        // params.user and the other from the saved record.
        val uid = user?.appUid ?: AccountManager.getCurrentAccount()?.uid
        val token = user?.appToken ?: AccountManager.getCurrentAccount()?.token
        // Without both a uid and a token nothing is sent: the error 113 is reported at once and
        // the Task has nothing to cancel.
        if (uid == null || token == null) {
            callback?.callError(113, "no saved account", ExtraInfo(LoginType.TYPE_AUTO_LOGIN))
            return Task { }
        }
        return login(LoginType.TYPE_AUTO_LOGIN, mutableMapOf("app_uid" to uid.toString(), "app_token" to token),
            params.sessionId, callback)
    }

    fun loginEmail(activity: Activity?, params: EmailLoginParams, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        val map = mutableMapOf("player_id" to (params.account ?: ""))
        // A verification code takes precedence: when code is set, no password is sent at all.
        if (params.code != null) map["code"] = params.code!! else map["pass"] = md5Pass(params.password)
        if (params.isSubscribe) map["subscribe"] = "1"
        return login(params.getType(), map, params.sessionId, callback)
    }

    /**
     * toMutableMap copies the authorization params, so the fields login adds do not change the
     * caller's map.
     */
    fun loginThirdAbroad(activity: Activity?, params: ThirdAbroadParams, callback: ResultCallback<User?, ExtraInfo?>?): Task =
        login(params.getType(), params.authorizationParams.params.toMutableMap(), params.sessionId, callback)

    fun bindEmail(activity: Activity?, params: EmailLoginParams, callback: ResultCallback<Unit, Unit>?): Task {
        val map = mutableMapOf("account" to (params.account ?: ""), "code" to (params.code ?: ""))
        // account and code are always sent, as empty strings when null; pass only when a password
        // is given.
        if (params.password != null) map["pass"] = md5Pass(params.password)
        val handler = SDKRuntime.getInstance().getHandler(1) as BindHandler
        return request(Constants.ObserverConstants.CMD_BIND_EMAIL, { handler.bindEmail(map, null) }, unitAnswer(callback, Unit))
    }

    fun bindThirdAbroad(activity: Activity?, params: ThirdAbroadParams, callback: ResultCallback<Unit, Unit>?): Task {
        val map = params.authorizationParams.params.toMutableMap()
        map["type"] = params.getType().loginType.toString()
        val handler = SDKRuntime.getInstance().getHandler(1) as BindHandler
        return request(Constants.ObserverConstants.CMD_BIND_THIRD, { handler.bindThirdParty(map, null) }, unitAnswer(callback, Unit))
    }

    fun checkAccount(account: String?, callback: ResultCallback<CheckAccountResult, Unit>?): Task {
        val map = mutableMapOf("account" to (account ?: ""))
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(map)
        // The check goes out as a plain HTTPS request on the verify-code handler under
        // CMD_CHECK_ACCOUNT. is_reg and has_pass read as false when missing or when the answer has
        // no data.
        return request(Constants.ObserverConstants.CMD_CHECK_ACCOUNT, { verifyCodes().sendHttpsRequest(Constants.ObserverConstants.CMD_CHECK_ACCOUNT, map) }) { ok, code, data ->
            if (ok) callback?.callSuccess(CheckAccountResult(data?.optBoolean("is_reg") == true, data?.optBoolean("has_pass") == true))
            else callback?.callError(code, "check account failed", Unit)
        }
    }

    fun sendEmailCode(account: String?, callback: ResultCallback<Unit, Unit>?): Task =
        request(Constants.ObserverConstants.CMD_SEND_CODE, { verifyCodes().requestVerifyCode(account, LoginType.TYPE_EMAIL_LOGIN.authType) }, unitAnswer(callback, Unit))

    fun forgetPassword(account: String?, code: String?, pwd: String?, callback: ResultCallback<ForgetPwdResult, Unit>?): Task =
        request(Constants.ObserverConstants.CMD_CODE_RESET_PASS_NEW, { sender().requestPasswordReset(account, code, pwd) }) { ok, code2, data ->
            if (ok) callback?.callSuccess(ForgetPwdResult(data?.optLong("app_uid") ?: 0L, data?.optString("app_token") ?: ""))
            else callback?.callError(code2, "reset password failed", Unit)
        }

    fun changePwd(account: String?, oldPwd: String?, newPwd: String?, callback: ResultCallback<Unit, Unit>?): Task =
        request(Constants.ObserverConstants.CMD_OLD_PASS_SET_NEW, { sender().requestPasswordChange(account, oldPwd, newPwd) }, unitAnswer(callback, Unit))

    fun setPassword(account: String?, code: String?, pwd: String?, callback: ResultCallback<Unit, Unit>?): Task =
        SetPasswordTask().setPassword(account, code, pwd, callback)

    fun resetAccount(params: AbroadResetAccountParams, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        val user = (SDKRuntime.getInstance().getManager(0) as UserSession).getUser()
        val map = mutableMapOf("account" to (params.account ?: ""), "code" to (params.code ?: ""))
        // Without a logged-in user, the reset request carries only account and code.
        if (user != null) {
            map["app_uid"] = user.appUid.toString()
            map["app_token"] = user.appToken
        }
        return request(Constants.ObserverConstants.CMD_RESET_LOGIN, { loginHandler.sendAccountRequest(map) }) { ok, code, _ ->
            val now = (SDKRuntime.getInstance().getManager(0) as UserSession).getUser()
            // Success reports whatever user manager 0 holds after the answer, which may be null.
            if (ok) callback?.callSuccess(now) else callback?.callError(code, "reset login failed", ExtraInfo(params.getType()))
        }
    }
}

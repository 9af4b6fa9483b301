/*
 * Routes the account-service calls to AccountActions for domestic accounts or to
 * AbroadAccountActions for international ones, and the login, bind and reset calls choose the
 * route from the runtime type of the params object. Each delegate receives
 * callback?.onMainThread(), so a null callback is passed on as null. Most methods wrap the
 * delegate in a try: any Exception is reported through LLog.reportErrorLog under the companion
 * tag, and EmptyTask is returned without calling the callback. authorize, getAvailableLoginTypes
 * and isForbiddenLoginOrRegister have no such guard, so their exceptions reach the caller. The
 * class keeps no state of its own.
 */
package com.galnotra.sdk

import android.app.Activity
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.ForgetPwdResult
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams
import com.galnotra.sdk.account.domestic.params.DomesticAutoLoginParams
import com.galnotra.sdk.account.domestic.params.DomesticThirdPartyParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.EmptyTask
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.core.async.onMainThread

/**
 * Has no fields, so every call depends only on its arguments and on the singletons it calls.
 */
class AccountServiceImpl : AccountService {

    /**
     * Activation goes only through the domestic AccountActions path.
     */
    override fun activeAccount(callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            AccountActions.activeAccount(callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "activeAccount: fail ${e}")
            EmptyTask
        }
    }

    /**
     * 唤起登录授权
     */
    override fun authorize(
        activity: Activity,
        loginType: LoginType?,
        callback: ResultCallback<AuthorizationParams, Unit>?
    ): Task {
        // A new AuthorizeAction is created on each call, and nothing here catches its exceptions.
        return AuthorizeAction().authorize(activity, loginType, callback)
    }

    override fun bind(
        activity: Activity,
        params: IAccountParams?,
        callback: ResultCallback<Unit, Unit>?
    ): Task {
        return try {
            // A null params value, or any type not listed, matches else and returns EmptyTask
            // without calling the callback.
            when (params) {
                is EmailLoginParams -> {
                    AbroadAccountActions.bindEmail(activity, params, callback?.onMainThread())
                }
                is ThirdAbroadParams -> {
                    AbroadAccountActions.bindThirdAbroad(activity, params, callback?.onMainThread())
                }
                is PhoneParams, is DomesticThirdPartyParams, is AuthParams -> {
                    AccountActions.bindAccount(activity, params, callback?.onMainThread())
                }
                else -> {
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "bind: fail ${e}")
            EmptyTask
        }
    }

    /**
     * 注销账号
     */
    override fun cancelAccount(name: String?, id: String?, callback: ResultCallback<Unit, Unit>?): Task {
        // name and id are passed on unchanged, including nulls, and no checks are made here.
        return try {
            AccountActions.cancelAccount(name, id, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "cancelAccount: fail ${e}")
            EmptyTask
        }
    }

    /**
     * Password change exists only on the international path.
     */
    override fun changePwd(account: String?, oldPwd: String?, newPwd: String?, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            AbroadAccountActions.changePwd(account, oldPwd, newPwd, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "changePwd: fail ${e}")
            EmptyTask
        }
    }

    /**
     * 查询账号信息
     */
    override fun checkAccount(account: String?, callback: ResultCallback<CheckAccountResult, Unit>?): Task {
        // The CheckAccountResult reaches the caller only through the callback. The returned Task
        // does not carry it.
        return try {
            AbroadAccountActions.checkAccount(account, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "checkAccount: fail ${e}")
            EmptyTask
        }
    }

    /**
     * Maps to AbroadAccountActions.forgetPassword, and its result type is ForgetPwdResult, not
     * Unit.
     */
    override fun forgetPwd(account: String?, code: String?, pwd: String?, callback: ResultCallback<ForgetPwdResult, Unit>?): Task {
        return try {
            AbroadAccountActions.forgetPassword(account, code, pwd, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "forgetPwd: fail ${e}")
            EmptyTask
        }
    }


    /**
     * 返回SDK支持的登录方式
     */
    override fun getAvailableLoginTypes(): List<LoginType> {
            // A fresh list is built on each call. Its order follows the checks below,
            // international types first and domestic ones after. For example, with only Google and
            // WeChat enabled the result is [TYPE_GOOGLE_LOGIN, TYPE_WECHAT_LOGIN]. With none
            // enabled it is empty. Email and mobile types are never checked, so they never appear.
            val list = mutableListOf<LoginType>()

            //国际版登录支持
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_LOGIN)) {
                list.add(LoginType.TYPE_GOOGLE_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_FACEBOOK_LOGIN)) {
                list.add(LoginType.TYPE_FACEBOOK_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_TWITTER_LOGIN)) {
                list.add(LoginType.TYPE_TWITTER_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_STEAM_LOGIN)) {
                list.add(LoginType.TYPE_STEAM_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_TIKTOK_LOGIN)) {
                list.add(LoginType.TYPE_TIKTOK_LOGIN)
            }

            //国内版登录支持
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_QQ_LOGIN)) {
                list.add(LoginType.TYPE_QQ_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_WECHAT_LOGIN)) {
                list.add(LoginType.TYPE_WECHAT_LOGIN)
            }
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_WEIBO_LOGIN)) {
                list.add(LoginType.TYPE_WEIBO_LOGIN)
            }
            return list
    }

    /**
     * Returns nothing, so a failure is visible only through the reported log.
     */
    override fun initWeibo(activity: Activity) {
        try {
            AccountActions.initWeibo(activity)
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "initWeibo: fail ${e}")
        }
    }


    /**
     * 检查是否禁止登录或注册
     */

    override fun isForbiddenLoginOrRegister(): Boolean {
        // Only reads the runtime config flag. No method in this class consults it before logging
        // in or binding.
        return SDKRuntime.getInstance().configParmsInfo.isForbiddenLoginOrRegister()
    }


    /**
     * 登录或注册
     */
    override fun loginOrRegister(
        activity: Activity,
        params: IAccountParams?,
        callback: ResultCallback<User?, ExtraInfo?>?
    ): Task {
        return try {
            // Abroad auto-login, email and abroad third-party params go to AbroadAccountActions.
            // The domestic types go to AccountActions.loginOrRegister. Null or any other type
            // yields EmptyTask.
            when (params) {
                is AbroadAutoLoginParams -> { //国际包账号登录
                    AbroadAccountActions.autoLogin(
                        activity,
                        params as AutoLoginParams,
                        callback?.onMainThread()
                    )
                }
                is EmailLoginParams -> {
                    AbroadAccountActions.loginEmail(activity, params, callback?.onMainThread())
                }
                is ThirdAbroadParams -> {//国际包第三方账号登录
                    AbroadAccountActions.loginThirdAbroad(
                        activity,
                        params,
                        callback?.onMainThread()
                    )
                }
                is DomesticAutoLoginParams, is PhoneParams, is DomesticThirdPartyParams,
                is AuthParams -> {//国内账号登录
                    AccountActions.loginOrRegister(activity, params, callback?.onMainThread())
                }
                else -> {
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "loginOrRegister: fail ${e}")
            EmptyTask
        }
    }


    /**
     * Accepts fewer types than loginOrRegister. EmailLoginParams, ThirdAbroadParams and AuthParams
     * all fall to EmptyTask here.
     */
    override fun resetLogin(activity: Activity, params: IAccountParams?, callback: ResultCallback<User?, ExtraInfo?>?): Task {
        return try {
            when (params) {
                is AbroadResetAccountParams -> {
                    // The international reset is called without the activity.
                    AbroadAccountActions.resetAccount(params, callback?.onMainThread())
                }
                is PhoneParams, is DomesticThirdPartyParams -> {
                    AccountActions.resetAccount(activity, params, callback?.onMainThread())
                }
                else -> {
                    EmptyTask
                }
            }
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "resetLogin: fail ${e}")
            EmptyTask
        }
    }

    /**
     * Email codes use the international path, while phone codes use the domestic one.
     */
    override fun sendEmailCode(account: String?, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            AbroadAccountActions.sendEmailCode(account, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "sendEmailCode: fail ${e}")
            EmptyTask
        }
    }

    override fun sendPhoneCode(phoneNum: String?, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            AccountActions.sendPhoneCode(phoneNum, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "sendPhoneCode: fail ${e}")
            EmptyTask
        }
    }

    /**
     * Unlike changePwd, this takes a code instead of the old password.
     */
    override fun setPwd(account: String?, code: String?, pwd: String?, callback: ResultCallback<Unit, Unit>?): Task {
        return try {
            AbroadAccountActions.setPassword(account, code, pwd, callback?.onMainThread())
        } catch (e: Exception) {
            LLog.reportErrorLog(tag, "setPwd: fail ${e}")
            EmptyTask
        }
    }

    companion object {
        /**
         * Used as the log tag in every catch block in this class.
         */
        const val tag = "AccountService"
    }
}

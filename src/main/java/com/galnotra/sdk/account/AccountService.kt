/*
 * Merges the login, binding, email and phone code, password, account check, login reset,
 * activation, cancellation and authorization contracts into one account service. It adds Weibo
 * setup, the list of login types the SDK supports, and a flag for whether login or registration is
 * disabled.
 */
package com.galnotra.sdk.account

import android.app.Activity
import com.galnotra.sdk.account.interfaces.account.IActiveAccount
import com.galnotra.sdk.account.interfaces.account.IAuthorization
import com.galnotra.sdk.account.interfaces.account.IBind
import com.galnotra.sdk.account.interfaces.account.ICancelAccount
import com.galnotra.sdk.account.interfaces.account.ICheckAccount
import com.galnotra.sdk.account.interfaces.account.ILogin
import com.galnotra.sdk.account.interfaces.account.IPassword
import com.galnotra.sdk.account.interfaces.account.IResetLogin
import com.galnotra.sdk.account.interfaces.account.ISendEmailCode
import com.galnotra.sdk.account.interfaces.account.ISendPhoneCode
import com.galnotra.sdk.common.constant.LoginType

interface AccountService : ILogin, IBind, ISendEmailCode, ISendPhoneCode, IPassword, ICheckAccount, IResetLogin, IActiveAccount, ICancelAccount, IAuthorization {
    /**
     * 初始化微博
     */
    fun initWeibo(activity: Activity)

    /**
     * sdk支持的登录类型
     */
    fun getAvailableLoginTypes(): List<LoginType>?

    /**
     * 注册/登录 是否禁用
     */
    fun isForbiddenLoginOrRegister(): Boolean
}

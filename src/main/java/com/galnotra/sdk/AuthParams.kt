package com.galnotra.sdk

import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

/**
 * A domestic login with the params a sign-in handed back as they are.
 */
class AuthParams(private val loginType: LoginType, val authMap: Map<String, String>) : IAccountParams {
    override fun getType(): LoginType = loginType
}

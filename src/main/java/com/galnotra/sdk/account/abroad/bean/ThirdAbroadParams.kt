/*
 * Parameters for third-party login. The authorization params are fixed at construction, while type
 * and sessionId stay mutable through setters or directly through the @JvmField fields.
 */
package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.ThirdPartyAccountParams
import com.galnotra.sdk.common.constant.LoginType

/**
 * 第三方登录参数
 */
class ThirdAbroadParams(type: LoginType, @JvmField val authorizationParams: AuthorizationParams) : ThirdPartyAccountParams {
    /**
     * 登录类型
     */
    @JvmField
    var type: LoginType = type

    /**
     * 登录账号sessionId
     */
    @JvmField
    var sessionId: Int = 0

    override fun getAuthorizationParams(): AuthorizationParams = authorizationParams

    override fun getType(): LoginType = type

    /**
     * Changes what getType reports afterwards; authorizationParams keeps the value given at
     * construction.
     */
    fun setType(type: LoginType) {
        this.type = type
    }

    override fun setSessionId(sessionId: Int) {
        this.sessionId = sessionId
    }

    override fun getSessionId(): Int = sessionId
}

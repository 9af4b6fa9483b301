/*
 * Mutable parameters for email login: account, code, password, subscription flag and session id.
 * The session id defaults to 0, and the type is always email login.
 */
package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

class EmailLoginParams : IAccountParams {
    /**
     * 订阅厂商信息
     */
    var isSubscribe: Boolean = false

    var account: String? = null
    var code: String? = null
    var password: String? = null

    /**
     * 登录账号sessionId
     */
    var sessionId: Int = 0

    override fun getType(): LoginType {
        return LoginType.TYPE_EMAIL_LOGIN
    }
}

/*
 * Carries the account and code for a reset request, and always reports the email login type.
 */
package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

class AbroadResetAccountParams : IAccountParams {
    var account: String? = null
    var code: String? = null
    override fun getType(): LoginType {
        return LoginType.TYPE_EMAIL_LOGIN
    }
}

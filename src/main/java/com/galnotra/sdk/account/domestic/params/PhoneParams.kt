/*
 * Holds a phone number and verification code for mobile login; its type is always
 * TYPE_MOBILE_LOGIN.
 */
package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.common.constant.LoginType

class PhoneParams(var phoneNum: String, var verificationCode: String) : IAccountParams {

    var sessionId: Int = 0
    override fun getType(): LoginType = LoginType.TYPE_MOBILE_LOGIN
}

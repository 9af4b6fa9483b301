package com.galnotra.sdk.account.abroad.bean

/**
 * 忘记密码结果
 */
data class ForgetPwdResult(val appUid: Long, val appToken: String)

package com.galnotra.sdk.account.abroad.bean

/**
 * 检查账号类型结果
 *
 * @property hasUid 是否有uid
 * @property hasPass 是否有密码
 */
data class CheckAccountResult(val hasUid: Boolean, val hasPass: Boolean)

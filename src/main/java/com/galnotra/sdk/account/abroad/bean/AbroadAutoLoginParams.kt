package com.galnotra.sdk.account.abroad.bean

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.common.constant.LoginType

/**
 * Logs the saved user (or, without one, the current saved account) in again with its token.
 */
class AbroadAutoLoginParams : AutoLoginParams() {
    override fun getType(): LoginType = LoginType.TYPE_AUTO_LOGIN
}

package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.common.constant.LoginType

/**
 * What an account call (login, bind, reset) is made with; the type picks the back end.
 */
interface IAccountParams {
    fun getType(): LoginType
}

/*
 * Holds an optional login type and extra map; each secondary constructor sets only one, leaving
 * the other null.
 */
package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.common.constant.LoginType

class ExtraInfo {
    var loginType: LoginType? = null

    var extra: Map<String, Any>? = null

    constructor()

    constructor(loginType: LoginType?) {
        this.loginType = loginType
    }

    constructor(extra: Map<String, Any>?) {
        this.extra = extra;
    }
}

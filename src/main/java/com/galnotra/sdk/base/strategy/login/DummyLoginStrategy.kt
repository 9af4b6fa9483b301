package com.galnotra.sdk.base.strategy.login

import android.view.View
import com.galnotra.sdk.common.constant.LoginType

/**
 * 替身登录策略
 */
class DummyLoginStrategy(
    loginType: LoginType
) : BaseLoginStrategy(null, loginType, null) {
    /**
     * Ignores loginParams and always calls performLogin with false, 0 and an empty map.
     */
    override fun login(loginParams: MutableMap<String, String>?) {
        performLogin(false, 0, LinkedHashMap())
    }

    override fun findView(id: Int): View? {
        return null
    }
}

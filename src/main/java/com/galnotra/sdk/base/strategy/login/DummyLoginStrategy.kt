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
     * Ignores loginParams and always calls onLoginFinished with false, 0 and an empty map.
     */
    override fun doPreLogin(loginParams: MutableMap<String, String>?) {
        onLoginFinished(false, 0, LinkedHashMap())
    }

    override fun createLoginView(id: Int): View? {
        return null
    }
}

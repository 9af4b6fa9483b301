/*
 * Declares one factory method that builds a BaseLoginStrategy for a given activity and login type,
 * along with a callback typed to receive AuthorizationParams.
 */
package com.galnotra.sdk.account.interfaces.account

import android.app.Activity
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.ResultCallback

interface IThirdParty {

    fun getLoginStrategy(
        activity: Activity,
        loginType: LoginType,
        callback: ResultCallback<AuthorizationParams, Unit>,
    ): BaseLoginStrategy

}

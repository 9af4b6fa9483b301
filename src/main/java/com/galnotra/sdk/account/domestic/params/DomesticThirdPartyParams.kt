package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.ThirdPartyAccountParams
import com.galnotra.sdk.common.constant.LoginType

class DomesticThirdPartyParams(
    override val type: LoginType,
    override val authorizationParams: AuthorizationParams,
) : ThirdPartyAccountParams {
    /**
     * Starts at 0. It is not a constructor parameter, so it is assigned after construction.
     */
    override var sessionId: Int = 0
}

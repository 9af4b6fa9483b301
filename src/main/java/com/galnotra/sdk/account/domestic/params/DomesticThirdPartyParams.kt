/*
 * Carries a third-party login's type and authorization result, both fixed at construction, through
 * the ThirdPartyAccountParams contract.
 */
package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.ThirdPartyAccountParams
import com.galnotra.sdk.common.constant.LoginType

class DomesticThirdPartyParams(
    private val type: LoginType,
    private val authorizationParams: AuthorizationParams,
) : ThirdPartyAccountParams {
    /**
     * Stays zero until setSessionId is called; the getter and setter share only this field.
     */
    private var sessionId: Int = 0

    override fun getType(): LoginType = type

    override fun getAuthorizationParams(): AuthorizationParams = authorizationParams

    override fun getSessionId(): Int = sessionId

    override fun setSessionId(sessionId: Int) {
        this.sessionId = sessionId
    }
}

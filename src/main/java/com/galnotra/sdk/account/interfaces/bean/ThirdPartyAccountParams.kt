package com.galnotra.sdk.account.interfaces.bean

/**
 * A login or bind with what a third-party sign-in handed back.
 */
interface ThirdPartyAccountParams : IAccountParams {
    fun getAuthorizationParams(): AuthorizationParams

    fun getSessionId(): Int

    fun setSessionId(sessionId: Int)
}

package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.common.constant.LoginType

/**
 * The result of a third-party sign-in: the login params its strategy hands to the account server
 * (player_id, pass, ...).
 */
class AuthorizationParams(val loginType: LoginType?, val params: Map<String, String>)

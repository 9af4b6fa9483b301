/*
 * Base for auto-login params, adding a session id and an optional user.
 */
package com.galnotra.sdk.account.interfaces.bean

import com.galnotra.sdk.base.model.User

abstract class AutoLoginParams : IAccountParams {

    var sessionId: Int = 0

    var user: User? = null
}

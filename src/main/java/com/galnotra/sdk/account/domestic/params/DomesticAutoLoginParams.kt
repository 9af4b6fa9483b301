/*
 * Account params for the domestic build; their type, TYPE_AUTO_LOGIN, selects the auto-login back
 * end.
 */
package com.galnotra.sdk.account.domestic.params

import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.common.constant.LoginType

class DomesticAutoLoginParams : AutoLoginParams() {
    override fun getType(): LoginType = LoginType.TYPE_AUTO_LOGIN
}

/*
 * Declares account error codes from 40000003 to 40000011, plus a message for missing parameters,
 * as companion constants on an interface extending ErrorConstants.
 */
package com.galnotra.sdk.account

import com.galnotra.sdk.common.constant.ErrorConstants

interface AccountServiceError : ErrorConstants {
    companion object {
        /**
         * Listed out of numeric order; each code in the range is used exactly once.
         */
        const val ERR_AUTO_LOGIN_FAIL = 40000005

        const val ERR_PHONE_NUM_INVALID = 40000003

        const val ERR_VERIFICATION_CODE_INVALID = 40000004

        const val ERR_EMAIL_ACCOUNT_INVALID = 40000006

        const val ERR_EMAIL_PASSWORD_INVALID = 40000007

        const val ERR_EMAIL_CODE_INVALID = 40000008

        const val ERR_USER_IS_NULL = 40000009

        const val ERR_STRATEGY_NULL = 40000010

        const val ERR_INVALID_PARAMS = 40000011

        const val INVALID_PARAMS_MSG = "params cannot be null, please check"
    }

}

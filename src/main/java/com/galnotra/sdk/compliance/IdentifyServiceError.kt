/*
 * Error codes for identity checks, one for an invalid name and one for an invalid ID number, added
 * to those inherited from ErrorConstants.
 */
package com.galnotra.sdk.compliance

import com.galnotra.sdk.common.constant.ErrorConstants

interface IdentifyServiceError:ErrorConstants{
    companion object {
        // 用户名无效
        const val ERR_NAME_INVALID = 40000001
        // 身份证号码无效
        const val ERR_ID_INVALID = 40000002
    }

}

/*
 * Defines consecutive integer error codes, 50000001 through 50000006. They cover payment pre-check
 * amount limits and unknown failures, QR code retrieval exceptions, unsignable contracts and null
 * parameters.
 */
package com.galnotra.sdk.payment.tpp

object TppServiceErrorCode {
    /**
     * 累计支付额度超限
     */
    const val PAY_PRE_CHECK_TOTAL_AMOUNT_FORBIDDEN = 50000001
    /**
     * 单笔支付额度超限
     */
    const val PAY_PRE_CHECK_SINGLE_AMOUNT_FORBIDDEN = 50000002
    /**
     * 预检查未知错误
     */
    const val PAY_PRE_CHECK_UNKNOWN = 50000003
    /**
     * 获取二维码的时候出现异常
     */
    const val PAY_SCAN_ORDER_CHECK_EXCEPTION = 50000004
    /**
     * 合同不可签署
     */
    const val PAY_CONTRACT_UNAVAILABLE = 50000005
    /**
     * 参数不可为空
     */
    const val TPP_PARAMS_NULL = 50000006
}

/*
 * The two agreement outcomes returned by the status check and by the protocol screen.
 */
package com.galnotra.sdk.compliance.useragreement

enum class UserAgreementStatus {
    /**
     * 用户已经接受了协议
     */
    ACCEPTED,

    /**
     * 用户没有接受协议
     */
    NOT_ACCEPTED
}

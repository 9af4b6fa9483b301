/*
 * Holds the links to the agreement documents. The privacy policy and terms links are required,
 * while the rules, child-safety, collection-list, sharing-list and outline links may be null.
 */
package com.galnotra.sdk.compliance.useragreement

data class UserAgreement(
        // 隐私政策连接
        val privacyUrl: String,
        // 用户协议连接
        val termUrl: String,
        val userRuleUrl: String?,
        //儿童个人信息保护规则
        val childSafetyUrl: String?,
        //个人信息收集清单
        val personalInfoUrl: String?,
        //第三方共享信息清单
        val thirdShareInfoUrl: String?,
        //简明隐私协议
        val privacyOutlineUrl: String?
)

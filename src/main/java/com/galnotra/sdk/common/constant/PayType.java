/*
 * Maps each payment channel to the int code in payType, and parseValue turns a code back into its
 * constant. Codes do not follow declaration order: 100 to 102 and 1001 to 1003 sit apart from the
 * low channel numbers, and TYPE_SAMSUNG is 15.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

public enum PayType implements Serializable {
    TYPE_NONE(-1),
    TYPE_GOOGLE(2),
    TYPE_ALI(3),
    TYPE_WECHAT(4),
    @Deprecated
    TYPE_UNION(5),
    @Deprecated
    TYPE_PLAY_PHONE(6),
    TYPE_MY_CARD(7),

    @Deprecated
    TYPE_PAYSSION(8),
    @Deprecated
    TYPE_HUAWEI_ABROAD(9),
    @Deprecated
    TYPE_PAYPAL(10),

    TYPE_VOUCHER(100),
    @Deprecated
    TYPE_SAMSUNG(15),
    TYPE_ALI_ACL (101),/* 支付宝自动续费 */
    /**
     * 虚拟支付
     */
    TYPE_VIRTUAL(102),

    /**
     * 支付宝唤起外部app扫码
     */
    TYPE_ALI_SCAN(1001),

    /**
     * 微信唤起外部app扫码
     */
    TYPE_WECHAT_SCAN(1002),

    /**
     * 支付宝签约(代扣)
     */
    TYPE_ALI_SIGN_CONTRACT(1003);

    public int payType;

    private PayType(int payType) {
        this.payType = payType;
    }

    /**
     * Every code is unique, so the scan returns the one exact match or null; for example,
     * parseValue(11) gives null.
     */
    public static PayType parseValue(int payType) {
        PayType[] values = PayType.values();
        if (values == null) {
            return null;
        }

        for (PayType t : values) {
            if (t.getPayType() == payType) {
                return t;
            }
        }
        return null;
    }

    public int getPayType() {
        return payType;
    }
}

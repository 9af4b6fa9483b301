/*
 * Lists SDK flags, each tied to an int code that fromValue maps back to its constant.
 */
package com.galnotra.sdk;

import java.io.Serializable;

public enum SdkFlagType implements Serializable
{
    TYPE_DEBUG(0),
    TYPE_IS_VIETNAM_PB(1),
    TYPE_IS_VIETNAM(2),
    /**
     * Codes do not follow declaration order: this one is 5 and the next is 3, and no constant has
     * 4, so fromValue(4) returns null.
     */
    TYPE_INFO_SDK_HIDE_LOGO(5),
    TYPE_INFO_SDK_FAR_LIGHT_LOGO(3),
    TYPE_INFO_SDK_SHOW_PROTOCOL_EN(6),
    TYPE_INFO_SDK_SHOW_ORI_PROTOCOL(7),
    TYPE_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER(8),
    TYPE_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL(9),
    TYPE_INFO_SDK_IS_VEST(10),
    TYPE_SHOW_DIAGNOSE(11),
    TYPE_HIDE_CANCEL_ACCOUNT(12),
    TYPE_SHOW_SCAN(13);

    public int value;

    /**
     * 枚举参数值
     *
     * @param value
     */
    SdkFlagType(int value)
    {
        this.value = value;
    }

    /**
     * 根据枚举参数值获取对应的实例
     *
     * @param value
     */
    public static SdkFlagType fromValue(int value)
    {
        SdkFlagType[] tsTypes = SdkFlagType.values();
        if (tsTypes == null)
        {
            return null;
        }

        // A linear scan returns the first constant whose code matches, or null when none does; for
        // example, fromValue(3) gives TYPE_INFO_SDK_FAR_LIGHT_LOGO.
        for (SdkFlagType tsType : tsTypes)
        {
            if (tsType.getValue() == value)
            {
                return tsType;
            }
        }
        return null;
    }


    /**
     * 获取枚举参数值
     */
    public int getValue()
    {
        return value;
    }
}

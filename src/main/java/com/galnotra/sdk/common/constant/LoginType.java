/*
 * Lists the login channels, each as a pair of loginType and authType; authType is 0 or 1 only for
 * platform logins with loginType 1 and is -1 everywhere else. parseValue rebuilds a constant from
 * such a pair, and getBindType gives each constant its bind code. isPlatformLogin and isThirdParty
 * sort the channels into groups.
 */
package com.galnotra.sdk.common.constant;

import java.io.Serializable;

public enum LoginType implements Serializable {
    //未定义
    TYPE_NONE(-1, -1),
    //快速登录（游客登录）
    TYPE_QUICK_LOGIN(0, -1),
    //普通登录
    TYPE_COMMON_PLATFORM_LOGIN(1, -1),
    //平台账号邮箱登录
    TYPE_LILITH_LOGIN(1, 0),
    //平台账号手机登录
    TYPE_MOBILE_LOGIN(1, 1),
    //平台账号邮箱登录
    TYPE_EMAIL_LOGIN(1, 0),
    //Facebook 登录
    TYPE_FACEBOOK_LOGIN(2, -1),
    //Google+ 或 games 登录
    @Deprecated
    TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN(4, -1),
    //微信 登录
    TYPE_WECHAT_LOGIN(5, -1),
    //微博 登录
    TYPE_WEIBO_LOGIN(13, -1),
    //QQ 登录
    TYPE_QQ_LOGIN(6, -1),
    //自动登录
    TYPE_AUTO_LOGIN(7, -1),
    @Deprecated
    TYPE_VK_LOGIN(8, -1),
    //谷歌 登录
    TYPE_GOOGLE_LOGIN(9, -1),
    /**
     * Has no case in getBindType, so its bind code is -1; isThirdParty reaches the default branch
     * and returns true for it.
     */
    TYPE_LINE_LOGIN(10, -1),
    //推特 登录
    TYPE_TWITTER_LOGIN(11, -1),
    //抖音 登录
    TYPE_TIKTOK_LOGIN(15, -1),
    // game service登录
    TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN(14, -1),
    //discord登录
    TYPE_DISCORD_LOGIN(17, -1),
    //instagram登录
    TYPE_INSTAGRAM_LOGIN(18, -1),
    //steam登录
    TYPE_STEAM_LOGIN(16, -1);

    public int loginType;
    public int authType;

    private LoginType(int loginType, int authType) {
        this.loginType = loginType;
        this.authType = authType;
    }

    /**
     * TYPE_LILITH_LOGIN and TYPE_EMAIL_LOGIN both hold (1, 0). Because the scan runs in
     * declaration order, parseValue(1, 0) always returns TYPE_LILITH_LOGIN and never
     * TYPE_EMAIL_LOGIN. An unknown pair such as (3, -1) gives null.
     */
    public static LoginType parseValue(int loginType, int authType) {
        LoginType[] values = LoginType.values();
        if (values == null) {
            return null;
        }

        for (LoginType t : values) {
            if ((t.getLoginType() == loginType) && (t.getAuthType() == authType)) {
                return t;
            }
        }
        return null;
    }

    public int getAuthType() {
        return this.authType;
    }

    /**
     * For the listed third-party channels the bind code equals loginType, for example 6 for
     * TYPE_QQ_LOGIN; for email and mobile it equals authType, 0 and 1. Every other constant gives
     * -1, including TYPE_LILITH_LOGIN, TYPE_DISCORD_LOGIN and TYPE_INSTAGRAM_LOGIN.
     */
    public int getBindType() {
        int bindType = -1;
        switch (this) {
            case TYPE_EMAIL_LOGIN:
                bindType = 0;
                break;
            case TYPE_MOBILE_LOGIN:
                bindType = 1;
                break;
            case TYPE_FACEBOOK_LOGIN:
                bindType = 2;
                break;
            case TYPE_WECHAT_LOGIN:
                bindType = 5;
                break;
            case TYPE_QQ_LOGIN:
                bindType = 6;
                break;
            case TYPE_GOOGLE_LOGIN:
                bindType = 9;
                break;
            case TYPE_TWITTER_LOGIN:
                bindType = 11;
                break;
            case TYPE_WEIBO_LOGIN:
                bindType = 13;
                break;
            case TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN:
                bindType = 14;
                break;
            case TYPE_TIKTOK_LOGIN:
                bindType = 15;
                break;
            case TYPE_STEAM_LOGIN:
                bindType = 16;
                break;
            default:
                break;
        }
        return bindType;
    }

    public int getLoginType() {
        return this.loginType;
    }

    /**
     * True for the four constants with loginType 1: common platform, Lilith, mobile and email.
     */
    public boolean isPlatformLogin() {
        return this.loginType == 1;
    }

    /**
     * Only the seven constants in the first group give false. Every other one gives true,
     * including those not named in the switch, such as TYPE_LINE_LOGIN and TYPE_VK_LOGIN, which
     * fall to default.
     */
    public boolean isThirdParty() {
        switch (this) {
            case TYPE_EMAIL_LOGIN:
            case TYPE_AUTO_LOGIN:
            case TYPE_MOBILE_LOGIN:
            case TYPE_LILITH_LOGIN:
            case TYPE_COMMON_PLATFORM_LOGIN:
            case TYPE_NONE:
            case TYPE_QUICK_LOGIN:
                return false;
            case TYPE_FACEBOOK_LOGIN:
            case TYPE_WECHAT_LOGIN:
            case TYPE_TWITTER_LOGIN:
            case TYPE_WEIBO_LOGIN:
            case TYPE_QQ_LOGIN:
            case TYPE_TIKTOK_LOGIN:
            case TYPE_GOOGLE_LOGIN:
            case TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN:
            case TYPE_DISCORD_LOGIN:
            case TYPE_INSTAGRAM_LOGIN:
            case TYPE_STEAM_LOGIN:
            default:
                return true;
        }
    }
}

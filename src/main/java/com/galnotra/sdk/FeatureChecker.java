/*
 * Maps SDK feature flags and login types to boolean switches in the read-only config bundle, and
 * builds the login or pay strategy for a type. Most switches read a key that defaults to false
 * through flag. The debug flag also asks the running SDK instance, and the hide-logo flag inverts
 * a key that defaults to true. The factory methods return null for any type they don't handle, so
 * callers must check the result.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.account.login.mno.MnoLoginStrategy;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy;
import com.galnotra.sdk.base.strategy.login.instagram.InstagramLoginStrategy;
import com.galnotra.sdk.base.strategy.login.steam.SteamLoginStrategy;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayStrategy;
import com.galnotra.sdk.base.strategy.pay.mycard.MyCardPayStrategy;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

/**
 * Answers which of the SDK's features the game switched on in its configuration.
 */
public class FeatureChecker {

    /**
     * Created eagerly; the class has no other fields, so each answer depends only on the config
     * and the SDK instance.
     */
    public static final FeatureChecker instance = new FeatureChecker();

    public static FeatureChecker getInstance() {
        return instance;
    }

    public boolean isEnabled(SdkFlagType type) {
        // Null answers false, and the default case does the same for any flag type without a case,
        // so a new SdkFlagType value stays off until it gets a case here.
        if (type == null) {
            return false;
        }
        switch (type) {
            case TYPE_DEBUG:
                // Debug is on when either the config params say so or an existing LilithSDK
                // instance is in debug mode; the null check lets this run before that instance
                // exists.
                return SDKConfig.getConfigParams().isSDKDebug() || (LilithSDK.getInstance() != null && LilithSDK.getInstance().isDebugMode());
            case TYPE_IS_VIETNAM_PB:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_IS_VIETNAM_PB);
            case TYPE_IS_VIETNAM:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_IS_VIETNAM);
            case TYPE_INFO_SDK_FAR_LIGHT_LOGO:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_IS_FAR_LIGHT);
            case TYPE_INFO_SDK_HIDE_LOGO:
                // The logo key defaults to true, so a missing key keeps the logo shown, and hiding
                // it needs the key set to false explicitly.
                return !SDKConfig.getReadOnlyConfigBundle().getBoolean(Constants.ConfigConstants.KEY_INFO_SDK_LILITH_LOGO, true);
            case TYPE_INFO_SDK_SHOW_PROTOCOL_EN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SHOW_PROTOCOL_EN);
            case TYPE_INFO_SDK_SHOW_ORI_PROTOCOL:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SHOW_ORI_PROTOCOL);
            case TYPE_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SHOW_TERM_VIEW_BY_SERVER);
            case TYPE_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL:
                return flag(Constants.ConfigConstants.KEY_LOGIN_INTERFACE_SDK_SHOW_PROTOCOL);
            case TYPE_INFO_SDK_IS_VEST:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_IS_VEST);
            case TYPE_SHOW_DIAGNOSE:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_DIAGNOSE_NETWORK);
            case TYPE_HIDE_CANCEL_ACCOUNT:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_CANCEL);
            case TYPE_SHOW_SCAN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_SCAN_LOGIN);
            default:
                return false;
        }
    }

    /**
     * The strategy that pays with the given type, or null when the SDK has none for it.
     */
    public BasePayStrategy getPayStrategy(Activity activity, PayType type, BasePayStrategy.PayCallback callback) {
        // Only Google and MyCard have a pay strategy; each call builds a new one bound to the
        // caller's activity and callback, and any other type, null included, gives null.
        if (type == PayType.TYPE_GOOGLE) {
            return new GooglePayStrategy(activity, type, callback);
        } else if (type == PayType.TYPE_MY_CARD) {
            return new MyCardPayStrategy(activity, type, callback);
        }
        return null;
    }

    private static boolean flag(String key) {
        // A missing key reads as false, so each switch read through here stays off unless the
        // config sets it.
        return SDKConfig.getReadOnlyConfigBundle().getBoolean(key, false);
    }

    /**
     * The sign-in strategy of a login type, or null for a type with no strategy of its own
     * (callers check for null): Google, Steam, Instagram (its shares) and the carrier's one-tap
     * mobile login.
     */
    public BaseLoginStrategy createLoginStrategy(Activity activity, LoginType type, BaseLoginStrategy.LoginListener listener) {
        // A null type has no strategy, which also keeps the switch below from failing on null.
        if (type == null) {
            return null;
        }
        // Each call builds a new strategy that carries the type that was asked for.
        switch (type) {
            case TYPE_GOOGLE_LOGIN:
                return new GoogleLoginStrategy(activity, type, listener);
            case TYPE_STEAM_LOGIN:
                return new SteamLoginStrategy(activity, type, listener);
            case TYPE_INSTAGRAM_LOGIN:
                return new InstagramLoginStrategy(activity, type, listener);
            case TYPE_MOBILE_LOGIN:
                return new MnoLoginStrategy(activity, type, listener);
            default:
                return null;
        }
    }

    /**
     * Whether the game switched this login type on ("lilith_sdk_switcher_login_*").
     */

    public boolean isLoginTypeEnabled(LoginType type) {
        // Null and any type without a case below read as disabled.
        if (type == null) {
            return false;
        }
        switch (type) {
            case TYPE_FACEBOOK_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_FB);
            case TYPE_GOOGLE_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_GOOGLE);
            case TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_GOOGLE_PLAY_GAMES_SERVICES);
            case TYPE_MOBILE_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_MOBILE);
            case TYPE_WECHAT_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_WECHAT);
            case TYPE_QQ_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_QQ);
            case TYPE_TWITTER_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_TWITTER);
            case TYPE_STEAM_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_STEAM);
            case TYPE_TIKTOK_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_TIKTOK);
            // Lilith and email login share one switch, so turning it off disables both.
            case TYPE_LILITH_LOGIN:
            case TYPE_EMAIL_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_LILITH);
            case TYPE_WEIBO_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_WEIBO);
            case TYPE_AUTO_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_AUTO);
            case TYPE_QUICK_LOGIN:
                return flag(Constants.ConfigConstants.KEY_INFO_SDK_SWITCHER_LOGIN_QUICK);
            default:
                return false;
        }
    }
}

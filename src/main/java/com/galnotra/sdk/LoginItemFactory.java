/*
 * Builds the AccountItem for each third-party login option, pairing a LoginType code with its
 * shared-preferences key, a localized title from resources and a fixed provider name.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.common.constant.LoginType;

public class LoginItemFactory {

    public static AccountItem facebookItem(Context activity) {
        // The context is used only to read the title string, so any Context works despite the
        // parameter name.
        return new AccountItem(LoginType.TYPE_FACEBOOK_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_new_use_facebook", activity.getString(R.string.lilith_sdk_login_facebook), "Facebook");
    }

    public static AccountItem googleItem(Context activity) {
        return new AccountItem(LoginType.TYPE_GOOGLE_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_new_use_google", activity.getString(R.string.lilith_sdk_login_google), "Google");
    }

    /**
     * Needs no Context: the title is a fixed string equal to the provider name rather than a
     * resource.
     */
    public static AccountItem googlePlayGamesItem() {
        return new AccountItem(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_google_play_games", "Google Play Games", "Google Play Games");
    }

    public static AccountItem twitterItem(Context activity) {
        return new AccountItem(LoginType.TYPE_TWITTER_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_icon_twitter", activity.getString(R.string.lilith_sdk_login_twitter), "Twitter");
    }

    public static AccountItem steamItem(Context activity) {
        return new AccountItem(LoginType.TYPE_STEAM_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_icon_steam", activity.getString(R.string.lilith_sdk_login_steam), "Steam");
    }

    public static AccountItem tiktokItem(Context activity) {
        return new AccountItem(LoginType.TYPE_TIKTOK_LOGIN.getLoginType(), "lilith_sdk_sp_uiless_new_use_tiktok", activity.getString(R.string.lilith_sdk_login_tiktok), "TikTok");
    }

}

/*
 * Builds the rows for the third-party login choices. Each one is added only when FeatureChecker
 * reports that login type enabled. getDefaultLoginMethods supplies a fallback list for when none
 * is.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.common.constant.LoginType;

import java.util.ArrayList;

/**
 * The third-party logins the game switched on, as rows of the login and user-info screens.
 */
public class LoginMethodProvider {

    /**
     * Rows come in a fixed order: Facebook, Google, Twitter, Steam, TikTok, Play Games. A fresh
     * list is built on each call. When no type is enabled it comes back empty, not null.
     */
    public static ArrayList<AccountItem> getLoginMethods(Context context) {
        ArrayList<AccountItem> items = new ArrayList<>();
        FeatureChecker checker = FeatureChecker.getInstance();
        if (checker.isLoginTypeEnabled(LoginType.TYPE_FACEBOOK_LOGIN)) {
            items.add(LoginItemFactory.facebookItem(context));
        }
        if (checker.isLoginTypeEnabled(LoginType.TYPE_GOOGLE_LOGIN)) {
            items.add(LoginItemFactory.googleItem(context));
        }
        if (checker.isLoginTypeEnabled(LoginType.TYPE_TWITTER_LOGIN)) {
            items.add(LoginItemFactory.twitterItem(context));
        }
        if (checker.isLoginTypeEnabled(LoginType.TYPE_STEAM_LOGIN)) {
            items.add(LoginItemFactory.steamItem(context));
        }
        if (checker.isLoginTypeEnabled(LoginType.TYPE_TIKTOK_LOGIN)) {
            items.add(LoginItemFactory.tiktokItem(context));
        }
        if (checker.isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)) {
            // The Play Games row is the only one built without the context.
            items.add(LoginItemFactory.googlePlayGamesItem());
        }
        return items;
    }

    /**
     * What the user-info screen lists when the game switched no third-party login on.
     */
    public static ArrayList<AccountItem> getDefaultLoginMethods() {
        // The fallback is a single Play Games row, in a new list each time so callers can change
        // it.
        ArrayList<AccountItem> items = new ArrayList<>();
        items.add(LoginItemFactory.googlePlayGamesItem());
        return items;
    }
}

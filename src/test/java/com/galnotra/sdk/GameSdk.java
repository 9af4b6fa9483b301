/*
 * LilithSDK subclass for the tests in which every override is empty. Because of this the JNI
 * bridge is not set up here, and none of the login, switch, bind or email calls it overrides
 * starts a screen. Tests can then drive the handlers and LilithSDKAbroadProxy directly.
 */
package com.galnotra.sdk;

import android.app.Activity;

import com.galnotra.sdk.common.constant.LoginType;

/**
 * The game's side in tests: an SDK flavour with no account screens.
 */
public class GameSdk extends LilithSDK {
    @Override public void initJniBridge() { }
    @Override public void startLogin(Activity activity) { }
    @Override public void startLogin(Activity activity, int loginInterface) { }
    @Override public void startCodeTest(Activity activity, String msg) { }
    @Override public void bindLogin(Activity activity, LoginType type) { }
    @Override public void startBindAccount(Activity activity) { }
    @Override public void startSwitchAccount(Activity activity) { }
    @Override public void startSwitchAccount(Activity activity, LoginType type) { }
    @Override public void showSwitchAccount(Activity activity) { }
    @Override public void switchOrLinkAccount(Activity activity) { }
    @Override public void startSendEmailCode(Activity activity, String email) { }
    @Override public void startBindEmail(Activity activity, String email, String code) { }
    @Override public void startBindEmailUseSDK(Activity activity) { }
}

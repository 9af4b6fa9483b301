/*
 * No-op base whose onLoginResult subclasses override to receive a login type, bundle and callback.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;

public class LoginResultListener {
    public void onLoginResult(int type, Bundle bundle, BaseLoginStrategy.LoginCallback callback) {
    }
}

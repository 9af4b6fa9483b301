/*
 * Builds a User from the saved current account in onPostCreate and hands it to the account
 * service's login-or-register call. That call's success or error is routed, after hiding any
 * loading dialog, to two hooks that subclasses override. onCreate only copies the intent extras
 * into public fields. The login runs only on a fresh start: a non-null saved state returns early,
 * so a recreated screen does not start a second login.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.LoginRecord;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;

/**
 * The start of a login: logs the current saved account in again with its token (cmd 1, type 7)
 * once the screen is created; a device with none fails at once with 113. The result reaches
 * onLoginSuccess / onLoginFail. Extras: "loginInterface" (the entry the game called), "message"
 * (shown first).
 */
public class CommonAutoLoginActivity extends BaseDialogActivity {
    /**
     * Passed to onLoginFail, with an auto-login ExtraInfo, when there is no current account or its
     * token is empty.
     */
    public static final int ERR_NO_SAVED_ACCOUNT = 113;

    public User currentUser;
    public int loginInterface;
    public String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        loginInterface = intent.getIntExtra("loginInterface", 0);
        message = intent.getStringExtra("message");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        if (!TextUtils.isEmpty(message)) {
            CommonToast.makeCommonText(this, message, Toast.LENGTH_LONG).showAtCenter();
        }
        LoginRecord record = AccountManager.getCurrentAccount();
        // A record whose token is null or empty fails the same way as having no record at all.
        if (record == null || TextUtils.isEmpty(record.getToken())) {
            onLoginFail(ERR_NO_SAVED_ACCOUNT, new ExtraInfo(LoginType.TYPE_AUTO_LOGIN));
            return;
        }
        // Only the uid, token, login type and name are copied from the record into the user that
        // is sent.
        currentUser = new User(record.getUid(), record.getToken(), record.getLoginType());
        currentUser.setName(record.getName());
        cacheData(currentUser);
    }

    /**
     * Logs this user in again with its saved token.
     */
    public void cacheData(User user) {
        AbroadAutoLoginParams params = new AbroadAutoLoginParams();
        params.setUser(user);
        AccountServiceFactory.getInstance().loginOrRegister(this, params, new SimpleResultCallback<User, ExtraInfo>() {
            @Override
            public void onSuccess(User data) {
                // hideLoading does nothing when no loading dialog was shown, so both branches can
                // call it unconditionally.
                hideLoading();
                onLoginSuccess(data);
            }

            @Override
            public void onError(int errCode, String errMsg, ExtraInfo extra) {
                hideLoading();
                onLoginFail(errCode, extra);
            }
        });
    }

    /**
     * The base behaviour only replaces currentUser with the user the service returned. Subclasses
     * override this and onLoginFail to act on the result.
     */
    public void onLoginSuccess(User user) {
        currentUser = user;
    }

    public void onLoginFail(int errCode, ExtraInfo extraInfo) {
    }
}

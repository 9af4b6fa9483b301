/*
 * Auto-login screen for UI-less mode, shown in a zero-height window pinned to the top. It runs the
 * login inherited from CommonAutoLoginActivity and reacts to that class's onLoginSuccess and
 * onLoginFail callbacks. On success it notifies AccountSwitchNotifier, ends the session with code
 * 0 and finishes. On failure it asks LoginErrorHandler first, then handleLoginFailure. For
 * auto-login failures with codes 113 or 11025 it stays open and shows an account picker, whose
 * choices either log in with a saved record or open UILessSwitchActivity. sessionId from the
 * launching Intent goes into every session-end log and into the switch screen.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.LoginRecord;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SelectedAccountDialog;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.CommonAutoLoginActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;

@NotifyLifeCycle
public class UILessAutoLoginActivity extends CommonAutoLoginActivity {
    public static final String TAG = "UILessAutoLoginActivity";

    public SelectedAccountDialog loadingDialog;

    /**
     * Read from the "session_id" extra, -1 when the extra is missing; it stays 0 if there is no
     * Intent at all.
     */
    public int sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null){
            sessionId = intent.getIntExtra("session_id", -1);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        if (window != null) {
            // MATCH_PARENT width with height 0 leaves no visible area of its own.
            // FLAG_NOT_TOUCH_MODAL lets touches outside reach the windows behind, and
            // FLAG_NOT_FOCUSABLE keeps key focus away.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 0);
            window.setGravity(Gravity.TOP);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * There are four outcomes. A null type notifies failure only. An auto-login failure with 113
     * or 11025 shows a toast and the picker and keeps the activity open. Any other code shows an
     * error dialog unless it is -2, 113 or 11025, which are only logged. Both of the last two
     * cases then notify failure, end the session and finish. Example: a Facebook login failing
     * with 113 gets no dialog, a debug log, a failure notice, a session-end log with 113, then
     * finish.
     */
    private void handleLoginFailure(int errCode, ExtraInfo extraInfo) {
        LoginType type = resolveLoginType(extraInfo);
        // Null is possible only when extraInfo exists and getLoginType returns null. In that case
        // the session is not ended and the activity is not finished.
        if (type == null) {
            LLog.e(TAG, "type is null");
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, null, errCode);
            return;
        }
        if (type == LoginType.TYPE_AUTO_LOGIN && (errCode == 113 || errCode == 11025)) {
            CommonToast.makeCommonText(this, this.getString(R.string.lilith_sdk_login_fail), Toast.LENGTH_SHORT).showAtCenter();
            this.showNewLoginHint();
            return;
        }
        if (errCode != -2 && errCode != 113 && errCode != 11025) {
            DialogUtils.showErrorDialog(this, errCode);
        } else {
            LLog.d(TAG, type + " failed error_code = " + errCode);
        }
        AccountSwitchNotifier.getInstance().notifyLoginFailed(this, type, errCode);
        CommonReportUtils.sendSessionEndLog(sessionId, errCode);
        this.finish();
    }

    private LoginType resolveLoginType(ExtraInfo extraInfo) {
        // A null extraInfo defaults to TYPE_AUTO_LOGIN, which enables the picker branch for codes
        // 113 and 11025.
        LoginType loginType = LoginType.TYPE_AUTO_LOGIN;
        if (extraInfo != null) {
            loginType = extraInfo.getLoginType();
        }
        return loginType;
    }

    private void showNewLoginHint() {
        showAccountSelectDialog(getString(R.string.lilith_sdk_new_login));
    }

    private void showAccountSelectDialog(String msg) {
        // A dialog already showing is kept, and the new message is dropped, so no second picker is
        // stacked.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog =
                    AccountManager.INSTANCE.showAccountDialog(this, msg, false, new AccountManager.LoginCallback() {
                @Override
                public void onNewAccount() {
                    // A new account finishes this screen after opening the switch screen;
                    // onSwitchAccount below keeps it open.
                    openSwitchAccount(true);
                }
                @Override
                public void onAccountSelected(LoginRecord record) {
                    // 展示等待界面并使用所选账号登录
                    showLoading(getString(R.string.lilith_sdk_abroad_connecting));
                    // currentUser is inherited; setting it before cacheData passes the saved uid,
                    // token and login type on to the inherited login path.
                    currentUser = new User(record.getUid(), record.getToken(), record.getLoginType());
                    currentUser.setName(record.getName());
                    cacheData(currentUser);
                }
                @Override
                public void onSwitchAccount() {
                    openSwitchAccount(false);
                }
            });
        }
    }

    private void openSwitchAccount(boolean needFinish) {
        Intent intent = new Intent(UILessAutoLoginActivity.this,
                UILessSwitchActivity.class);
        // Passing the session id lets the switch screen continue the same reported session.
        intent.putExtra("ACTION_TYPE", 1);
        intent.putExtra("session_id",sessionId);
        this.startActivity(intent);
        if (needFinish) finish();
    }

    @Override
    public void onLoginFail(int errCode, ExtraInfo extraInfo) {
        super.onLoginFail(errCode, extraInfo);
        LLog.d(TAG, "onLoginFail errCode = " + errCode);
        // Local handling runs only when LoginErrorHandler returns false.
        if (!LoginErrorHandler.handleAutoAndQuickLoginFail(this, errCode, false)) {
            handleLoginFailure(errCode, extraInfo);
        }
    }

    @Override
    public void onLoginSuccess(User loginRsp) {
        super.onLoginSuccess(loginRsp);
        // A null response returns without notifying, ending the session or finishing.
        if (loginRsp == null) {
            return;
        }
        // When binding is required, the code launches action 7 and returns without reporting
        // success or ending the session.
        if (loginRsp.userInfo.isNeedBindAccount()) {
            LoginErrorHandler.launchActionActivity(this, 7);
            return;
        }
        AccountSwitchNotifier.getInstance().notifyLoginSuccess(this);
        CommonReportUtils.sendSessionEndLog(sessionId, 0);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing is logged, not thrown, and the field is cleared either
        // way.
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
        } catch (Exception e) {
            LLog.e(TAG, e.toString());
        }
    }
}

/*
 * Bind screen built on the views of UILessLoginBaseActivity. An email typed into etAccount and
 * confirmed with Next is checked with checkAccount. A free address (no uid, or error 903) opens
 * UILessRegisterActivity, and a taken one shows a toast. A tapped third-party row runs authorize,
 * then bind with bindCallback. On bind success, ACTION_TYPE 7 reports a login success and calls
 * finishAll; any other action reports bind finish and opens UILessUserInfoActivity. loginType is
 * set before authorize and read again in bindCallback, so it holds the last provider started.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.R;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.common.callback.CommonDialogCallback;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessBindActivity extends UILessLoginBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = "UILessBindActivity";

    /**
     * checkEmailAccount sets this to 0 each time, and it is sent to the register screen as "type".
     */
    public int registerType = 0;//0是邮箱

    /**
     * Defaults to 0; the value 7 changes the register action, the bind-success path and the switch
     * screen's ACTION_TYPE.
     */
    public int actionType = 0;

    /**
     * Null until a third-party row is tapped; the email path never sets it.
     */
    public LoginType loginType;

    /**
     * Read from the "session_id" extra, -1 when missing; forwarded to the register and user-info
     * screens.
     */
    public int sessionId2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            actionType = intent.getIntExtra("ACTION_TYPE", 0);
            sessionId2 = intent.getIntExtra("session_id", -1);
        }

        // Header setup runs before initViewForAction, which receives the action type read above.
        ivRight.setVisibility(View.GONE);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.lilith_sdk_new_bind_account);
        llDivide.setVisibility(View.VISIBLE);

        initViewForAction(actionType);
    }

    /**
     * Opens UILessRegisterActivity, not a user-info screen. An actionType of 7 is passed on as 7,
     * and any other value becomes 2, so 0 gives 2. The "phone" extra carries the untrimmed text of
     * the field.
     */
    private void navigateToUserInfo() {
        String info = "bind new account " + actionType;
        LLog.reportTraceLog(TAG, info);
        Intent intent = new Intent(UILessBindActivity.this,
                UILessRegisterActivity.class);
        intent.putExtra("type", registerType);
        if (actionType == 7) {
            intent.putExtra("ACTION_TYPE", 7);
        } else {
            intent.putExtra("ACTION_TYPE", 2);
        }
        intent.putExtra("phone", etAccount.getText().toString());
        intent.putExtra("need_show_receive_news", true);
        intent.putExtra("session_id",sessionId2);
        startActivity(intent);
    }

    private void startUserInfoActivity() {
        Intent intent = new Intent(UILessBindActivity.this,
                UILessUserInfoActivity.class);
        intent.putExtra("session_id",sessionId2);
        startActivity(intent);
        // This screen finishes after launching, so back does not return to the bind form.
        finish();
    }

    /**
     * Shared by every third-party bind. Both branches hide loading first. Code 12006 gets a
     * single-button dialog with the already-bound text that cannot be cancelled, other codes get
     * an error dialog, and the screen stays open.
     */
    public final SimpleResultCallback<Unit, Unit> bindCallback = new SimpleResultCallback<Unit, Unit>() {
        @Override
        public void onError(int code, String msg, Unit user) {
            hideLoading();
            if (code == 12006) {
                new CommonDialog(UILessBindActivity.this)
                        .setContent(getString(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips))
                        .setSingleButton()
                        .setCancelable(false)
                        .show();
            } else {
                DialogUtils.showErrorDialog(UILessBindActivity.this, code);
            }
        }

        @Override
        public void onSuccess(Unit user) {
            hideLoading();
            // With action 7 the bind completes a login, so success is reported as login and
            // BaseActivity.finishAll is called. Otherwise the bind finish is reported with the
            // chosen loginType and false.
            if (actionType == 7) {
                AccountSwitchNotifier.getInstance().notifyLoginSuccess(UILessBindActivity.this);
                BaseActivity.finishAll();
            } else {
                AccountSwitchNotifier.getInstance().notifyBindFinish(UILessBindActivity.this, loginType, false);
                startUserInfoActivity();
            }
        }
    };

    @Override
    public void onSwitchClick() {
        // On confirm, the switch screen opens with ACTION_TYPE 10 when actionType is 7, else 3. No
        // session id is passed and this screen is not finished.
        new CommonDialog(this)
                .setContent(getString(R.string.lilith_sdk_new_bind_account_dialog_content_tourist_tips))
                .setCancelable(true)
                .setConfirmButton(getString(R.string.lilith_sdk_new_confirm), new CommonDialogCallback() {
                    @Override
                    public void onResult(AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        LLog.reportTraceLog(TAG, "switch account clicked in bind");
                        // 跳转切换界面
                        Intent intent = new Intent(UILessBindActivity.this,
                                UILessSwitchActivity.class);
                        intent.putExtra("ACTION_TYPE", actionType == 7 ? 10 : 3);
                        startActivity(intent);
                    }
                })
                .setCancelButton(getString(R.string.lilith_sdk_hint_cancel), new CommonDialogCallback() {
                    @Override
                    public void onResult(AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onNextClick() {
        // The only format check is the presence of "@", so "a@b" passes and "ab" gets the same
        // error toast as empty input.
        String inputText = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(inputText)) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        } else if (inputText.contains("@")) {
            checkEmailAccount();
        } else {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        }
    }

    private void checkEmailAccount() {
        // Reads and validates the field again on its own, so it can be called directly.
        String inputText = etAccount.getText().toString().trim();
        if (!TextUtils.isEmpty(inputText) && inputText.contains("@")) {
            registerType = 0;
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            AccountServiceFactory.getInstance().checkAccount(inputText,
                    new SimpleResultCallback<CheckAccountResult, Unit>() {
                        @Override
                        public void onError(int errCode, String errMsg, Unit extra) {
                            onCheckAccountError(errCode);
                        }

                        @Override
                        public void onSuccess(CheckAccountResult result) {
                            // getHasUid true means the address already has an account, so a toast
                            // is shown; false opens registration.
                            onCheckAccountResult(result.getHasUid());
                        }
                    });
        } else {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        }
    }

    private void onCheckAccountResult(boolean hasUid) {
        hideLoading();
        try {
            if (hasUid) {
                // 显示已绑定提示
                CommonToast.makeCommonText(this, this.getString(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips),
                        Toast.LENGTH_LONG).showAtCenter();
            } else {
                // 跳转注册界面
                navigateToUserInfo();
            }
        } catch (Exception e) {
            // A failure while showing the toast or navigating is shown as the connection error
            // with 10021013 inserted into the string.
            String errMsg = this.getResources().getString(
                    R.string.lilith_sdk_err_connection, String.valueOf(10021013));
            showErrorMessage(errMsg);
            e.printStackTrace();
        }
    }

    private void onCheckAccountError(int errCode) {
        hideLoading();
        try {
            // 903 is handled like a free address and opens registration; if the error dialog
            // itself throws, a fallback dialog with the connection string is shown.
            if (errCode == 903) {
                // 跳转注册界面
                navigateToUserInfo();
            } else {
                DialogUtils.showErrorDialog(this, errCode);
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(this, errCode,  this.getResources().getString(R.string.lilith_sdk_err_connection), null);
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBindPage() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row tag must be an Integer; the (int) cast unboxes it, so a null tag throws
        // NullPointerException and any other type throws ClassCastException.
        Object object = view.getTag();
        startThirdPartyAuth(object);
    }

    /**
     * 使用第三方账号授权并绑定
     * @param object 列表项的 tag，对应登录方式
     */
    private void startThirdPartyAuth(Object object) {
        // Tags map to providers: 2 Facebook, 9 Google, 10 LINE, 11 Twitter, 15 TikTok, 16 Steam.
        // Any other tag returns before loading is shown.
        switch ((int) object) {
            case 2:
                loginType = LoginType.TYPE_FACEBOOK_LOGIN;
                break;
            case 9:
                loginType = LoginType.TYPE_GOOGLE_LOGIN;
                break;
            case 10:
                loginType = LoginType.TYPE_LINE_LOGIN;
                break;
            case 11:
                loginType = LoginType.TYPE_TWITTER_LOGIN;
                break;
            case 15:
                loginType = LoginType.TYPE_TIKTOK_LOGIN;
                break;
            case 16:
                loginType = LoginType.TYPE_STEAM_LOGIN;
                break;
            default:
                LLog.d("UILessUserInfoActivity", "type wrong");
                return;
        }
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AccountServiceFactory.getInstance().authorize(
                UILessBindActivity.this,
                loginType,
                new SimpleResultCallback<AuthorizationParams, Unit>() {
                    @Override
                    public void onError(int errCode, String errMsg, Unit extra) {
                        // An authorize error only hides loading; no message is shown.
                        hideLoading();
                    }
                    @Override
                    public void onSuccess(AuthorizationParams result) {
                        // The loading view stays up through bind until bindCallback hides it.
                        ThirdAbroadParams params = new ThirdAbroadParams(loginType, result);
                        AccountServiceFactory.getInstance().bind(UILessBindActivity.this, params, bindCallback);
                    }
                });
    }

    @Override
    public boolean showThirdPartyList() {
        return true;
    }

    @Override
    public void onBackClick() {
        // Closes only this screen.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a loading view still showing when the user returns from the register or switch
        // screen.
        hideLoading();
    }
}

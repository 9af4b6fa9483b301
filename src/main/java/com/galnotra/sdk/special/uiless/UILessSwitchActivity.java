/*
 * Runs the UI-less screen for logging in or switching accounts by email or by a third-party
 * provider. Next first asks the account service about the typed email, then reveals the password
 * field, hands off to code login, or opens registration. Email/password logins, and third-party
 * logins for action types 3, 10 and 1, go through loginOrRegister with the shared loginCallback,
 * which reports switch or login success from actionType and sends the session-end log. fromType,
 * actionType and sessionId come from the launching intent and are refreshed by onNewIntent;
 * leaving by back or the right button reports a failure chosen by fromType.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.core.async.SimpleResultCallback;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.DialogUtils;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessSwitchActivity extends UILessLoginBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String LOG_TAG = "UILessSwitchActivity";

    /**
     * Sent as the "type" extra to the register, code-login and forget pages; the email paths here
     * only ever set it to 0.
     */
    public int loginType = 0;
    /**
     * 1 titles the screen as login, 3 makes success report a switch, and 3, 10 or 1 enable the
     * account-check branches and third-party login.
     */
    public int actionType = 0;
    /**
     * Chooses the failure reported on cancel: 2 is a switch failure, 4 a login failure, anything
     * else reports nothing.
     */
    public int fromType = 0;
    /**
     * Defaults to -1 when the intent lacks the extra; attached to every request, child page and
     * session-end log.
     */
    public int sessionId;

    /**
     * Reached only once Next is tagged "login" by showHasRegisteredHint, so the email was already
     * checked and found to have a password.
     */
    private void loginWithEmail() {
        String emailStr = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(emailStr) || !emailStr.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        loginType = 0;
        String pwdStr = etPwd.getText().toString().trim();
        if (!ParamsUtils.isValidPassword(pwdStr)) {
            showErrorToast(R.string.lilith_sdk_password_format_error);
            return;
        }
        // The loading dialog is hidden by loginCallback on either outcome.
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        final EmailLoginParams emailLoginParams = new EmailLoginParams();
        emailLoginParams.setAccount(emailStr);
        emailLoginParams.setPassword(pwdStr);
        emailLoginParams.setSessionId(sessionId);
        AccountServiceFactory.getInstance().loginOrRegister(this, emailLoginParams, loginCallback);
    }

    /**
     * actionType 3 reports a switch; every other value, including 1 and 10, reports a plain login.
     */
    private void startLoginFlow() {
        if (this.actionType == 3) {
            LLog.reportTraceLog(LOG_TAG, "login", "switch");
            AccountSwitchNotifier.getInstance().notifySwitchAccountSuccess(this);
        } else {
            LLog.reportTraceLog(LOG_TAG, "login", "login");
            AccountSwitchNotifier.getInstance().notifyLoginSuccess(this);
        }
    }

    /**
     * Asks only whether the email has an account and a password, without logging in; the answer
     * drives onAccountChecked.
     */
    private void checkEmailAccount() {
        String emailStr = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(emailStr) || !emailStr.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        loginType = 0;
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AccountServiceFactory.getInstance().checkAccount(emailStr,
                new SimpleResultCallback<CheckAccountResult, Unit>() {
                    @Override
                    public void onError(int errorCode, String errorMsg, Unit extraInfo) {
                        // All check failures, including 903, go through handleLoginError, which
                        // also hides the loading dialog.
                        handleLoginError(errorCode);
                    }

                    @Override
                    public void onSuccess(CheckAccountResult result) {
                        boolean hasUid = result.getHasUid();
                        boolean hasPassword = result.getHasPass();
                        onAccountChecked(hasUid, hasPassword);
                    }
                });
    }

    /**
     * Puts the screen in password mode; the "login" tag makes the next Next click call
     * loginWithEmail instead of checking again.
     */
    private void showHasRegisteredHint() {
        rlCodeForget.setVisibility(View.VISIBLE);
        llPwd.setVisibility(View.VISIBLE);
        tvContext.setText(getString(R.string.lilith_park_sdk_uiless_email_login_has_register_context));
        this.btnNext.setText(R.string.lilith_sdk_new_login);
        btnNext.setTag("login");
    }

    private void handleLoginError(int errorCode) {
        hideLoading();
        try {
            // error 903 continues with the registration screen
            if (errorCode == 903) {
                openRegisterPage(false);
            } else {
                DialogUtils.showErrorDialog(this, errorCode);
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(this, errorCode, getResources().getString(R.string.lilith_sdk_err_connection), null);
            e.printStackTrace();
        }
    }

    /**
     * The register page always gets ACTION_TYPE 9; FROM_TYPE is 6 for action 10, 7 for action 1,
     * and left out otherwise. The email travels under the "phone" key.
     */
    private void openRegisterPage(boolean hasPassword) {
        LLog.reportTraceLog(LOG_TAG, "register new account");
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        intent.putExtra("type", loginType);
        if (actionType == 10) {
            intent.putExtra("FROM_TYPE", 6);
        } else if (actionType == 1){
            intent.putExtra("FROM_TYPE", 7);
        }
        intent.putExtra("ACTION_TYPE", 9);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("has_pass", hasPassword);
        intent.putExtra("need_show_receive_news", true);
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
    }

    /**
     * With a uid and action 3, 10 or 1, an account with a password shows the password field, and
     * one without goes to code login; a uid with any other action only hides loading; no uid
     * always opens registration.
     */
    private void onAccountChecked(boolean hasUid, boolean hasPassword) {
        hideLoading();
        try {
            if (hasUid) {
                if (this.actionType == 3 || this.actionType == 10 || this.actionType == 1) {
                    if (hasPassword) {
                        showHasRegisteredHint();
                    } else {
                        onCodeLoginClick();
                    }
                }
            } else {
                openRegisterPage(hasPassword);
            }
        } catch (Exception e) {
            // Failures while switching pages show the connection error formatted with code
            // 10021013.
            showErrorMessage(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(10021013)));
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isCancelableOnBackPress() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The caller is notified before super closes the screen; fromType values other than 2 and
        // 4 just close it.
        if (this.fromType == 2) {
            AccountSwitchNotifier.getInstance().notifySwitchAccountFail(this, LoginType.TYPE_NONE, 10020014);
        } else if (this.fromType == 4) {
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, LoginType.TYPE_NONE, 10020015);
        }
        super.onBackPressed();
    }

    /**
     * Shared by email login and by third-party login, so both end the same way.
     */
    public final SimpleResultCallback<User, ExtraInfo> loginCallback = new SimpleResultCallback<User, ExtraInfo>() {

        @Override
        public void onError(int errorCode, String errorMsg, ExtraInfo extraInfo) {
            hideLoading();
            // The session-end log carries the error code only when handleUiLoginFail returns
            // false.
            if (!LoginErrorHandler.handleUiLoginFail(UILessSwitchActivity.this, errorCode)) {
                CommonReportUtils.sendSessionEndLog(sessionId, errorCode);
            }
        }

        @Override
        public void onSuccess(User user) {
            hideLoading();
            startLoginFlow();
            // Code 0 marks the session as ended successfully.
            CommonReportUtils.sendSessionEndLog(sessionId, 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent the fields keep their initial values, 0 for the types and 0 for
        // sessionId rather than -1.
        Intent intent = getIntent();
        if (intent != null) {
            this.fromType = intent.getIntExtra("FROM_TYPE", 0);
            this.actionType = intent.getIntExtra("ACTION_TYPE", 0);
            this.sessionId = intent.getIntExtra("session_id", -1);
        }
        ivLeft.setVisibility(View.GONE);
        ivRight.setVisibility(View.VISIBLE);
        if (this.actionType == 1) {
            this.tvTitle.setText(R.string.lilith_sdk_new_login_account);
        } else {
            this.tvTitle.setText(R.string.lilith_sdk_new_switch_account);
        }
        // The prompt text depends on whether the runtime config forbids login or registration.
        if (SDKRuntime.getInstance().getConfigParmsInfo().isForbiddenLoginOrRegister()) {
            tvContext.setText(R.string.lilith_sdk_new_login_account_content_forbidden);
        } else {
            tvContext.setText(R.string.lilith_sdk_new_login_account_content);
        }
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btnSwitch.setVisibility(View.GONE);
        // The "next" tag makes the first Next click run the account check rather than a login.
        btnNext.setTag("next");
        initViewForAction(this.actionType);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each list item's tag must be an Integer login-type code, since onLoginTypeSelected casts
        // it directly.
        Object tag = view.getTag();
        onLoginTypeSelected(tag);
    }

    /**
     * Maps 2 Facebook, 9 Google, 10 Line, 11 Twitter, 15 TikTok, 16 Steam; any other code only
     * logs and leaves TYPE_NONE.
     */
    private void  onLoginTypeSelected(Object selectItem){
        LoginType selectedType = LoginType.TYPE_NONE;
        switch ((Integer) selectItem) {
            case 2:
                selectedType = LoginType.TYPE_FACEBOOK_LOGIN;
                break;
            case 9:
                selectedType = LoginType.TYPE_GOOGLE_LOGIN;
                break;
            case 10:
                selectedType = LoginType.TYPE_LINE_LOGIN;;
                break;
            case 11:
                selectedType = LoginType.TYPE_TWITTER_LOGIN;
                break;
            case 16:
                selectedType = LoginType.TYPE_STEAM_LOGIN;
                break;
            case 15:
                selectedType = LoginType.TYPE_TIKTOK_LOGIN;
                break;
            default:
                LLog.d(LOG_TAG, "type wrong");
                break;
        }
        // For other action types a selection does nothing beyond the mapping.
        if (actionType == 3 || actionType == 10 || actionType == 1){
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            // A final copy is needed so the anonymous callback can read the chosen type.
            final LoginType finalSelectedType = selectedType;
            AccountServiceFactory.getInstance().authorize(UILessSwitchActivity.this, selectedType,
                    new SimpleResultCallback<AuthorizationParams, Unit>() {
                        @Override
                        public void onSuccess(AuthorizationParams params) {
                            LLog.d(LOG_TAG, "AuthorizationImpl onSuccess: start login");
                            // The authorization result is wrapped with its type and session id;
                            // loading stays shown until loginCallback hides it.
                            ThirdAbroadParams thirdAbroadParams = new ThirdAbroadParams(finalSelectedType, params);
                            thirdAbroadParams.setSessionId(sessionId);
                            AccountServiceFactory.getInstance().loginOrRegister(UILessSwitchActivity.this, thirdAbroadParams, loginCallback);
                        }

                        @Override
                        public void onError(int code, String errMessage, Unit extra) {
                            LLog.d(LOG_TAG, "AuthorizationImpl onError: start login unit");
                            // An authorization failure only hides loading, with no dialog and no
                            // session-end log.
                            hideLoading();
                        }
                    });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LLog.d(LOG_TAG, "onNewIntent: ");
        if (intent != null) {
            // The comparison must run before the fields are overwritten, since it needs the old
            // actionType.
            if (this.actionType != intent.getIntExtra("ACTION_TYPE", 0)) {
                updateNextButtonState();
            }
            this.fromType = intent.getIntExtra("FROM_TYPE", 0);
            this.actionType = intent.getIntExtra("ACTION_TYPE", 0);
            this.sessionId = intent.getIntExtra("session_id", -1);
            // Only the switch branch resets the prompt text; the login branch keeps whatever text
            // is shown.
            if (this.actionType == 1) {
                this.tvTitle.setText(R.string.lilith_sdk_new_login_account);
            } else {
                this.tvTitle.setText(R.string.lilith_sdk_new_switch_account);
                tvContext.setText(R.string.lilith_sdk_new_login_account_content);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any loading dialog left over when returning from a child page.
        hideLoading();
    }

    @Override
    public void onInputChanged() {
        // Editing the input replaces the registered-account hint with the default text, or with
        // the forbidden notice while login and registration are forbidden.
        tvContext.setText(SDKRuntime.getInstance().getConfigParmsInfo().isForbiddenLoginOrRegister()
                ? R.string.lilith_sdk_new_login_account_content_forbidden : R.string.lilith_sdk_new_login_account_content);
    }

    /**
     * Also reached from onAccountChecked for accounts without a password; unlike openRegisterPage
     * it forwards this screen's own action type.
     */
    @Override
    public void onCodeLoginClick() {
        LLog.reportTraceLog(LOG_TAG, "switch account by code login");
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        intent.putExtra("ACTION_TYPE", this.actionType);
        intent.putExtra("type", loginType);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
    }

    @Override
    public void onForgetClick() {
        // Passes the same extras as code login, so the forget page gets the typed email and
        // session.
        Intent intent = new Intent(this, UILessForgetPassActivity.class);
        intent.putExtra("ACTION_TYPE", this.actionType);
        intent.putExtra("type", loginType);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
    }

    @Override
    public void onNextClick() {
        // Accepts any non-empty text containing '@'; loginWithEmail and checkEmailAccount repeat
        // this check.
        String emailStr = etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(emailStr) || !emailStr.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }
        // The tag is set in onCreate, so it is present here; anything other than "login" runs the
        // account check.
        if ("login".equals(btnNext.getTag().toString())) {
            loginWithEmail();
        } else {
            checkEmailAccount();
        }
    }

    @Override
    public void onRightButtonClick() {
        // Reports the same failures as onBackPressed, then closes the screen.
        if (this.fromType == 2) {
            AccountSwitchNotifier.getInstance().notifySwitchAccountFail(this, LoginType.TYPE_NONE, 10020014);
        } else if (this.fromType == 4) {
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, LoginType.TYPE_NONE, 10020015);
        }
        finish();
    }
}

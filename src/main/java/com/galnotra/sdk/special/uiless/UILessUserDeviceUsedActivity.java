/*
 * Runs an email-first login screen with a third-party option. On the first Next press, onNextClick
 * checks the typed email with the account service. Depending on the answer, it switches the screen
 * into password mode, opens the code-login page or opens the registration page. Once the button
 * tag is "login", later presses log in with email and password. A third-party list item instead
 * authorizes with the chosen provider and goes on to log in only when actionType is 5. Both login
 * paths share loginCallback, which hides the loading indicator, reports the end of the session for
 * sessionId4 and, on success, notifies account-switch listeners.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LoginErrorHandler;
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
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import java.util.Map;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessUserDeviceUsedActivity extends UILessLoginBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        BaseLoginStrategy.LoginListener {

    public static final String LOG_TAG = "UILessUserDeviceUsedActivity";

    /**
     * Starts at 0 and is only ever set to 0 here. It is forwarded as the "type" extra to the
     * register, code-login and forgot-password pages.
     */
    public int accountType = 0;
    /**
     * Read from the launching intent's "ACTION_TYPE" extra. It picks the initial view through
     * initViewForAction, decides in loginWithThirdParty whether an authorization leads to a login
     * (only for 5), and is forwarded to the forgot-password page.
     */
    public int actionType = 0;
    /**
     * Read from the "session_id" extra, or -1 when the extra is missing; it stays 0 if there is no
     * intent. It is sent to every page this screen opens and to each session-end report.
     */
    public int sessionId4;

    @Override
    public void onLoginFail(int errCode, Map<String, String> map, BaseLoginStrategy loginStrategy) {
        // A failure is only logged, so any strategy kept by an earlier success stays in place.
        LLog.w(LOG_TAG, "errCode==" + errCode + "==" + (loginStrategy != null ? loginStrategy.getType() : ""));
    }

    @Override
    public void onLoginSuccess(int errCode, Map<String, String> map, BaseLoginStrategy loginStrategy) {
        // Keeps the strategy and its parameters in inherited fields for use elsewhere in the base
        // class.
        this.loginStrategy = loginStrategy;
        this.extraParams = map;
    }

    private void showHasRegisteredHint() {  // change to relogin state when email already register
        // The tag set at the end makes onNextClick take the password branch on later presses.
        rlCodeForget.setVisibility(View.VISIBLE);
        llPwd.setVisibility(View.VISIBLE);
        btnNext.setText(R.string.lilith_sdk_new_login);
        tvContext.setText(getString(R.string.lilith_park_sdk_uiless_email_login_has_register_context));
        btnNext.setTag("login");
    }


    private void openRegisterPage() {
        LLog.reportTraceLog(LOG_TAG, "register new account");
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        // The typed email is passed under the "phone" key, and has_pass is false because the
        // account has no password yet.
        intent.putExtra("type", accountType);
        intent.putExtra("ACTION_TYPE", 9);
        intent.putExtra("FROM_TYPE", 8);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("has_pass", false);
        intent.putExtra("need_show_receive_news", true);
        intent.putExtra("session_id", sessionId4);
        startActivity(intent);
    }


    private void checkEmailAccount() {
        String email = etAccount.getText().toString().trim();
        // Only checks for an "@" anywhere after trimming, so "a@" passes while "user.example.com"
        // is rejected.
        if(TextUtils.isEmpty(email) || !email.contains("@")){
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        // Reset before the check, so every page opened from the result gets type 0.
        accountType = 0;
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AccountServiceFactory.getInstance().checkAccount(email, new SimpleResultCallback<CheckAccountResult, Unit>() {
            @Override
            public void onError(int errCode, String errInfo,Unit extra) {
                hideLoading();
                try {
                    if (errCode == 903) {    // need to register
                        openRegisterPage();
                    } else {
                        DialogUtils.showErrorDialog(UILessUserDeviceUsedActivity.this, errCode);
                    }
                } catch (Exception e) {
                    // Any exception while handling the error code falls back to a dialog with the
                    // connection error text.
                    DialogUtils.showErrorDialog(UILessUserDeviceUsedActivity.this, errCode,
                            getResources().getString(R.string.lilith_sdk_err_connection), null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(CheckAccountResult result) {
                hideLoading();
                try {
                    // No uid opens registration. A uid with a password switches this screen to
                    // password login. A uid without a password opens the code-login page.
                    if (result.getHasUid()) {
                        if (result.getHasPass()) {
                            showHasRegisteredHint();  // relogin email
                        } else {
                            onCodeLoginClick();
                        }
                    } else {
                        openRegisterPage();
                    }
                } catch (Exception e) {
                    showErrorMessage(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(10021013)));
                    e.printStackTrace();
                }
            }
        });
    }


    private void loginWithEmailPassword() {
        String email = etAccount.getText().toString().trim();
        if(TextUtils.isEmpty(email) || !email.contains("@")){
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        String password = etPwd.getText().toString().trim();
        // The password is trimmed before validation, so leading and trailing spaces are neither
        // checked nor sent.
        if (!ParamsUtils.isValidPassword(password)) {
            showErrorToast(R.string.lilith_sdk_password_format_error);
            return;
        }

        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        EmailLoginParams loginParams = new EmailLoginParams();
        loginParams.setAccount(email);
        loginParams.setPassword(password);
        loginParams.setSessionId(this.sessionId4);

        // The loading indicator shown above is hidden by loginCallback once this request finishes.
        AccountServiceFactory.getInstance().loginOrRegister(this, loginParams, loginCallback);
    }

    private void startLoginFlow() {
        LLog.reportTraceLog(LOG_TAG, "login", "login");
        AccountSwitchNotifier.getInstance()
                .notifyLoginSuccess(this);
    }

    private void loginWithThirdParty(Object object) {   //THIRD_PARTY_LOGIN
        // An unmatched type is only logged and leaves TYPE_NONE, which is still passed to
        // authorize.
        LoginType loginType = LoginType.TYPE_NONE;
        // The view tag must be an Integer. A null tag throws NullPointerException on unboxing, and
        // any other type throws ClassCastException.
        int type = (Integer) object;
        switch (type) {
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
                LLog.d(LOG_TAG, "type wrong");
                break;
        }

        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        // A final copy is needed so the anonymous callback can capture the mapped type.
        final LoginType selectedType = loginType;
        AccountServiceFactory.getInstance().authorize(this,loginType, new SimpleResultCallback<AuthorizationParams, Unit>() {
            @Override
            public void onError(int errCode, String errInfo,Unit extra) {
                hideLoading();
            }

            @Override
            public void onSuccess(AuthorizationParams params) {
                // For any other action type the authorization result is dropped and only the
                // loading indicator is hidden. For 5, the indicator stays up until loginCallback
                // handles the login.
                if (actionType == 5) {
                    ThirdAbroadParams thirdParams = new ThirdAbroadParams(selectedType, params);
                    thirdParams.setSessionId(sessionId4);
                    AccountServiceFactory.getInstance().loginOrRegister(UILessUserDeviceUsedActivity.this,thirdParams, loginCallback);
                } else {
                    hideLoading();
                }
            }
        });
    }

    /**
     * Shared by email-password and third-party login, so both end the session the same way.
     */
    public final SimpleResultCallback<User,ExtraInfo> loginCallback = new SimpleResultCallback<User, ExtraInfo>() {
        @Override
        public void onError(int errCode, String errInfo, ExtraInfo extra) {
            hideLoading();
            // A session-end report with the error code is sent only when the error handler returns
            // false, meaning it did not take care of the error.
            if (!LoginErrorHandler.handleUiLoginFail(UILessUserDeviceUsedActivity.this,errCode)) {
                CommonReportUtils.sendSessionEndLog(sessionId4, errCode);
            }
        }

        @Override
        public void onSuccess(User user) {
            hideLoading();
            // Listeners are notified before the session-end report with code 0 is sent.
            startLoginFlow();
            CommonReportUtils.sendSessionEndLog(sessionId4, 0);
        }

    };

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

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // The same key is set to 1 by onCodeLoginClick and to 9 by openRegisterPage when they
            // start other pages.
            actionType = intent.getIntExtra("ACTION_TYPE", 0);
            sessionId4 = intent.getIntExtra("session_id",-1);
        }
        ivLeft.setVisibility(View.GONE);
        ivRight.setVisibility(View.GONE);
        tvTitle.setText(R.string.lilith_sdk_new_login_account);
        // The explanatory text depends on whether the runtime config forbids login or
        // registration. onInputChanged restores it the same way.
        tvContext.setText(SDKRuntime.getInstance().getConfigParmsInfo().isForbiddenLoginOrRegister()?R.string.lilith_sdk_new_login_account_content_forbidden:R.string.lilith_sdk_new_login_account_content);
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btnSwitch.setVisibility(View.GONE);
        btnNext.setTag("next");
        // Runs after the view setup above, so the view for the action type is applied last.
        initViewForAction(actionType);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the clicked item's tag, which is the provider code mapped in loginWithThirdParty.
        loginWithThirdParty(view.getTag());
    }

    @Override
    public void onCodeLoginClick() {  // code login
        Intent intent = new Intent(this, UILessRegisterActivity.class);
        // The code-login page always gets action type 1, whatever actionType this screen was
        // started with.
        intent.putExtra("ACTION_TYPE", 1);
        intent.putExtra("type", accountType);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("session_id", sessionId4);
        startActivity(intent);
    }

    @Override
    public void onForgetClick() {
        Intent intent = new Intent(this, UILessForgetPassActivity.class);
        // Unlike the code-login page, the forgot-password page gets this screen's own actionType.
        intent.putExtra("ACTION_TYPE", actionType);
        intent.putExtra("type", accountType);
        intent.putExtra("phone", etAccount.getText().toString().trim());
        intent.putExtra("session_id", sessionId4);
        startActivity(intent);
    }


    @Override
    public void onInputChanged() {
        // Typing restores the default text and replaces the hint from showHasRegisteredHint. The
        // button tag stays "login", so the password path remains active.
        tvContext.setText(SDKRuntime.getInstance().getConfigParmsInfo().isForbiddenLoginOrRegister()?R.string.lilith_sdk_new_login_account_content_forbidden:R.string.lilith_sdk_new_login_account_content);
    }

    @Override
    public void onNextClick() {   //click next button
        String email = etAccount.getText().toString().trim();
        // The same "@" check as in the two helpers rejects a bad email before either branch runs.
        if(TextUtils.isEmpty(email) || !email.contains("@")){
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        // The tag starts as "next" in onCreate. showHasRegisteredHint changes it to "login", so the
        // first press checks the email and later presses log in with the password. The tag must
        // not be null, or toString throws.
        if ("login".equals(btnNext.getTag().toString())) {
            loginWithEmailPassword();
        } else {
            checkEmailAccount();  //Determine whether the email of the login account exists
        }
    }
}

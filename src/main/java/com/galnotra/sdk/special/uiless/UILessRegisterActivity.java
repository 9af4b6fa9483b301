/*
 * Screen for entering an email verification code. On creation it reads its extras (target email,
 * action type, caller type, session id, whether to offer the newsletter opt-in) and sends a code
 * at once. It also runs a once-per-second countdown on the resend label, paced by RequestThrottle.
 * The Next button is enabled only while the input is non-empty, and it branches on actionType: 9
 * or 5 run login-or-register with the subscribe flag, 2 or 7 bind the email to the session user
 * and then auto-login by session id, and any other value logs in with the code. All login paths
 * report to the shared loginCallback. That callback sends failures to LoginErrorHandler and sends
 * successes to navigateAfterLogin, which picks an AccountSwitchNotifier exit from actionType and
 * fromType. Countdown ticks live on handler, which onDestroy clears.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.AccountErrorMessages;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.VerifyCodeErrorMessages;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

/**
 * 注册 - 验证码
 **/
@NotifyLifeCycle
public class UILessRegisterActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher {
    public static final String TAG = "UILessRegisterActivity";

    /**
     * Main-looper handler that carries the self-reposting refreshCountDown ticks; onDestroy
     * removes them so no tick touches views after the screen is gone.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public int type = 0;
    public TextView resendCodeView;
    public CheckBox receiveNewsCheckBox;
    public Button nextButton;


    public String code;
    public EditText codeEditText;
    /**
     * The trimmed "phone" extra, left null when that extra is missing or empty. Every send and
     * submit path checks that it is non-empty and contains "@" before using it.
     */
    public String account;
    public boolean needShowReceiveNews = false;
    public int fromType = 0;

    /**
     * Defaults to -1 when the extra is absent; it goes into login params, auto-login params and
     * the session-end log on unhandled login errors.
     */
    public int sessionId;

    /**
     * Picks the submit path in onClick and the exit route in navigateAfterLogin.
     */
    public int actionType;
    public User user;

    @Override
    public boolean isNeedNavigationBar() {
        return true;
    }

    @Override
    public boolean isNeedStatusBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            fromType = intent.getIntExtra("FROM_TYPE", 0);
            type = intent.getIntExtra("type", 0);
            if (!TextUtils.isEmpty(intent.getStringExtra("phone"))) {
                account = intent.getStringExtra("phone").trim();
            }
            actionType = intent.getIntExtra("ACTION_TYPE", 0);
            needShowReceiveNews = intent.getBooleanExtra("need_show_receive_news", false);
            sessionId = intent.getIntExtra("session_id", -1);
        }
        int orientation;
        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_code_landscape);
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_code_portrait);
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        setScreenOrientation(orientation);

        // Only bindEmailAccount needs this user; it refuses to bind when the user is null.
        user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();

        TextView tvTitle = findViewById(R.id.tv_common_title_context);
        ImageView ivLeft = findViewById(R.id.iv_common_title_left_btn);

        tvTitle.setText(getString(R.string.lilith_sdk_new_input_verification_code));

        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new SingleClickListener(this));

        TextView codeLabel = findViewById(R.id.tv_lilith_park_abroad_code_text);
        TextView notReceiveTips = findViewById(R.id.tv_code_cannot_receive);
        LinearLayout receiveNewsView = findViewById(R.id.ll_lilith_park_abroad_receive_news);
        resendCodeView = findViewById(R.id.tv_lilith_park_abroad_code_retry);
        receiveNewsCheckBox = findViewById(R.id.cb_lilith_park_abroad_receive_news);
        nextButton = findViewById(R.id.btn_lilith_park_abroad_code_next);
        codeEditText = findViewById(R.id.et_lilith_park_abroad_code_email);

        // Each edit runs afterTextChanged, which toggles nextButton.
        codeEditText.addTextChangedListener(this);

        notReceiveTips.setOnClickListener(new SingleClickListener(this));
        nextButton.setOnClickListener(new SingleClickListener(this));
        resendCodeView.setOnClickListener(new SingleClickListener(this));
        // String.valueOf shows a missing account as the text "null" instead of throwing.
        codeLabel.setText(getString(R.string.lilith_sdk_new_send_verification_code, String.valueOf(account)));
        if (needShowReceiveNews) {
            receiveNewsView.setVisibility(View.VISIBLE);
        } else {
            receiveNewsView.setVisibility(View.GONE);
        }

        // Passing true resets the throttle, so a countdown left from an earlier screen cannot
        // block this first send.
        sendEmailCode(true);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_lilith_park_abroad_code_retry) {
            //重新获取验证码
            resendCode();
        } else if (id == R.id.btn_lilith_park_abroad_code_next) {
            // Action types 9 and 5 send the newsletter choice along with the code. Types 2 and 7
            // bind the email to the current user. Every other value, including the default 0, logs
            // in with the code only.
            if (actionType == 9 || actionType == 5) {
                loginWithEmail();
            } else if (actionType == 2 || actionType == 7) {
                bindEmailAccount();
            } else {
                loginWithEmailCode();
            }

        } else if (id == R.id.iv_common_title_left_btn) {
            finish();
        } else if (id == R.id.tv_code_cannot_receive) {
            // Builds five step strings, each followed by a newline, into one dialog text.
            StringBuilder content = new StringBuilder();
            content.append(getString(R.string.lilith_park_sdk_email_not_receive_step_0)).append("\n")
                    .append(getString(R.string.lilith_park_sdk_email_not_receive_step_1)).append("\n")
                    .append(getString(R.string.lilith_park_sdk_email_not_receive_step_2)).append("\n")
                    .append(getString(R.string.lilith_park_sdk_email_not_receive_step_3)).append("\n")
                    .append(getString(R.string.lilith_park_sdk_email_not_receive_step_4)).append("\n");
            CommonDialog sd = new CommonDialog(this);
            sd.setContent(content.toString()).setPersistentConfirm().show();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than s, which gives the same text; whitespace-only input still
        // enables Next, because trimming happens only at submit.
        String code = codeEditText.getText()
                .toString();
        nextButton.setEnabled(!TextUtils.isEmpty(code));
    }

    private void sendEmailCode(boolean first) {
        // Disabled before any check so repeated taps cannot start overlapping sends.
        // refreshCountDown, or a rejected address, enables it again.
        resendCodeView.setEnabled(false);
        // For a resend, remaining millis are truncated to whole seconds. For example, 1500 ms
        // gives 1, so the countdown resumes and no request goes out, while 900 ms gives 0, so the
        // code is sent.
        if (first) {
            RequestThrottle.getInstance().reset();
        } else {
            long countDownInSecs = RequestThrottle.getInstance().getRemainingMillis() / 1000;
            if (countDownInSecs > 0) {
                refreshCountDown();
                LLog.e(TAG, "countDownInSecs is over 0");
                return;
            }
        }
        // The only format check is non-empty text containing "@"; on failure the label is
        // re-enabled, because no countdown will do it.
        if (TextUtils.isEmpty(this.account) || this.account.contains("@") == false) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            resendCodeView.setEnabled(true);
        } else {
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            AccountServiceFactory.getInstance().sendEmailCode(this.account, new SimpleResultCallback<Unit, Unit>() {
                @Override
                public void onSuccess(Unit unit) {
                    try {
                        hideLoading();
                        // Success records a throttle acquisition with tryAcquireLong and failure
                        // with tryAcquireShort. In both cases refreshCountDown then shows whatever
                        // remaining time the throttle reports.
                        RequestThrottle.getInstance().tryAcquireLong();
                        refreshCountDown();
                    } catch (Exception e) {
                        // An exception in the success path shows the generic send-failure dialog
                        // with code 0 and no error-message table.
                        DialogUtils.showErrorDialog(UILessRegisterActivity.this, 0, UILessRegisterActivity.this.getResources().getString(R.string.lilith_sdk_send_captcha_fail), null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String params, Unit unit) {
                    hideLoading();
                    DialogUtils.showErrorDialog(UILessRegisterActivity.this, errorCode, UILessRegisterActivity.this.getResources().getString(R.string.lilith_sdk_send_captcha_fail), AccountErrorMessages.INSTANCE);
                    RequestThrottle.getInstance().tryAcquireShort();
                    refreshCountDown();
                }
            });
        }
    }

    private void refreshCountDown() {
        // Integer division floors the remainder; for example, 59999 ms shows 59" and 999 ms counts
        // as finished.
        long countDownInSecs = RequestThrottle.getInstance().getRemainingMillis() / 1000;
        if (countDownInSecs <= 0) {
            resendCodeView.setEnabled(true);
            resendCodeView.setText(R.string.lilith_sdk_new_resend_verification_code);
        } else {
            resendCodeView.setEnabled(false);
            resendCodeView.setText(countDownInSecs + "\"");
            // Each tick schedules the next one about a second later until the throttle reports
            // zero; then the label becomes tappable again with the resend text.
            handler.postDelayed(this::refreshCountDown, 1000);
        }
    }

    //重新发送验证码
    private void resendCode() {
        this.sendEmailCode(false);
    }

    /**
     * Traced by case: actionType 2 notifies the bind, opens user info and finishes. Type 9 with
     * fromType 6, 7 or 8 falls through to finishFlow, and type 9 with any other fromType calls
     * finishLoginFlow. Type 3 calls finishLoginFlow. Type 7 and every other value reach
     * finishFlow.
     */
    private void navigateAfterLogin() {
        LLog.reportTraceLog(TAG, "action_type = " + actionType + ", mFromType = " + fromType);
        if (actionType != 7) {
            if (actionType == 2) {
                try {
                    AccountSwitchNotifier.getInstance().notifyBindFinish(UILessRegisterActivity.this, LoginType.TYPE_EMAIL_LOGIN, true);
                    startActivity(new Intent(UILessRegisterActivity.this, UILessUserInfoActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures while notifying or starting the next screen are printed and passed
                    // to BaseActivity.handleException instead of crashing the callback.
                    BaseActivity.handleException();
                }
                return;
            } else if (actionType == 9) {
                switch (fromType) {
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        AccountSwitchNotifier.getInstance().finishLoginFlow(UILessRegisterActivity.this);
                        return;

                }
            } else if (actionType == 3) {
                AccountSwitchNotifier.getInstance().finishLoginFlow(UILessRegisterActivity.this);
                return;
            }
        }
        AccountSwitchNotifier.getInstance().finishFlow(UILessRegisterActivity.this);
    }

    private void handleLoginError(int errorCode) {
        // A session-end log with the error code is sent only when LoginErrorHandler reports that
        // it did not handle the failure itself.
        if (!LoginErrorHandler.handleUiLoginFail(this, errorCode)) {
            CommonReportUtils.sendSessionEndLog(sessionId, errorCode);
        }
    }

    /**
     * Binding does not navigate by itself: on success it starts autoLoginWithSession, so the flow
     * ends through loginCallback and navigateAfterLogin with the same actionType.
     */
    public void bindEmailAccount() {
        if (TextUtils.isEmpty(account) || this.account.contains("@") == false) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        } else if (user == null) {
            // With no session user the tap only logs; no loading dialog or error is shown.
            LLog.e(TAG, "user is null");
        } else {
            code = codeEditText.getText().toString().trim();
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            EmailLoginParams params = new EmailLoginParams();
            params.setAccount(account);
            params.setCode(code);
            params.setSubscribe(receiveNewsCheckBox.isChecked());
            AccountServiceFactory.getInstance().bind(this, params, new SimpleResultCallback<Unit, Unit>() {

                @Override
                public void onError(int errorCode, String params, Unit error) {
                    hideLoadingOnBindError(UILessRegisterActivity.this);
                    // Bind failures use the verification-code message table, whereas send failures
                    // use the account table.
                    DialogUtils.showErrorDialog(UILessRegisterActivity.this, errorCode, getResources().getString(R.string.lilith_sdk_verify_fail), VerifyCodeErrorMessages.INSTANCE);
                }

                @Override
                public void onSuccess(Unit unit) {
                    hideLoadingOnBindSuccess(UILessRegisterActivity.this);
                    startAutoLoginOnUi(UILessRegisterActivity.this);
                }
            });
        }
    }

    /**
     * Unlike loginWithEmailCode, this path also sends the newsletter checkbox state.
     */
    public void loginWithEmail() {

        if (TextUtils.isEmpty(account) || account.contains("@") == false) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        } else {
            code = codeEditText.getText().toString().trim();
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            EmailLoginParams params = new EmailLoginParams();
            params.setAccount(account);
            params.setSubscribe(receiveNewsCheckBox.isChecked());
            params.setCode(code);
            params.setSessionId(sessionId);
            AccountServiceFactory.getInstance().loginOrRegister(this, params, loginCallback);
        }
    }

    /**
     * Logs in with only the stored session id; used right after a successful bind.
     */
    private void autoLoginWithSession() {
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AutoLoginParams params = new AbroadAutoLoginParams();
        params.setSessionId(sessionId);
        AccountServiceFactory.getInstance().loginOrRegister(this, params, loginCallback);
    }


    /**
     * Shared by loginWithEmail, loginWithEmailCode and autoLoginWithSession. onError ignores msg
     * and ExtraInfo and acts on the code alone; onSuccess does not store the returned user in the
     * user field.
     */
    public final SimpleResultCallback<User, ExtraInfo> loginCallback = new SimpleResultCallback<User, ExtraInfo>() {

        @Override
        public void onError(int errorCode, String msg, ExtraInfo error) {
            hideLoadingOnError(UILessRegisterActivity.this);
            handleLoginErrorOnUi(UILessRegisterActivity.this, errorCode);
        }

        @Override
        public void onSuccess(User user) {
            hideLoadingOnSuccess(UILessRegisterActivity.this);
            navigateAfterLoginOnUi(UILessRegisterActivity.this);
        }

    };

    private void loginWithEmailCode() {
        if (TextUtils.isEmpty(account) || !account.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
        } else {
            String code = codeEditText.getText().toString().trim();
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            EmailLoginParams params = new EmailLoginParams();
            params.setAccount(account);
            params.setCode(code);
            params.setSessionId(sessionId);
            AccountServiceFactory.getInstance().loginOrRegister(this, params, loginCallback);
        }
    }

    /**
     * These static helpers each forward one call to an instance method, so the anonymous callbacks
     * can reach the activity's private members.
     */
    public static void handleLoginErrorOnUi(UILessRegisterActivity activity, int e) {
        activity.handleLoginError(e);
    }

    public static void hideLoadingOnError(UILessRegisterActivity activity) {
        activity.hideLoading();
    }

    public static void navigateAfterLoginOnUi(UILessRegisterActivity activity) {
        activity.navigateAfterLogin();
    }

    public static void hideLoadingOnSuccess(UILessRegisterActivity activity) {
        activity.hideLoading();
    }

    public static void startAutoLoginOnUi(UILessRegisterActivity activity) {
        activity.autoLoginWithSession();
    }

    public static void hideLoadingOnBindError(UILessRegisterActivity activity) {
        activity.hideLoading();
    }

    public static void hideLoadingOnBindSuccess(UILessRegisterActivity activity) {
        activity.hideLoading();
    }

    public static void hideLoadingOnCodeError(UILessRegisterActivity activity) {
        activity.hideLoading();
    }

    public static void refreshCountDownOnUi(UILessRegisterActivity activity) {
        activity.refreshCountDown();
    }

    public static void hideLoadingOnCodeSent(UILessRegisterActivity activity) {
        activity.hideLoading();
    }
}

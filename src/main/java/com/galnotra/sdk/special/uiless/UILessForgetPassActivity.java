/*
 * Drives the email password-reset dialog. On creation it reads the account and two action codes
 * from the intent, builds the form and at once requests an email code for that account. Sending a
 * code resets RequestThrottle; once the service answers, a throttle window is acquired, and
 * updateCountdown polls it every second on the main-looper handler to disable and label the resend
 * view. The Next button is enabled only while both the code and the new password are non-empty,
 * and tapping it validates the password and calls forgetPwd. A reset that returns an app token
 * either logs in again with the new password or sends a login or switch notification, depending on
 * fromType and mActionType.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.abroad.bean.ForgetPwdResult;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.core.async.SimpleResultCallback;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.SpecialCharsLinkBuilder;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.VerifyCodeErrorMessages;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.AccountErrorMessages;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.DialogUtils;

import kotlin.Unit;

/**
 * Acts as its own click listener and text watcher, so one onClick and one afterTextChanged serve
 * every wired view; click listeners are wrapped in SingleClickListener.
 */
@NotifyLifeCycle
public class UILessForgetPassActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher
    {
    public static final String logTag = "UILessForgetPassActivity";

    /**
     * 手机验证码，邮箱验证码输入框
     */
    public EditText etCaptcha;
    /**
     * 新密码输入框
     */
    public EditText etPwd;
    /**
     * 显示/隐藏密码按钮
     */
    public TextView tvSee;
    /**
     * 下一步按钮
     */
    public Button btnNext;
    /**
     * 倒计时view
     */
    public TextView tvCountDown;
    /**
     * 密码栏
     */
    public LinearLayout llPwd;
    /**
     * 跳转来源
     */
    public int fromType = 0;

    /**
     * 轻松签登录参数
     */
    public int mActionType = 0;

    /**
     * Whether the new-password field shows plain text; the eye toggle flips it through
     * setPasswordVisible.
     */
    public boolean passwordVisible = false;

    /**
     * Main-looper handler that runs the resend countdown. Its pending callbacks are cleared in
     * onDestroy.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());

    /**
     * Email address the code is sent to and the reset is made for, read trimmed from the "phone"
     * extra and reused as the login account.
     */
    public String account;
    /**
     * Trimmed password from the last submit, kept so loginWithNewPassword can sign in with it
     * after the reset succeeds.
     */
    public String newPassword;

    @Override
    public boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isCancelableOnBackPress() {
        return true;
    }

    /**
     * 返回时调用此方法
     *
     * @param view
     */
    public void onBackAction(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatches on view id because this activity is the shared listener of the title back
        // button, resend label, eye toggle, Next button and help link.
        if (id == R.id.btn_lilith_park_abroad_setpwd_next) {
            submitPasswordReset();
        } else if (id == R.id.rl_lilith_park_abroad_common_login_see) {
            setPasswordVisible(!this.passwordVisible);
        } else if (id == R.id.iv_common_title_left_btn) {
            finish();
        } else if (id == R.id.tv_lilith_park_abroad_setpwd_count_down) {
            sendEmailVerificationCode();
        } else if (id == R.id.tv_code_cannot_receive) {
            // Joins the five help-step strings with a newline after each one, including the last,
            // and shows them in a single dialog.
            String info = this.getString(R.string.lilith_park_sdk_email_not_receive_step_0) + "\n" +
                    this.getString(R.string.lilith_park_sdk_email_not_receive_step_1) + "\n" +
                    this.getString(R.string.lilith_park_sdk_email_not_receive_step_2) + "\n" +
                    this.getString(R.string.lilith_park_sdk_email_not_receive_step_3) + "\n" +
                    this.getString(R.string.lilith_park_sdk_email_not_receive_step_4) + "\n";
            new CommonDialog(UILessForgetPassActivity.this).setContent(info).setPersistentConfirm().show();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and locked orientation follow the orientation at creation, so both layouts must
        // define every id looked up below.
        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_set_and_forget_pwd_landscape);
            this.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_set_and_forget_pwd_portrait);
            this.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // 获取轻松签登录参数
        Intent intent = getIntent();
        if (intent != null) {
            // Both codes default to 0 when absent; mActionType later picks which notifier call
            // runs, and fromType decides between auto-login and notification.
            mActionType = intent.getIntExtra("ACTION_TYPE", 0);
            fromType = intent.getIntExtra("FROM_TYPE", 0);
            account = intent.getStringExtra("phone").trim();
        }

        TextView title = findViewById(R.id.tv_common_title_context);
        ImageView backButton = findViewById(R.id.iv_common_title_left_btn);

        title.setText(getString(R.string.lilith_sdk_new_forget_pass));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView code_cannot_receive = findViewById(R.id.tv_code_cannot_receive);
        TextView tvTitle = findViewById(R.id.tv_lilith_park_abroad_setpwd_title);
        TextView tvSpecialAlert = findViewById(R.id.tv_lilith_park_abroad_setpwd_special_alert);

        etCaptcha = this.findViewById(R.id.et_lilith_park_abroad_setpwd_email);
        tvCountDown = this.findViewById(R.id.tv_lilith_park_abroad_setpwd_count_down);

        llPwd = this.findViewById(R.id.ll_lilith_park_abroad_common_login_pwd);
        etPwd = this.findViewById(R.id.et_lilith_park_abroad_common_login_pwd);

        RelativeLayout rlPwdSee = this.findViewById(R.id.rl_lilith_park_abroad_common_login_see);
        tvSee = this.findViewById(R.id.icon_see);
        btnNext = this.findViewById(R.id.btn_lilith_park_abroad_setpwd_next);

        // The field starts masked, which matches passwordVisible's initial false.
        etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        llPwd.setVisibility(View.VISIBLE);

        code_cannot_receive.setOnClickListener(new SingleClickListener(this));
        tvCountDown.setOnClickListener(new SingleClickListener(this));
        rlPwdSee.setOnClickListener(new SingleClickListener(this));
        btnNext.setOnClickListener(new SingleClickListener(this));
        // Both inputs report to afterTextChanged, which keeps Next in step with them.
        etCaptcha.addTextChangedListener(this);
        etPwd.addTextChangedListener(this);
        // The account fills the format argument of the title string.
        tvTitle.setText(getString(R.string.lilith_sdk_new_verification_code_send, account));

        //特殊字符
        String specialCharactersStr = this.getResources().getString(R.string.lilith_sdk_abroad_special_characters);
        String allSpecialCharactersStr = "!@#$%^&*()_+|~=`{}[]:\";'<>?,./-";
        // The localized string is passed as both text and link label, together with the full set
        // of accepted special characters; LinkMovementMethod is needed for the appended link to
        // react to taps.
        SpecialCharsLinkBuilder linkBuilder = new SpecialCharsLinkBuilder(specialCharactersStr, specialCharactersStr, allSpecialCharactersStr);
        tvSpecialAlert.append(linkBuilder.build(this));
        tvSpecialAlert.setMovementMethod(LinkMovementMethod.getInstance());

        // A code is requested as soon as the form appears, so the user does not have to press
        // resend first.
        sendEmailVerificationCode();
    }

    /**
     * 定时更新
     */
    private void updateCountdown() {
        // Integer division truncates: 59500 ms left gives 59, and 999 ms gives 0. The label
        // therefore unlocks once less than a full second remains.
        final long pendingSeconds = RequestThrottle.getInstance().getRemainingMillis() / 1000;

        if (pendingSeconds <= 0) {
            tvCountDown.setEnabled(true);
            tvCountDown.setText(R.string.lilith_sdk_new_resend_verification_code);
        }else{
            tvCountDown.setEnabled(false);
            tvCountDown.setText(pendingSeconds + "\"");
            // Re-posts itself every second while time remains. Each pass reads the throttle again
            // instead of counting down locally.
            countdownHandler.postDelayed(() -> updateCountdown(), 1000);
        }
    }

    /**
     * 密码控件显示和隐藏密码
     *
     * @param visible
     */
    private void setPasswordVisible(boolean visible) {
        // Read before the input type changes so the text can be put back afterwards.
        String password = etPwd.getText().toString();

        if(visible) {
            tvSee.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else{
            tvSee.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        this.passwordVisible = visible;

        // Re-setting the text and moving the selection to its length leaves the caret at the end
        // after the input type switch; an empty field is skipped.
        if(!TextUtils.isEmpty(password)) {
            etPwd.setText(password);
            etPwd.setSelection(password.length());
        }
    }

    private void sendSwitchAccountSuccessBroadcast() {
        LLog.reportTraceLog(logTag, "sendSwitchAccountSuccessBroadcast, mActionType = " + this.mActionType);
        // Action types 10, 5 and 1 report a login success; every other value reports an account
        // switch.
        if (this.mActionType == 10 || this.mActionType == 5 || this.mActionType == 1) {
            AccountSwitchNotifier.getInstance().notifyLoginSuccess(this);
        } else {
            AccountSwitchNotifier.getInstance().notifySwitchAccountSuccess(this);
        }

        // Ends with BaseActivity.back, so each caller leaves the page through it.
        BaseActivity.back();
    }

    @Override
    protected void onDestroy() {
        // The null token removes every pending callback, so no updateCountdown pass touches the
        // views of a destroyed activity.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for edits in either field; Next is enabled only when both the code and the password
        // are non-empty before trimming.
        btnNext.setEnabled(!TextUtils.isEmpty(etCaptcha.getText().toString()) && !TextUtils.isEmpty(etPwd.getText().toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * 发送邮箱验证码
     */
    private void sendEmailVerificationCode() {
        // The resend view stays disabled while the request is in flight. The throttle is cleared
        // so the next countdown starts from the window acquired in the callback.
        tvCountDown.setEnabled(false);
        RequestThrottle.getInstance().reset();

        // Without an "@" only a toast is shown. No request is made and the label is enabled
        // again.
        if (!TextUtils.isEmpty(account) && account.contains("@")) {
            // Each callback hides this loading indicator before doing anything else.
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));

            AccountServiceFactory.getInstance().sendEmailCode(account, new SimpleResultCallback<Unit, Unit>() {

                @Override
                public void onSuccess(Unit data) {
                    hideLoading();
                    try {
                        // A window is acquired only after the service confirms the send. If
                        // acquiring it or the first countdown pass throws, an error dialog with
                        // code 0 and no message table is shown instead.
                        RequestThrottle.getInstance().tryAcquireLong();
                        updateCountdown();
                    } catch (Exception e) {
                        DialogUtils.showErrorDialog(UILessForgetPassActivity.this, 0, UILessForgetPassActivity.this.getResources().getString(R.string.lilith_sdk_send_captcha_fail), null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String msg, Unit data) {
                    hideLoading();
                    DialogUtils.showErrorDialog(UILessForgetPassActivity.this, errorCode, UILessForgetPassActivity.this.getResources().getString(R.string.lilith_sdk_send_captcha_fail), AccountErrorMessages.INSTANCE);
                    // A failed send still starts a throttle window, through tryAcquireShort, so
                    // resend stays locked while that countdown runs.
                    RequestThrottle.getInstance().tryAcquireShort();
                    updateCountdown();
                }
            });

        }else{
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            tvCountDown.setEnabled(true);
        }
    }

    /**
     * 重置密码
     */
    private void submitPasswordReset() {
        try {
            // The password is trimmed before validation, so surrounding spaces are neither checked
            // nor sent.
            newPassword = etPwd.getText().toString().trim();

            // An invalid password only shows a toast; no request is made and no loading indicator
            // appears.
            if (!ParamsUtils.isValidPassword(newPassword)) {
                showErrorToast(R.string.lilith_sdk_password_format_error);
                return;
            }

            String captcha = etCaptcha.getText().toString().trim();
            showLoading(this.getString(R.string.lilith_sdk_abroad_connecting));

            AccountServiceFactory.getInstance().forgetPwd(account, captcha, newPassword, new SimpleResultCallback<ForgetPwdResult, Unit>() {
                @Override
                public void onSuccess(ForgetPwdResult data) {
                    hideLoading();

                    // A non-empty app token means the reset also produced a session. Unless
                    // fromType is 3, a fresh login with the new password follows and the return
                    // keeps the page open until that login answers. With fromType 3 a notification
                    // is sent and the page closes. An empty token only closes the page.
                    if (!TextUtils.isEmpty(data.getAppToken())) {
                        if (fromType != 3) {
                            loginWithNewPassword();
                            return;
                        } else {
                            sendSwitchAccountSuccessBroadcast();
                        }
                    }

                    BaseActivity.back();
                }

                @Override
                public void onError(int errorCode, String msg, Unit data) {
                    hideLoading();
                    // Errors are mapped through VerifyCodeErrorMessages with the verify-failed
                    // text as the title, and the form stays open for another try.
                    DialogUtils.showErrorDialog(UILessForgetPassActivity.this, errorCode, UILessForgetPassActivity.this.getResources().getString(R.string.lilith_sdk_verify_fail), VerifyCodeErrorMessages.INSTANCE);
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs in with the stored account and newPassword. On success it notifies through
     * sendSwitchAccountSuccessBroadcast and leaves; on failure it hands the error code to
     * LoginErrorHandler.
     */
    public void loginWithNewPassword() {
        try {
            showLoading(this.getString(R.string.lilith_sdk_abroad_connecting));
            EmailLoginParams emailLoginParams = new EmailLoginParams();
            emailLoginParams.setAccount(account);
            emailLoginParams.setPassword(newPassword);

            AccountServiceFactory.getInstance().loginOrRegister(this, emailLoginParams, new SimpleResultCallback<User, ExtraInfo>(){
                @Override
                public void onSuccess(User data) {
                    hideLoading();
                    sendSwitchAccountSuccessBroadcast();
                    BaseActivity.back();
                }

                @Override
                public void onError(int errorCode, String msg, ExtraInfo data) {
                    hideLoading();
                    LoginErrorHandler.handleUiLoginFail(UILessForgetPassActivity.this, errorCode);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

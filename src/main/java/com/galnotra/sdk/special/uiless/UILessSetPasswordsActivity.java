/*
 * Runs the screen where a user sets a password for an email account and is then logged in with it.
 * The address comes from the intent's "account" extra. A code is sent to it as soon as the screen
 * opens, and the resend view counts down from the shared RequestThrottle on the UI handler. Next
 * checks the password format, then calls setPwd with the address, the typed code and the password.
 * On success the same field's password is used for loginOrRegister, and a successful login
 * notifies AccountSwitchNotifier and closes every BaseActivity. The password field toggles between
 * masked and plain text.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.galnotra.sdk.AccountErrorMessages;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.SpecialCharsLinkBuilder;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessSetPasswordsActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher {

    public static final String LOG_TAG = "UILessSetPasswords";

    public LinearLayout passwordLayout;
    public Button       nextButton;
    /**
     * setPasswordVisible swaps its background drawable to match passwordVisible.
     */
    public TextView     visibilityToggle;
    /**
     * Holds the verification code, not an address; submitNewPassword sends its trimmed text to
     * setPwd as the code.
     */
    public EditText     emailEditText;
    public EditText     passwordEditText;
    public TextView     countDownTextView;
    /**
     * Starts false to match the masked input type set in onCreate. onClick passes its negation to
     * setPasswordVisible, which stores the new value.
     */
    public boolean      passwordVisible   = false;

    public String pendingPassword;
    /**
     * The one address used by every request here: sending the code, setPwd and loginOrRegister. It
     * is set once in onCreate from the intent and trimmed, and stays null when the extra is
     * missing.
     */
    public String account;

    /**
     * One Runnable instance, so onDestroy can remove by reference the tick that updateCountDown
     * posts.
     */
    private final Runnable countDownRunnable = this::updateCountDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and the locked orientation are chosen together from isLandscape.
        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_set_and_forget_pwd_landscape);
            setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_set_and_forget_pwd_portrait);
            setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        try {
            Intent intent = getIntent();
            if (null != intent) {
                // getStringExtra returns null when the extra is absent, so trim() throws. The
                // catch leaves account null, and sendEmailCode then reports an invalid address.
                account = intent.getStringExtra("account").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView commonTitleView = (TextView) findViewById(R.id.tv_common_title_context);
        ImageView imgCommonBack = (ImageView) findViewById(R.id.iv_common_title_left_btn);
        commonTitleView.setText(getString(R.string.lilith_sdk_new_set_pass));
        imgCommonBack.setVisibility(View.VISIBLE);
        // The back icon uses the activity itself as its listener, while the other clickable views
        // are wrapped in SingleClickListener. All of them end in onClick.
        imgCommonBack.setOnClickListener(this);

        TextView cantReceiveCode = (TextView) findViewById(R.id.tv_code_cannot_receive);
        TextView title = (TextView) findViewById(R.id.tv_lilith_park_abroad_setpwd_title);
        TextView specialCharacters = (TextView) findViewById(R.id.tv_lilith_park_abroad_setpwd_special_alert);
        emailEditText = (EditText) findViewById(R.id.et_lilith_park_abroad_setpwd_email);
        countDownTextView = (TextView) findViewById(R.id.tv_lilith_park_abroad_setpwd_count_down);
        passwordEditText = (EditText) findViewById(R.id.et_lilith_park_abroad_common_login_pwd);
        passwordLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_abroad_common_login_pwd);
        RelativeLayout seePassword = (RelativeLayout) findViewById(R.id.rl_lilith_park_abroad_common_login_see);
        visibilityToggle = (TextView) findViewById(R.id.icon_see);
        nextButton = (Button) findViewById(R.id.btn_lilith_park_abroad_setpwd_next);

        // Forces the password row visible and its input masked, consistent with passwordVisible
        // starting false.
        passwordLayout.setVisibility(View.VISIBLE);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        cantReceiveCode.setOnClickListener(new SingleClickListener(this));
        countDownTextView.setOnClickListener(new SingleClickListener(this));
        seePassword.setOnClickListener(new SingleClickListener(this));
        nextButton.setOnClickListener(new SingleClickListener(this));
        // Both fields share this watcher, so an edit in either one makes afterTextChanged re-check
        // both.
        emailEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        title.setText(getString(R.string.lilith_sdk_new_verification_code_send, account));

        String str = getResources().getString(R.string.lilith_sdk_abroad_special_characters);
        String specialChars = "!@#$%^&*()_+|~=`{}[]:\";'<>?,./-";
        // The builder's result is appended to the view's existing text. LinkMovementMethod is set
        // so that clickable spans in that text respond to taps.
        specialCharacters.append(new SpecialCharsLinkBuilder(str, str, specialChars).build(this));
        specialCharacters.setMovementMethod(LinkMovementMethod.getInstance());

        // The code is requested as soon as the screen opens, so the countdown starts without any
        // user action.
        sendEmailCode();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean isKeepScreenOn() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending countdown tick before the activity is destroyed.
        ThreadManager.getUIHandler().removeCallbacks(countDownRunnable);
        super.onDestroy();
    }

    private void setPasswordVisible(boolean isVisible) {
        // Read before the input type changes, because the text is written back afterwards.
        String password = passwordEditText.getText().toString().trim();

        if (isVisible) {
            visibilityToggle.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            // Shows the characters.
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            visibilityToggle.setBackground(getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        passwordVisible = isVisible;

        // Writing the text back and selecting its length leaves the cursor at the end after the
        // type switch. Because the trimmed copy is written, leading or trailing spaces are dropped
        // on each toggle. An empty field is left as it is.
        if (!TextUtils.isEmpty(password)) {
            passwordEditText.setText(password);
            passwordEditText.setSelection(password.length());
        }
    }

    private void updateCountDown() {
        // For example, 4300 ms left shows 4". Below 1000 ms the value is 0, and the view becomes
        // the enabled resend link again.
        long sec = RequestThrottle.getInstance().getRemainingMillis() / 1000L;
        if (sec <= 0) {
            countDownTextView.setEnabled(true);
            countDownTextView.setText(R.string.lilith_sdk_new_resend_verification_code);
        } else {
            countDownTextView.setEnabled(false);
            countDownTextView.setText(sec + "\"");
            // Reposts every second until the throttle reports no time left or onDestroy removes
            // the runnable.
            ThreadManager.getUIHandler().postDelayed(countDownRunnable, 1000);
        }
    }

    /**
     * Runs only after setPwd succeeds, through finishAfterSetPwd. It reads the password field
     * again instead of reusing the value checked in submitNewPassword, and pairs it with account.
     */
    private void loginWithEmail() {
        String password = passwordEditText.getText().toString().trim();
        showLoading(this.getString(R.string.lilith_sdk_abroad_connecting));

        EmailLoginParams params = new EmailLoginParams();
        params.setAccount(this.account);
        params.setPassword(password);

        AccountServiceFactory.getInstance().loginOrRegister(this, params,
                new SimpleResultCallback<User, ExtraInfo>() {
                    @Override
                    public void onSuccess(User result) {
                        dismissLoadingOnLoginSuccess(UILessSetPasswordsActivity.this);

                        // After a successful login AccountSwitchNotifier is told and every
                        // BaseActivity is finished, this one included. On failure
                        // LoginErrorHandler handles the error code and the screen stays open.
                        AccountSwitchNotifier.getInstance().notifyLoginSuccess(UILessSetPasswordsActivity.this);
                        BaseActivity.finishAll();
                    }

                    @Override
                    public void onError(int error_code, String error_msg, ExtraInfo bizError) {
                        dismissLoadingOnLoginFail(UILessSetPasswordsActivity.this);
                        LoginErrorHandler.handleUiLoginFail(UILessSetPasswordsActivity.this, error_code);
                    }
                });
    }

    // Kirim kode email
    private void sendEmailCode() {
        // Resend is disabled and the throttle reset before the address check. The reply callbacks
        // acquire the throttle again, long after success and short after failure, and
        // refreshCountDown starts the per-second display.
        countDownTextView.setEnabled(false);
        RequestThrottle.getInstance().reset();

        // account can be null here when the intent lacked the extra. The resend view is enabled
        // again on this path.
        if (TextUtils.isEmpty(account) || !account.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            countDownTextView.setEnabled(true);
            return;
        }

        showLoading(getString(R.string.lilith_sdk_abroad_connecting));

        AccountServiceFactory.getInstance().sendEmailCode(this.account, new SimpleResultCallback<Unit, Unit>() {
            @Override
            public void onSuccess(Unit result) {
                try {
                    // An exception from hiding the indicator, acquiring the throttle or starting
                    // the countdown turns into a generic send-failure dialog with error code 0.
                    dismissLoadingOnSendSuccess(UILessSetPasswordsActivity.this);
                    RequestThrottle.getInstance().tryAcquireLong();
                    refreshCountDown(UILessSetPasswordsActivity.this);
                } catch (Exception e) {
                    DialogUtils.showErrorDialog(
                            UILessSetPasswordsActivity.this,
                            0,
                            getResources().getString(R.string.lilith_sdk_send_captcha_fail),
                            null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error_code, String error_msg, Unit bizError) {
                dismissLoadingOnSendFail(UILessSetPasswordsActivity.this);
                DialogUtils.showErrorDialog(
                        UILessSetPasswordsActivity.this,
                        error_code,
                        getResources().getString(R.string.lilith_sdk_send_captcha_fail),
                        AccountErrorMessages.INSTANCE);

                // A failed send still takes the short throttle window, so resend stays disabled
                // until it runs out.
                RequestThrottle.getInstance().tryAcquireShort();
                refreshCountDown(UILessSetPasswordsActivity.this);
            }
        });
    }

    // Submit password baru ke server
    private void submitNewPassword() {
        // The code field gets no local check. Only the password must pass
        // ParamsUtils.isValidPassword; otherwise a format toast is shown and nothing is sent.
        final String password = passwordEditText.getText().toString().trim();
        final String code = emailEditText.getText().toString().trim();
        if (!ParamsUtils.isValidPassword(password)) {
            showErrorToast(R.string.lilith_sdk_password_format_error);
            return;
        }

        showLoading(this.getString(R.string.lilith_sdk_abroad_connecting));

        AccountServiceFactory.getInstance().setPwd(this.account, code, password,
                new SimpleResultCallback<Unit, Unit>() {
                    @Override
                    public void onSuccess(Unit result) {
                        // Success chains straight into loginWithEmail through finishAfterSetPwd,
                        // which shows its own loading indicator before the login request.
                        dismissLoadingOnSetPwdSuccess(UILessSetPasswordsActivity.this);
                        finishAfterSetPwd(UILessSetPasswordsActivity.this);

                    }

                    @Override
                    public void onError(int error_code, String error_msg, Unit bizError) {
                        // On failure only the verify-fail dialog is shown, and the typed code and
                        // password stay in their fields.
                        dismissLoadingOnSetPwdFail(UILessSetPasswordsActivity.this);
                        DialogUtils.showErrorDialog(
                                UILessSetPasswordsActivity.this,
                                error_code,
                                getResources().getString(R.string.lilith_sdk_verify_fail),
                                null);

                    }
                });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Next submits, the eye area toggles visibility, the back icon closes this activity, the
        // countdown view resends the code, and the cannot-receive link shows the help steps.
        if (id == R.id.btn_lilith_park_abroad_setpwd_next) {
            // Submit
            submitNewPassword();

        } else if (id == R.id.rl_lilith_park_abroad_common_login_see) {
            // Toggle lihat/sembunyi password
            setPasswordVisible(!passwordVisible);

        } else if (id == R.id.iv_common_title_left_btn) {
            finish();

        } else if (id == R.id.tv_lilith_park_abroad_setpwd_count_down) {
            // Kirim ulang kode
            sendEmailCode();

        } else if (id == R.id.tv_code_cannot_receive) {
            // Five help strings, each followed by a line break, shown in a CommonDialog set with
            // setPersistentConfirm.
            String contents = getString(R.string.lilith_park_sdk_email_not_receive_step_0) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_1) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_2) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_3) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_4) + "\n";
            CommonDialog commonDialog = new CommonDialog(this);
            commonDialog.setContent(contents).setPersistentConfirm().show();
        }
    }

    /**
     * These static helpers are what the network callbacks call; each forwards to one instance
     * method.
     */
    public static void dismissLoadingOnSendSuccess(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    public static void refreshCountDown(UILessSetPasswordsActivity activity) {
        activity.updateCountDown();
    }

    public static void dismissLoadingOnSendFail(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    /**
     * Does not finish the activity itself: it starts loginWithEmail, and the activity closes only
     * through BaseActivity.finishAll after a successful login.
     */
    public static void finishAfterSetPwd(UILessSetPasswordsActivity activity) {
        activity.loginWithEmail();
    }

    public static void dismissLoadingOnSetPwdSuccess(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    public static void dismissLoadingOnSetPwdFail(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    public static void dismissLoadingOnLoginSuccess(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    public static void dismissLoadingOnLoginFail(UILessSetPasswordsActivity activity) {
        activity.hideLoading();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Next is enabled only while both the code and the password are non-empty. The check uses
        // the raw text, so a field holding only spaces still counts as filled.
        boolean enable = !TextUtils.isEmpty(emailEditText.getText().toString())
                && !TextUtils.isEmpty(passwordEditText.getText().toString());
        nextButton.setEnabled(enable);
    }
}

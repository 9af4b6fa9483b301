/*
 * Runs an email-based account reset screen. On creation it takes the current user from the session
 * manager, puts the bound email into accountTextView and at once requests a verification code for
 * whatever address that view shows. The resend view doubles as a countdown: each send reply
 * acquires the shared RequestThrottle, and updateCountDown reads its remaining time once a second
 * on the UI handler until it reaches zero. Typing the code enables Next, which asks for
 * confirmation in a dialog before resetAccount posts the address and code to resetLogin. On
 * success AccountSwitchNotifier is told and every BaseActivity is closed.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.AccountErrorMessages;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.ResetLoginMessages;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.callback.CommonDialogCallback;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessResetLoginActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher {
    /**
     * Tag passed to LLog.reportTraceLog in the reset callbacks.
     */
    public static final String LOG_TAG = "UILessResetLoginActivity";

    /**
     * Both sendEmailCode and resetAccount read the account from this view's text, not from the
     * user object.
     */
    public TextView accountTextView;
    public TextView countDownTextView;
    /**
     * Holds the verification code the user types, not an address; resetAccount sends its trimmed
     * text as the code, and afterTextChanged gates nextButton on it.
     */
    public EditText  emailEditText;
    public Button    nextButton;

    /**
     * A single Runnable instance, so updateCountDown can post it and onDestroy can remove it.
     * removeCallbacks matches by reference, so a new lambda on each post could not be cancelled.
     */
    private final Runnable countDownRunnable = this::updateCountDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation;

        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_reset_landscape);
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_reset_portrait);
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // The orientation passed here is picked in the same branch as the layout, so the two
        // always agree.
        setScreenOrientation(orientation);

        // Dapatkan user aktif melalui UserSession
        UserSession userSession = (UserSession) SDKRuntime.getInstance()
                .getManager(0);
        User user = userSession.getUser();

        // With no current user the method returns before any view is looked up, any listener is
        // attached or any code is sent. The fields stay null and only the inflated layout is
        // shown.
        if (user == null) {
            return;
        }

        TextView commonTitleView  = (TextView) findViewById(R.id.tv_common_title_context);
        ImageView imgCommonBack   = (ImageView) findViewById(R.id.iv_common_title_left_btn);

        commonTitleView.setText(getString(R.string.lilith_sdk_new_reset_account));
        imgCommonBack.setVisibility(View.VISIBLE);
        // The back icon, the cannot-receive link, the countdown view and Next all go through
        // SingleClickListener into onClick, which dispatches by view id.
        imgCommonBack.setOnClickListener(new SingleClickListener(this));

        TextView cannotReceiveCodeTextView = (TextView) findViewById(R.id.tv_code_cannot_receive);
        accountTextView     = (TextView) findViewById(R.id.tv_lilith_park_abroad_reset_account);
        countDownTextView   = (TextView) findViewById(R.id.tv_lilith_park_abroad_reset_count_down);
        emailEditText       = (EditText) findViewById(R.id.et_lilith_park_abroad_reset_email);
        nextButton          = (Button)   findViewById(R.id.btn_lilith_park_abroad_reset_next);

        cannotReceiveCodeTextView.setOnClickListener(new SingleClickListener(this));
        countDownTextView.setOnClickListener(new SingleClickListener(this));
        nextButton.setOnClickListener(new SingleClickListener(this));

        // The address is filled in only when one is bound. Otherwise the layout's own text stays,
        // and sendEmailCode validates whatever is shown.
        if (!TextUtils.isEmpty(user.userInfo.getBindEmail())) {
            accountTextView.setText(user.userInfo.getBindEmail());
        }

        // afterTextChanged enables Next only while this field has text.
        emailEditText.addTextChangedListener(this);

        // Otomatis mengirim kode saat Activity dibuka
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

    private void showOtherMobileDialog() {
        CommonDialog resetPassDialog = new CommonDialog(this);
        // Confirm dismisses the dialog and then runs resetAccount. Cancel only dismisses, which
        // leaves the entered code in place for another try.
        resetPassDialog.setContent(getString(R.string.lilith_sdk_new_reset_pass_for_other_mobile))
                .setConfirmButton(getString(R.string.lilith_sdk_new_confirm), new CommonDialogCallback() {
                    @Override
                    public void onResult(AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        resetAccount();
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
    public void onPause() {
        super.onPause();
        // Hides the loading indicator whenever the activity leaves the foreground. The callbacks
        // still call hideLoading themselves when replies arrive.
        hideLoading();
    }

    @Override
    public void onDestroy() {
        // Removes any pending tick before the activity is torn down, so updateCountDown does not
        // run against this activity's views afterwards.
        ThreadManager.getUIHandler().removeCallbacks(countDownRunnable);
        super.onDestroy();
    }

    private void updateCountDown() {
        // Whole seconds, truncated. For example, 59500 ms left gives 59, and anything under 1000
        // ms gives 0, which ends the countdown and turns the view back into an enabled resend
        // link.
        long sec = RequestThrottle.getInstance().getRemainingMillis() / 1000;
        if (sec <= 0) {
            countDownTextView.setEnabled(true);
            countDownTextView.setText(R.string.lilith_sdk_new_resend_verification_code);
        } else {
            countDownTextView.setEnabled(false);
            // Shows text such as 59" and reposts itself one second later. The chain stops only
            // when the remaining time reaches zero or onDestroy removes the runnable.
            countDownTextView.setText(sec + "\"");
            ThreadManager.getUIHandler().postDelayed(
                    countDownRunnable,
                    1000L
            );
        }
    }

    private void sendEmailCode() {
        // The throttle is reset before each send and acquired again in the reply callback:
        // tryAcquireLong after success, tryAcquireShort after failure. updateCountDown then
        // derives the display from that new window.
        countDownTextView.setEnabled(false);
        RequestThrottle.getInstance().reset();
        final String email = accountTextView.getText().toString().trim();

        // Only non-empty text containing "@" passes. For example, "a@b" is sent, while "abc" shows
        // the format toast and sends no request.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AccountServiceFactory.getInstance().sendEmailCode(email,
                new SimpleResultCallback<Unit, Unit>() {
                    @Override public void onSuccess(Unit unused) {
                        try {
                            // An exception from hiding the indicator, acquiring the throttle or
                            // starting the countdown becomes a generic send-failure dialog with
                            // error code 0.
                            dismissLoadingOnSendSuccess(UILessResetLoginActivity.this);
                            RequestThrottle.getInstance().tryAcquireLong();
                            refreshCountDown(UILessResetLoginActivity.this);
                        } catch (Exception e) {
                            DialogUtils.showErrorDialog(UILessResetLoginActivity.this, 0,
                                    getResources().getString(R.string.lilith_sdk_send_captcha_fail), null);
                            e.printStackTrace();
                        }
                    }

                    @Override public void onError(int error_code, String error_msg, Unit bizError) {
                        dismissLoadingOnSendFail(UILessResetLoginActivity.this);
                        DialogUtils.showErrorDialog(UILessResetLoginActivity.this, error_code,
                                getResources().getString(R.string.lilith_sdk_send_captcha_fail),
                                AccountErrorMessages.INSTANCE);
                        // The countdown also starts after a failed send, using the short window,
                        // so resending is blocked until that window runs out.
                        RequestThrottle.getInstance().tryAcquireShort();
                        refreshCountDown(UILessResetLoginActivity.this);
                    }
                });
    }

    /**
     * Reached only from the confirm button of showOtherMobileDialog. It checks the shown address
     * the same way sendEmailCode does; the code itself gets no local check.
     */
    private void resetAccount() {
        try {
            String account = accountTextView.getText().toString().trim();

            if (TextUtils.isEmpty(account) || !account.contains("@")) {
                showErrorToast(R.string.lilith_sdk_input_email_number_error);
                return;
            }

            String verificationCode = emailEditText.getText().toString().trim();
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));

            AbroadResetAccountParams params = new AbroadResetAccountParams();
            params.setAccount(account);
            params.setCode(verificationCode);

            AccountServiceFactory.getInstance().resetLogin(this, params,
                    new SimpleResultCallback<User, ExtraInfo>() {
                        @Override public void onSuccess(User result) {
                            dismissLoadingOnResetSuccess(UILessResetLoginActivity.this);
                            LLog.reportTraceLog(LOG_TAG, "=== onResLoginSuccess ===");
                            // The success message goes through showErrorToast.
                            // AccountSwitchNotifier is told of the reset, then
                            // BaseActivity.finishAll closes every activity, this one included.
                            showErrorToast(R.string.lilith_sdk_new_reset_account_success);
                            AccountSwitchNotifier.getInstance().notifyAccountReset(UILessResetLoginActivity.this);
                            BaseActivity.finishAll();
                        }

                        @Override public void onError(int error_code, String error_msg, ExtraInfo bizError) {
                            dismissLoadingOnResetFail(UILessResetLoginActivity.this);
                            LLog.reportTraceLog(LOG_TAG, "=== onResLoginFail === " + error_code);
                            DialogUtils.showErrorDialog(UILessResetLoginActivity.this, error_code, ResetLoginMessages.DEFAULT_MESSAGE);
                        }
                    });
        } catch (Exception e) {
            // Any exception thrown while reading the views or starting the request is only
            // printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes only this activity, Next opens the confirmation dialog, the countdown view
        // resends the code, and the cannot-receive link shows the help steps.
        int id = v.getId();
        if (id == R.id.iv_common_title_left_btn) {
            finish();
        } else if (id == R.id.btn_lilith_park_abroad_reset_next) {
            showOtherMobileDialog();
        } else if (id == R.id.tv_lilith_park_abroad_reset_count_down) {
            sendEmailCode();
        } else if (id == R.id.tv_code_cannot_receive) {
            // Five help strings, each followed by a line break, shown in a CommonDialog set with
            // setPersistentConfirm.
            String contents = getString(R.string.lilith_park_sdk_email_not_receive_step_0) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_1) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_2) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_3) + "\n"
                    + getString(R.string.lilith_park_sdk_email_not_receive_step_4) + "\n";
            new CommonDialog(this).setContent(contents).setPersistentConfirm().show();
        }
    }

    /**
     * These static helpers each forward to one instance method, hideLoading or updateCountDown,
     * and are what the network callbacks call.
     */
    public static void dismissLoadingOnSendSuccess(UILessResetLoginActivity activity) {
        activity.hideLoading();
    }

    public static void refreshCountDown(UILessResetLoginActivity activity) {
        activity.updateCountDown();
    }

    public static void dismissLoadingOnSendFail(UILessResetLoginActivity activity) {
        activity.hideLoading();
    }

    public static void dismissLoadingOnResetSuccess(UILessResetLoginActivity activity) {
        activity.hideLoading();
    }

    public static void dismissLoadingOnResetFail(UILessResetLoginActivity activity) {
        activity.hideLoading();
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    /**
     * Watches only the code field; Next is enabled exactly while it holds at least one character.
     */
    @Override public void afterTextChanged(Editable s) { nextButton.setEnabled(!TextUtils.isEmpty(s)); }

    /**
     * Closes only this activity, the same as the back icon in onClick.
     */
    public void onBackAction(View view) { finish(); }
}

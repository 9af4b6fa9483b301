/*
 * Binds an email address to the signed-in user with a verification code, then signs in again with
 * the new binding. The user types an email and taps the resend text to request a code; the request
 * drives a throttle whose remaining time is shown as a one-second countdown. Tapping Next runs an
 * existence check on the email, then bindEmail if the email is free (or on error 903), and on a
 * successful bind autoLoginOrRegister opens the user-info screen and closes this one. onCreate
 * must set the user field before any of this, and the countdown runnable is removed in onDestroy.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

/**
 * Views are looked up in onCreate only after the user checks pass; on either early return the view
 * fields stay null and no click or text listeners are attached.
 */
@NotifyLifeCycle
public class UILessBindEmailActivity extends BaseDialogActivity
    implements View.OnClickListener, TextWatcher {
  public static final String TAG = "UILessBindEmailActivity";
  public User user;
  public EditText codeInput;
  public EditText emailInput;
  public ImageView clearButton;
  public TextView resendText;
  public CheckBox newsCheckBox;
  public Button nextButton;
  /**
   * Kept as one field instance so the same Runnable can repost itself and be removed by identity
   * in onDestroy.
   */
  private final Runnable resendCountdownRunnable = this::updateResendCountdown;

  @Override
  public boolean isCancelableOnTouchOutside() {
    return true;
  }

  @Override
  public boolean isCancelableOnBackPress() {
    return true;
  }

  /**
   * Shows the remaining throttle time in whole seconds and reposts itself every second until fewer
   * than 1000 ms remain. For example, 4500 ms shows 4" with the text disabled and schedules
   * another run; 800 ms gives 0, so the text is re-enabled and shows the resend label. A negative
   * remainder is treated the same as zero.
   */
  private void updateResendCountdown() {
    final long countDown = RequestThrottle.getInstance().getRemainingMillis();
    if (countDown / 1000 <= 0) {
      resendText.setEnabled(true);
      resendText.setText(R.string.lilith_sdk_new_resend_verification_code);
    } else {
      resendText.setEnabled(false);
      resendText.setText((countDown / 1000) + "\"");
      ThreadManager.getUIHandler().postDelayed(resendCountdownRunnable, 1000);
    }
  }

  /**
   * Runs after a successful bind, with default auto-login parameters. On success it notifies the
   * bind as an email login, opens UILessUserInfoActivity and finishes. On error the failure goes
   * to LoginErrorHandler and this activity stays open.
   */
  private void autoLoginOrRegister() {
    showLoading(getString(R.string.lilith_sdk_abroad_connecting));
    AbroadAutoLoginParams abroadAutoLoginParams = new AbroadAutoLoginParams();
    AccountServiceFactory.getInstance()
        .loginOrRegister(
            this,
            abroadAutoLoginParams,
            new SimpleResultCallback<User, ExtraInfo>() {
              @Override
              public void onError(int errCode, String errMessage, ExtraInfo extra) {
                hideLoading();
                LoginErrorHandler.handleUiLoginFail(UILessBindEmailActivity.this, errCode);
              }

              @Override
              public void onSuccess(User user) {
                hideLoading();
                AccountSwitchNotifier.getInstance()
                    .notifyBindFinish(
                        UILessBindEmailActivity.this, LoginType.TYPE_EMAIL_LOGIN, false);
                Intent intent = new Intent(UILessBindEmailActivity.this, UILessUserInfoActivity.class);
                startActivity(intent);
                finish();
              }
            });
  }

  /**
   * Loading is shown before validation, so invalid input hides it again at once. The email only
   * has to be non-empty after trimming and contain '@'. The code field is not checked here;
   * afterTextChanged enables Next only when both fields have text.
   */
  private void checkEmailAccount() {
    showLoading(getString(R.string.lilith_sdk_abroad_connecting));
    String account = emailInput.getText().toString().trim();
    if (!TextUtils.isEmpty(account) && account.contains("@")) {
      AccountServiceFactory.getInstance()
          .checkAccount(
              account,
              new SimpleResultCallback<CheckAccountResult, Unit>() {
                @Override
                public void onError(
                    final int errCode, final String errMessage, Unit extra) {
                  LLog.d(TAG, "check account errCode = " + errCode);
                  try {
                    hideLoading();
                    // error 903 still lets the email be bound
                    if (errCode == 903) {
                      bindEmail();
                    } else {
                      DialogUtils.showErrorDialog(UILessBindEmailActivity.this, errCode);
                    }
                  } catch (Exception e) {
                    // Covers an exception thrown while handling the error: the original error code
                    // is shown together with the exception message.
                    DialogUtils.showErrorDialog(
                        UILessBindEmailActivity.this, errCode, e.getMessage(), null);
                    e.printStackTrace();
                  }
                }

                @Override
                public void onSuccess(CheckAccountResult checkAccountResult) {
                  try {
                    hideLoading();
                    // A true value means the email already belongs to an account; a toast is shown
                    // and no bind is attempted.
                    boolean isAccountExist = checkAccountResult.getHasUid();
                    if (isAccountExist) {
                      CommonToast.makeCommonText(
                              UILessBindEmailActivity.this,
                              getString(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips),
                              Toast.LENGTH_LONG)
                          .showAtCenter();
                    } else {
                      bindEmail();
                    }
                  } catch (Exception e) {
                    // If handling the result throws, the formatted connection error is displayed
                    // through the loading view rather than in a dialog.
                    String errorMsg =
                        getResources()
                            .getString(
                                R.string.lilith_sdk_err_connection,
                                String.valueOf(10021013));
                    showLoading(errorMsg);
                    e.printStackTrace();
                  }
                }
              });
    } else {
      hideLoading();
      showErrorToast(R.string.lilith_sdk_input_email_number_error);
    }
  }

  /**
   * Requests an email code for the trimmed email after the same non-empty and '@' check used
   * elsewhere. The resend text is disabled before the request and the throttle is reset. Both
   * callbacks then call updateResendCountdown, which decides when the text is enabled again. On
   * invalid input only a toast is shown, no loading appears, and the resend text keeps its state.
   */
  private void sendVerificationCode() {
    String email = emailInput.getText().toString().trim();
    if (!TextUtils.isEmpty(email) && email.contains("@")) {
      resendText.setEnabled(false);
      RequestThrottle.getInstance().reset();
      showLoading(getString(R.string.lilith_sdk_abroad_connecting));
      AccountServiceFactory.getInstance()
          .sendEmailCode(
              email,
              new SimpleResultCallback<Unit, Unit>() {
                @Override
                public void onError(int errCode, String errMessage, Unit extra) {
                  hideLoading();
                  DialogUtils.showErrorDialog(
                      UILessBindEmailActivity.this,
                      errCode,
                      getResources().getString(R.string.lilith_sdk_send_captcha_fail),
                      AccountErrorMessages.INSTANCE);

                  // A failure calls tryAcquireShort and a success calls tryAcquireLong. The
                  // countdown then shows whatever remaining time the throttle reports.
                  final RequestThrottle throttle = RequestThrottle.getInstance();
                  throttle.tryAcquireShort();
                  updateResendCountdown();
                }

                @Override
                public void onSuccess(Unit result) {
                  try {
                    hideLoading();
                    final RequestThrottle throttle = RequestThrottle.getInstance();
                    throttle.tryAcquireLong();
                    updateResendCountdown();
                  } catch (Exception e) {
                    // No server code applies to a local exception, so 0 is passed.
                    int errCode = 0;
                    DialogUtils.showErrorDialog(UILessBindEmailActivity.this, errCode,
                        getResources().getString(R.string.lilith_sdk_send_captcha_fail), null);
                    e.printStackTrace();
                  }
                }
              });
    } else {
      showErrorToast(R.string.lilith_sdk_input_email_number_error);
    }
  }

  /**
   * Dispatches on view id. Each clickable view reaches this method through its own
   * SingleClickListener.
   */
  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if (id == R.id.btn_lilith_park_abroad_bind_email_next) {
      checkEmailAccount();
    } else if (id == R.id.iv_common_title_right_btn) {
      finish();
    } else if (id == R.id.tv_lilith_park_abroad_bind_email_retry) {
      sendVerificationCode();
    } else if (id == R.id.tv_code_cannot_receive) {
      // Joins five step strings, each followed by a newline, so the text ends with a trailing
      // newline.
      final String tip =
          getString(R.string.lilith_park_sdk_email_not_receive_step_0)
              + "\n"
              + getString(R.string.lilith_park_sdk_email_not_receive_step_1)
              + "\n"
              + getString(R.string.lilith_park_sdk_email_not_receive_step_2)
              + "\n"
              + getString(R.string.lilith_park_sdk_email_not_receive_step_3)
              + "\n"
              + getString(R.string.lilith_park_sdk_email_not_receive_step_4)
              + "\n";
      new CommonDialog(this).setContent(tip).setPersistentConfirm().show();
    } else if (id == R.id.iv_lilith_park_abroad_account_clear) {
      emailInput.setText("");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isLandscape()) {
      setContentView(R.layout.lilith_park_sdk_uiless_bind_email_landscape);
      setScreenOrientation(2);
    } else {
      setContentView(R.layout.lilith_park_sdk_uiless_bind_email_portrait);
      setScreenOrientation(1);
    }
    // Stays 0 when there is no intent or no "atter_tag" extra, so the early exit below cannot
    // trigger in that case.
    int intentFlag = 0;
    Intent intent = getIntent();
    if (intent != null) {
      intentFlag = intent.getIntExtra("atter_tag", 0);
    }
    final UserSession userSession =
        (UserSession) SDKRuntime.getInstance().getManager(0);
    user = userSession.getUser();
    // Without a user the layout is set but nothing is wired up, so bindEmail's own null check is
    // never reached from this screen.
    if (user == null) return;
    // If the user already has this login type and the flag is 1, the caller is notified with a
    // result code and the activity closes before any view setup.
    if (user.userInfo.containsLoginType(LoginType.parseValue(1, 0))
            && intentFlag == 1) {
      AccountSwitchNotifier.getInstance().notifyResult(this, 10020203);
      finish();
      return;
    }
    final TextView titleText = findViewById(R.id.tv_common_title_context);
    final ImageView closeButton = findViewById(R.id.iv_common_title_right_btn);
    titleText.setText(getString(R.string.lilith_sdk_new_bind_account));
    closeButton.setVisibility(View.VISIBLE);

    clearButton = findViewById(R.id.iv_lilith_park_abroad_account_clear);
    emailInput = findViewById(R.id.et_lilith_park_abroad_common_login_email);
    codeInput = findViewById(R.id.et_lilith_park_abroad_bind_email);
    resendText = findViewById(R.id.tv_lilith_park_abroad_bind_email_retry);
    nextButton = findViewById(R.id.btn_lilith_park_abroad_bind_email_next);

    newsCheckBox = findViewById(R.id.cb_lilith_park_abroad_bind_email_receive_news);
    final TextView cannotReceiveCode = findViewById(R.id.tv_code_cannot_receive);
    cannotReceiveCode.setOnClickListener(new SingleClickListener(this));
    closeButton.setOnClickListener(new SingleClickListener(this));
    resendText.setOnClickListener(new SingleClickListener(this));
    nextButton.setOnClickListener(new SingleClickListener(this));
    clearButton.setOnClickListener(new SingleClickListener(this));
    // Both inputs share this watcher, so afterTextChanged re-reads both fields instead of using
    // the Editable it receives.
    emailInput.addTextChangedListener(this);
    codeInput.addTextChangedListener(this);
  }

  @Override
  protected void onDestroy() {
    // Cancels any pending countdown tick so it does not run against resendText after the activity
    // is destroyed.
    ThreadManager.getUIHandler().removeCallbacks(resendCountdownRunnable);
    super.onDestroy();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable s) {
    clearButton.setVisibility(
        TextUtils.isEmpty(emailInput.getText().toString()) ? View.GONE : View.VISIBLE);
    nextButton.setEnabled(
        !TextUtils.isEmpty(emailInput.getText().toString())
            && !TextUtils.isEmpty(codeInput.getText().toString()));
  }

  /**
   * Reached from both callbacks of checkEmailAccount and re-validates the email itself. It returns
   * silently when there is no user, before any loading is shown. It sends the subscription
   * checkbox state, the trimmed code and the email. On success the loading view is hidden and
   * autoLoginOrRegister immediately shows it again for the login request.
   */
  public void bindEmail() {
    String email = emailInput.getText().toString().trim();
    if (!TextUtils.isEmpty(email) && email.contains("@")) {
      if (user == null) return;
      showLoading(getString(R.string.lilith_sdk_abroad_connecting));
      final EmailLoginParams emailLoginParams = new EmailLoginParams();
      emailLoginParams.setSubscribe(newsCheckBox.isChecked());
      emailLoginParams.setCode(codeInput.getText().toString().trim());
      emailLoginParams.setAccount(email);
      AccountServiceFactory.getInstance()
          .bind(
              this,
              emailLoginParams,
              new SimpleResultCallback<Unit, Unit>() {
                @Override
                public void onError(int errCode, String errMessage, Unit extra) {
                  hideLoading();
                  DialogUtils.showErrorDialog(
                      UILessBindEmailActivity.this,
                      errCode,
                      getResources().getString(R.string.lilith_sdk_verify_fail),
                      VerifyCodeErrorMessages.INSTANCE);
                }

                @Override
                public void onSuccess(Unit result) {
                  hideLoading();
                  autoLoginOrRegister();
                }
              });
    } else {
      showErrorToast(R.string.lilith_sdk_input_email_number_error);
    }
  }
}

/*
 * Changes the password of the account named by the "account" intent extra. Three password fields
 * each have a tappable container that switches the field between visible and masked input. Next is
 * enabled only while all three fields have text. Tapping it validates the trimmed values locally
 * and then calls changePwd with the account name and the old and new passwords; on success a toast
 * is shown and password-change listeners are notified, and the activity stays open. A
 * forget-password link opens UILessForgetPassActivity with the same account name.
 */
package com.galnotra.sdk.special.uiless;

import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.R;
import com.galnotra.sdk.SpecialCharsLinkBuilder;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import kotlin.Unit;

@NotifyLifeCycle
public class UILessChangePassActivity extends BaseDialogActivity
    implements View.OnClickListener, TextWatcher {

  public EditText oldPasswordInput;

  public EditText confirmPasswordInput;

  public EditText newPasswordInput;

  /**
   * Null when the intent lacks the "account" extra, and then passed unchanged to changePwd and to
   * the forget-password screen.
   */
  public String accountName; // Request params

  /**
   * Visibility last set by any of the three toggles. Each toggle inverts the state of its own
   * field, read from that field's input type. It starts true to match the visible input type set
   * in onCreate.
   */
  public boolean passwordVisible = true; // for switch visible/invisible password

  public Button nextButton;

  public TextView oldPasswordToggle;
  public TextView newPasswordToggle;
  public TextView confirmPasswordToggle;

  /**
   * Back handling simply closes the dialog, the same as the title-bar back button.
   */
  @Override
  public void handleBack() {
    finish();
  }

  @Override
  public boolean isCancelableOnTouchOutside() {
    return true;
  }

  @Override
  public boolean isCancelableOnBackPress() {
    return true;
  }

  /**
   * Masks out the class bits and compares only the variation. For example, TYPE_CLASS_TEXT |
   * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD gives true, and TYPE_CLASS_TEXT |
   * TYPE_TEXT_VARIATION_PASSWORD gives false.
   */
  private boolean isPasswordShown(EditText inputField) {
    return (inputField.getInputType() & InputType.TYPE_MASK_VARIATION)
        == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
  }

  /** Update password visibility */
  private void setPasswordVisibility(EditText inputField, TextView toggleButton, boolean isVisible) {
    // The text is saved before the input type changes and written back afterwards with the cursor
    // at its end. Empty fields are left untouched.
    String password = inputField.getText().toString();
    Resources resources = getResources();
    inputField.setInputType(
        isVisible
            ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
    // The icon is chosen to match the new state so it stays in step with the field's input type.
    toggleButton.setBackground(
        resources.getDrawable(
            isVisible
                ? R.drawable.lilith_sdk_sp_uiless_new_visible_passwords
                : R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
    passwordVisible = isVisible;
    if (!password.isEmpty()) {
      inputField.setText(password);
      inputField.setSelection(password.length());
    }
  }

  /** Validate password format and consistency */
  private boolean validatePasswordInputs(String oldPwd, String newPwd, String confirmPwd) {
    if (TextUtils.isEmpty(oldPwd)
        || TextUtils.isEmpty(newPwd)
        || TextUtils.isEmpty(confirmPwd)
        || !ParamsUtils.isValidPassword(oldPwd)
        || !ParamsUtils.isValidPassword(newPwd)
        || !ParamsUtils.isValidPassword(confirmPwd)) {
      showErrorToast(R.string.lilith_sdk_password_format_error);
    } else if (oldPwd.equals(newPwd)) {
      showErrorToast(R.string.lilith_sdk_input_name_equal_error);
    } else if (!newPwd.equals(confirmPwd)) {
      showErrorToast(R.string.lilith_sdk_input_password_inconsistent);
    } else {
      return true;
    }
    return false;
  }

  /**
   * Values are trimmed before validation, so a field holding only spaces enables Next but fails
   * here with the format error. Neither callback finishes the activity.
   */
  private void submitPasswordChange() {
    String oldPassword = oldPasswordInput.getText().toString().trim();
    String newPassword = newPasswordInput.getText().toString().trim();
    String confirmPassword = confirmPasswordInput.getText().toString().trim();
    if (!validatePasswordInputs(oldPassword, newPassword, confirmPassword)) {
      return;
    }
    showLoading(getString(R.string.lilith_sdk_abroad_connecting));
    AccountServiceFactory.getInstance()
        .changePwd(
            accountName,
            oldPassword,
            newPassword,
            new SimpleResultCallback<Unit, Unit>() {
              @Override
              public void onError(int errCode, String errMessage, Unit extra) {
                hideLoading();
                DialogUtils.showErrorDialog(UILessChangePassActivity.this, errCode);
              }

              @Override
              public void onSuccess(Unit result) {
                hideLoading();
                CommonToast.makeCommonText(
                        UILessChangePassActivity.this,
                        getString(R.string.lilith_sdk_new_pass_change_success),
                        Toast.LENGTH_LONG)
                    .showAtCenter();

                AccountSwitchNotifier.getInstance().notifyPasswordChanged(UILessChangePassActivity.this);
              }
            });
  }

  /**
   * Passes the account name under the "phone" key, along with the fixed FROM_TYPE value 3.
   */
  private void openForgetPassword() {
    Intent intent = new Intent(this, UILessForgetPassActivity.class);
    intent.putExtra("FROM_TYPE", 3);
    intent.putExtra("phone", accountName);
    startActivity(intent);
  }

  public void onBackAction(View v) {
    finish();
  }

  /**
   * The visibility toggles are wired to the container layouts, not to the icon TextViews. Each tap
   * flips the state read from that field's current input type, so the three fields toggle
   * independently.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.btn_lilith_park_abroad_changepwd_next) {
      submitPasswordChange();
      return;
    }
    if (id == R.id.rl_lilith_park_abroad_change_passwords_old) {
      setPasswordVisibility(oldPasswordInput, oldPasswordToggle, !isPasswordShown(oldPasswordInput));
      return;
    }
    if (id == R.id.rl_lilith_park_abroad_change_passwords_new) {
      setPasswordVisibility(newPasswordInput, newPasswordToggle, !isPasswordShown(newPasswordInput));
      return;
    }
    if (id == R.id.rl_lilith_park_abroad_change_passwords_new_again) {
      setPasswordVisibility(
          confirmPasswordInput, confirmPasswordToggle, !isPasswordShown(confirmPasswordInput));
      return;
    }
    if (id == R.id.tv_lilith_park_abroad_changepwd_forget) {
      openForgetPassword();

    } else if (id == R.id.iv_common_title_left_btn) {
      onBackAction(v);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isLandscape()) {
      setContentView(R.layout.lilith_park_sdk_uiless_change_pwd_landscape);
      setScreenOrientation(2);
    } else {
      setContentView(R.layout.lilith_park_sdk_uiless_change_pwd_portrait);
      setScreenOrientation(1);
    }

    // With no intent, accountName stays null.
    Intent intent = getIntent();
    if (null != intent) {
      accountName = intent.getStringExtra("account");
    }
    final TextView titleText = this.findViewById(R.id.tv_common_title_context);
    final ImageView imgLeftBack = this.findViewById(R.id.iv_common_title_left_btn);
    titleText.setText(getString(R.string.lilith_sdk_new_change_pass));
    imgLeftBack.setVisibility(View.VISIBLE);
    imgLeftBack.setOnClickListener(new SingleClickListener(this));

    oldPasswordInput = this.findViewById(R.id.et_lilith_park_abroad_change_passwords_old);
    oldPasswordToggle = this.findViewById(R.id.tv_lilith_park_abroad_change_passwords_old);
    RelativeLayout oldPasswordContainer =
        this.findViewById(R.id.rl_lilith_park_abroad_change_passwords_old);
    newPasswordInput = this.findViewById(R.id.et_lilith_park_abroad_change_passwords_new);
    newPasswordToggle = this.findViewById(R.id.tv_lilith_park_abroad_change_passwords_new);
    RelativeLayout newPasswordContainer =
        this.findViewById(R.id.rl_lilith_park_abroad_change_passwords_new);
    confirmPasswordInput =
        this.findViewById(R.id.et_lilith_park_abroad_change_passwords_new_again);
    confirmPasswordToggle = this.findViewById(R.id.tv_lilith_park_abroad_change_passwords_new_again);
    RelativeLayout confirmPasswordContainer =
        this.findViewById(R.id.rl_lilith_park_abroad_change_passwords_new_again);

    TextView alertText = this.findViewById(R.id.tv_lilith_park_abroad_change_pwd_alert);
    TextView forgetPassword = this.findViewById(R.id.tv_lilith_park_abroad_changepwd_forget);
    nextButton = this.findViewById(R.id.btn_lilith_park_abroad_changepwd_next);

    nextButton.setOnClickListener(new SingleClickListener(this));
    forgetPassword.setOnClickListener(new SingleClickListener(this));
    oldPasswordContainer.setOnClickListener(new SingleClickListener(this));
    newPasswordContainer.setOnClickListener(new SingleClickListener(this));
    confirmPasswordContainer.setOnClickListener(new SingleClickListener(this));

    oldPasswordInput.addTextChangedListener(this);
    newPasswordInput.addTextChangedListener(this);
    confirmPasswordInput.addTextChangedListener(this);

    // All three fields start visible, matching the initial value of passwordVisible.
    oldPasswordInput.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    confirmPasswordInput.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    newPasswordInput.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

    // The resource string is passed as both of the builder's first two arguments, and the
    // character list below as the third. The result is appended to the alert text.
    final String coverResult =
            getResources()
                    .getString(R.string.lilith_sdk_abroad_special_characters);
    final String specialCharsStr = "!@#$%^&*()_+|~=`{}[]:\";\'<>?,./-";
    alertText.append(
        new SpecialCharsLinkBuilder(coverResult, coverResult, specialCharsStr).build(this));
    // A LinkMovementMethod is needed for clickable spans in a TextView to react to taps.
    alertText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable s) {
    nextButton.setEnabled(
        !TextUtils.isEmpty(oldPasswordInput.getText().toString())
            && !TextUtils.isEmpty(newPasswordInput.getText().toString())
            && !TextUtils.isEmpty(confirmPasswordInput.getText().toString()));
  }
}

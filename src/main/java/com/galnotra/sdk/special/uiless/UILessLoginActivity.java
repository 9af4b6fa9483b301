/*
 * Runs a dialog-style login, switch-account and bind screen built from the SDK's own layouts. The
 * user types an email and presses next, which asks the account service whether the account exists;
 * the answer either shows the password field for an email login or opens the register activity. A
 * tapped third-party row is authorized first, then passed to loginOrRegister when actionType is 3,
 * 10 or 1, or to bind for any other value. The shared state (actionType, loginType, sessionId,
 * hasPass, bindMode and the next button's "next"/"login" tag) decides each branch. Outcomes are
 * reported through AccountSwitchNotifier and session-end logs.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.LoginMethodProvider;
import com.galnotra.sdk.LoginTypeAdapter;
import com.galnotra.sdk.SdkFlagType;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.R;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleClickListener;
import com.galnotra.sdk.base.listener.SingleItemClickListener;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.util.ParamsUtils;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * Receives view clicks and list-item clicks through SingleClickListener and
 * SingleItemClickListener wrappers around itself. Its BaseLoginStrategy callbacks only record the
 * strategy and its params.
 */
@NotifyLifeCycle
public class UILessLoginActivity extends BaseDialogActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseLoginStrategy.LoginListener {
    /**
     * Tag used for both the debug logs and the reportTraceLog calls.
     */
    public static final String TAG = "UILessLoginActivity";

    private LoginTypeAdapter loginTypeAdapter;

    private BaseLoginStrategy loginStrategy;

    /**
     * Read from the ACTION_TYPE extra. Values 3, 10 and 1 take the login/switch branches.
     * Confirming an account switch sets it to 3, and switchToBindMode sets it to 2. It is
     * forwarded unchanged to the register and forgot-password screens.
     */
    private int actionType = 0;
    /**
     * Reset to 0 before every email check or email login, and forwarded as the "type" extra. It is
     * not otherwise changed here.
     */
    private int platformType = 0;
    /**
     * Taken from the current user in onCreate and cleared when the account check fails with 903.
     * When it is true, editing the email hides the code-login link. It is forwarded as has_pass.
     */
    private boolean hasPass = false;
    /**
     * Mirrors the password field's current input type, so the toggle can simply invert it.
     */
    private boolean passwordVisible = false;
    /**
     * Replaced with the params of the last successful login strategy.
     */
    private Map<String, String> loginParams = new HashMap<>();
    /**
     * Set only by onItemClick, and read later by the async callbacks and failure notifications. An
     * email login therefore reports whatever value was set last, or TYPE_NONE if no row was
     * tapped.
     */
    private LoginType loginType = LoginType.TYPE_NONE;
    /**
     * Read from FROM_TYPE. Value 2 makes both back paths report a login failure with 10020014
     * before the screen closes.
     */
    private int fromType = 0;
    /**
     * True after an account switch is confirmed. While it is true, back restores the bind screen
     * instead of closing, and switchToBindMode clears it again.
     */
    private boolean bindMode = false;
    private User user;
    /**
     * Read from the session_id extra, with -1 if absent. It is attached to every request,
     * forwarded to each started activity and used in the session-end logs.
     */
    private int sessionId;

    private RelativeLayout passwordToggleLayout;
    private TextView passwordToggleView;
    private LinearLayout passwordLayout;
    private RelativeLayout forgetPasswordLayout;
    private EditText passwordInput;
    private EditText emailOrPhoneInput;
    private Button nextButton;
    private TextView codeLoginView;
    private TextView forgetPasswordView;
    private TextView networkDiagnoseView;
    private TextView accountSwitchView;
    private ImageView loginIconView;
    private TextView titleView;
    private TextView contextView;

    /**
     * The fromType check comes first. With fromType 2 the failure is reported and the screen
     * closes even while bindMode is set. Otherwise bindMode reverts to the bind view and keeps the
     * screen open.
     */
    @Override public void onBackPressed() {
        if (fromType == 2) {
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, LoginType.TYPE_NONE, 10020014);
        } else if (bindMode) {
            switchToBindMode();
            return;
        }
        super.onBackPressed();
    }

    @Override public boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override public boolean isCancelableOnBackPress() {
        return true;
    }

    /**
     * Applies the same decision as onBackPressed, but ends with finish() instead of the default
     * back handling.
     */
    public void onBackAction(View view) {
        if (fromType == 2) {
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, LoginType.TYPE_NONE, 10020014);
        } else if (bindMode) {
            switchToBindMode();
            return;
        }
        finish();
    }

    private void setPasswordVisible(boolean isVisible) {
        // The text is captured before the input type changes. Re-setting it and moving the
        // selection to its length leaves the caret after the last character. An empty field is
        // skipped because there is nothing to restore.
        String password = passwordInput.getText().toString();
        if (isVisible) {
            passwordToggleView.setBackground(
              getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_visible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordToggleView.setBackground(
              getResources().getDrawable(R.drawable.lilith_sdk_sp_uiless_new_invisible_passwords));
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordVisible = isVisible;
        if (!password.isEmpty()) {
            passwordInput.setText(password);
            passwordInput.setSelection(password.length());
        }
    }

    /**
     * Sizes the list to show every row at once. Each row is measured with unspecified width and
     * height, the heights are summed, and one divider is added between each pair of rows. Example:
     * 3 rows of 48px with a 2px divider give 144 + 2×2 = 148. An empty adapter gives 0, and
     * Math.max stops the divider term going negative. A null adapter leaves the height untouched.
     */
    private void resizeListViewToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int totalHeight = 0;
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item tag holds the third-party login type code
        int type = (Integer) view.getTag();
        // A code outside these six only logs. loginType keeps its previous value, and
        // authorization below still runs with it.
        switch (type) {
        case 11:
            loginType = LoginType.TYPE_TWITTER_LOGIN;
            break;
        case 9:
            loginType = LoginType.TYPE_GOOGLE_LOGIN;
            break;
        case 2:
            loginType = LoginType.TYPE_FACEBOOK_LOGIN;
            break;
        case 10:
            loginType = LoginType.TYPE_LINE_LOGIN;
            break;
        case 16:
            loginType = LoginType.TYPE_STEAM_LOGIN;
            break;
        case 15:
            loginType = LoginType.TYPE_TIKTOK_LOGIN;
            break;
        default:
            LLog.d("UILessUserInfoActivity", "type wrong");
            break;
        }
        // The loading view is hidden by the authorize error branch or later by
        // loginCallback/bindCallback.
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        AccountServiceFactory.getInstance().authorize(this, loginType, new SimpleResultCallback<AuthorizationParams, Unit>() {
            @Override
            public void onSuccess(AuthorizationParams result) {
                ThirdAbroadParams params = new ThirdAbroadParams(loginType, result);
                params.setSessionId(sessionId);
                // The same 3/10/1 test used across this class separates login/switch from binding.
                // Example: after switchToBindMode sets actionType to 2, a tapped row is bound to
                // the current account.
                if (actionType == 3 ||
                  actionType == 10 ||
                  actionType == 1) {
                    AccountServiceFactory.getInstance().loginOrRegister(UILessLoginActivity.this,
                      params,
                      loginCallback);
                } else {
                    AccountServiceFactory.getInstance().bind(UILessLoginActivity.this, params, bindCallback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Unit extra) {
                // An authorization error only removes the loading view. No toast, dialog or
                // notifier call follows.
                hideLoading();
            }
        });
    }

    /**
     * Shared by the third-party path and loginWithEmail, so both report success and failure the
     * same way.
     */
    private final SimpleResultCallback<User, ExtraInfo> loginCallback = new SimpleResultCallback<User, ExtraInfo>() {
        @Override
        public void onError(int errorCode, String errorMessage, ExtraInfo extra) {
            hideLoading();
            // The failure broadcast and the session-end log with the error code are sent only when
            // LoginErrorHandler returns false for this code.
            if (!LoginErrorHandler.handleUiLoginFail(UILessLoginActivity.this, errorCode)) {
                sendSwitchFailBroadcast(errorCode);
                CommonReportUtils.sendSessionEndLog(sessionId, errorCode);
            }
        }

        @Override
        public void onSuccess(User result) {
            hideLoading();
            // The success notification is sent before the session is logged as ended with code 0.
            login();
            CommonReportUtils.sendSessionEndLog(sessionId, 0);
        }
    };

    private final SimpleResultCallback<Unit, Unit> bindCallback = new SimpleResultCallback<Unit, Unit>() {
        @Override
        public void onSuccess(Unit result) {
            hideLoading();
            // Reports the bind with a false flag. goToUserInfo then finishes this activity.
            AccountSwitchNotifier.getInstance().notifyBindFinish(UILessLoginActivity.this, loginType, false);
            goToUserInfo();
        }

        @Override
        public void onError(int errorCode, String errorMessage, Unit extra) {
            hideLoading();
            // Error 12006 shows only the already-bound toast. Every other code goes to the
            // notifier and is also shown as an error dialog.
            if (errorCode == 12006) {
                CommonToast.makeCommonText(UILessLoginActivity.this,
                  getString(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips),
                  1).showAtCenter();
            } else {
                AccountSwitchNotifier.getInstance().notifyResult(UILessLoginActivity.this, errorCode);
                DialogUtils.showErrorDialog(UILessLoginActivity.this, errorCode);
            }
        }
    };

    /**
     * Only stores the strategy and its params. The UI is not changed here.
     */
    @Override public void onLoginSuccess(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        loginStrategy = strategy;
        loginParams = params;
    }

    @Override public void onLoginFail(int code, Map<String, String> params, BaseLoginStrategy strategy) {
        // Logs the code and the strategy type, or an empty string when no strategy is given.
        LLog.w(TAG, "errCode==" + code + "==" + (strategy != null ? strategy.getType() : ""));
    }

    @Override public void onClick(View view) {
        if (view == nextButton) {
            // The check needs only a non-empty value containing '@'. For example, "a@b" passes and
            // "abc" shows the email error.
            String content = emailOrPhoneInput.getText().toString().trim();

            if(TextUtils.isEmpty(content) || !content.contains("@")) {
                showErrorToast(R.string.lilith_sdk_input_email_number_error);
                return;
            }

            // The tag is "login" only after showLoginMode. The text watcher and switchToBindMode
            // set it back to "next", which runs the account check.
            if ("login".equals(nextButton.getTag().toString())) {
                loginWithEmail();
            } else {
                checkAccountThenNext();
            }

        } else if (view == passwordToggleLayout) {
            setPasswordVisible(!passwordVisible);
        } else if (view == codeLoginView) {
            // Opens registration with the current actionType unchanged, unlike
            // goToRegisterWithPhone, which remaps it.
            goToRegister(actionType);
        } else if (view == forgetPasswordView) {
            goToForgetPassword();
        } else if (accountSwitchView == view) {
            // Passing false adds a cancel button next to confirm. The switch only happens when
            // confirm is pressed.
            showConfirmDialog(false, getString(R.string.lilith_sdk_new_bind_account_dialog_content_tourist_tips),
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      if (dialog != null) {
                          dialog.dismiss();
                      }
                      // From here on the screen behaves as a switch-account flow. Later account
                      // checks and third-party logins take the loginOrRegister branch, and success
                      // is reported as a switch.
                      actionType = 3;
                      titleView.setText(R.string.lilith_sdk_new_switch_account);
                      String contextStr = UILessLoginActivity.this.getResources()
                        .getString(R.string.lilith_sdk_new_login_account_content);
                      contextView.setText(contextStr);
                      // Clearing the email fires afterTextChanged. That clears the password, hides
                      // the password rows, sets the tag to "next" and disables the button.
                      emailOrPhoneInput.setText("");
                      accountSwitchView.setVisibility(View.GONE);
                      // Set last so that back now returns to the bind screen through
                      // switchToBindMode.
                      bindMode = true;
                  }
              });
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (intent != null) {
            // The defaults are 0, 0 and -1 when the extras are missing.
            actionType = intent.getIntExtra("ACTION_TYPE", 0);
            fromType = intent.getIntExtra("FROM_TYPE", 0);
            sessionId = intent.getIntExtra("session_id", -1);
        }

        // Picks the layout for the current orientation and locks the screen to it through
        // setScreenOrientation.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_login_landscape);
            setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_sp_uiless_new_login_portrait);
            setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        passwordToggleLayout = findViewById(R.id.rl_abroad_login_passwords);
        passwordLayout = findViewById(R.id.ll_abroad_login_passwords);
        forgetPasswordLayout = findViewById(R.id.ll_abroad_login_forget_passwords);
        passwordToggleView = findViewById(R.id.tv_abroad_login_view);
        passwordInput = findViewById(R.id.et_abroad_login_passwords);
        // The field starts hidden, matching passwordVisible's initial false.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        emailOrPhoneInput = findViewById(R.id.et_abroad_email_or_phone_normal);
        codeLoginView = findViewById(R.id.tv_abroad_code_login);
        forgetPasswordView = findViewById(R.id.tv_abroad_forget_pass);
        nextButton = findViewById(R.id.bt_abroad_next);
        titleView = findViewById(R.id.tv_abroad_login_title);
        networkDiagnoseView = findViewById(R.id.tv_buttom_network);
        contextView = findViewById(R.id.tv_abroad_login_context);
        loginIconView = findViewById(R.id.iv_login_icon);
        accountSwitchView = findViewById(R.id.tv_abroad_account_switch);
        accountSwitchView.setOnClickListener(new SingleClickListener(this));
        // Values 3 and 10 show the switch title, and 1 shows the login title. All three hide the
        // switch link. Any other value keeps the layout's default texts.
        switch (actionType) {
        case 3:
        case 10:
            titleView.setText(R.string.lilith_sdk_new_switch_account);
            String contextStr = getResources().getString(R.string.lilith_sdk_new_login_account_content);
            contextView.setText(contextStr);
            accountSwitchView.setVisibility(View.GONE);
            break;
        case 1:
            titleView.setText(R.string.lilith_sdk_new_login_account);
            String contextStr2 = getResources().getString(R.string.lilith_sdk_new_login_account_content);
            contextView.setText(contextStr2);
            accountSwitchView.setVisibility(View.GONE);
            break;
        }

        ListView methodListView = findViewById(R.id.lv_abroad_login);
        // The adapter must be set before resizing, because resizeListViewToContent measures rows
        // from it.
        loginTypeAdapter = new LoginTypeAdapter(this, LoginMethodProvider.getLoginMethods(this));
        methodListView.setAdapter(loginTypeAdapter);
        resizeListViewToContent(methodListView);
        methodListView.setOnItemClickListener(new SingleItemClickListener(this));

        networkDiagnoseView.setOnClickListener(new SingleClickListener(this));
        nextButton.setOnClickListener(new SingleClickListener(this));
        passwordToggleLayout.setOnClickListener(new SingleClickListener(this));
        codeLoginView.setOnClickListener(new SingleClickListener(this));
        forgetPasswordView.setOnClickListener(new SingleClickListener(this));

        emailOrPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                passwordInput.setText("");
                nextButton.setText(R.string.lilith_sdk_new_next);
                nextButton.setTag("next");
                nextButton.setEnabled(!s.toString().isEmpty());
                // When the user has a password, the code-login link stays hidden until the account
                // check shows the login step again.
                if (hasPass) {
                    codeLoginView.setVisibility(View.GONE);
                }
                passwordLayout.setVisibility(View.GONE);
                forgetPasswordLayout.setVisibility(View.GONE);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                // In the login step the button stays disabled until a password is typed.
                nextButton.setEnabled(!s.toString().isEmpty());
            }
        });

        // When there is no user, hasPass stays false and the login icon stays visible.
        user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user != null) {
            if (user.userInfo.containsLoginType(LoginType.TYPE_LILITH_LOGIN)) {
                loginIconView.setVisibility(View.GONE);
            }
            hasPass = user.userInfo.isHasPass();
        }

        // The network diagnose link shows only when the TYPE_SHOW_DIAGNOSE feature is enabled.
        if (!FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_SHOW_DIAGNOSE)) {
            networkDiagnoseView.setVisibility(View.GONE);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Clears any loading view left over from before the pause, then checks whether the current
        // user should go straight to user info.
        hideLoading();
        autoLoginIfAvailable();
    }

    private void login() {
        // Only actionType 3 is reported as a switch. Values 10, 1 and every other value are
        // reported as a plain login.
        if (actionType == 3) {
            LLog.reportTraceLog(TAG, "login", "switch");
            AccountSwitchNotifier.getInstance().notifySwitchAccountSuccess(this);
        } else {
            LLog.reportTraceLog(TAG, "login", "login");
            AccountSwitchNotifier.getInstance().notifyLoginSuccess(this);
        }
    }

    /**
     * The parameter shadows the field, so the caller chooses which action type is forwarded.
     */
    private void goToRegister(int actionType) {
        Intent it = new Intent(this, UILessRegisterActivity.class);
        it.putExtra("ACTION_TYPE", actionType);
        it.putExtra("type", platformType);
        it.putExtra("phone", emailOrPhoneInput.getText().toString());
        it.putExtra("session_id", sessionId);
        startActivity(it);
    }

    private void sendSwitchFailBroadcast(int errCode) {
        // Uses the same switch/login split as login(), and passes the current loginType with the
        // error code.
        if (actionType == 3) {
            LLog.reportTraceLog(TAG, "sendSwitchAccountFailBroadcast: switch");
            AccountSwitchNotifier.getInstance().notifySwitchAccountFail(this, loginType, errCode);
        } else {
            LLog.reportTraceLog(TAG, "sendSwitchAccountFailBroadcast: login");
            AccountSwitchNotifier.getInstance().notifyLoginFailed(this, loginType, errCode);
        }
    }

    private void goToForgetPassword() {
        Intent it = new Intent(this, UILessForgetPassActivity.class);
        it.putExtra("ACTION_TYPE", actionType);
        it.putExtra("type", platformType);
        it.putExtra("phone", emailOrPhoneInput.getText().toString());
        it.putExtra("session_id", sessionId);
        startActivity(it);
    }

    /**
     * Remaps the action type for the register screen. 3 becomes 9; 10 becomes 9 with FROM_TYPE 6;
     * 1 becomes 9 with FROM_TYPE 7; anything else becomes 2. need_show_receive_news is always
     * true.
     */
    private void goToRegisterWithPhone() {
        Intent it = new Intent(this, UILessRegisterActivity.class);
        it.putExtra("type", platformType);
        if (actionType == 3) {
            it.putExtra("ACTION_TYPE", 9);
        } else if (actionType == 10) {
            it.putExtra("ACTION_TYPE", 9);
            it.putExtra("FROM_TYPE", 6);
        } else if (actionType == 1) {
            it.putExtra("ACTION_TYPE", 9);
            it.putExtra("FROM_TYPE", 7);
        } else {
            it.putExtra("ACTION_TYPE", 2);
        }
        it.putExtra("phone", emailOrPhoneInput.getText().toString());
        it.putExtra("has_pass", hasPass);
        it.putExtra("need_show_receive_news", true);
        it.putExtra("session_id", sessionId);
        startActivity(it);
    }

    /**
     * Finishes this activity so that back from user info does not return here.
     */
    private void goToUserInfo() {
        Intent i = new Intent(this, UILessUserInfoActivity.class);
        i.putExtra("session_id", sessionId);
        startActivity(i);
        finish();
    }

    private void autoLoginIfAvailable() {
        // Skipped for the login/switch action types. Only other flows redirect an already-bound
        // user.
        if (actionType == 3 ||
                actionType == 10 ||
                actionType == 1) {
            return;
        }

        User user = ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser();
        if (user != null) {
            // Re-reads the user because the session may have changed since onCreate, for example
            // after returning from a started activity.
            if (user.userInfo.containsLoginType(LoginType.TYPE_LILITH_LOGIN)) {
                loginIconView.setVisibility(View.GONE);
            }

            // A user for whom aboradHasBindAnyOne is true is sent to user info, which also closes
            // this screen.
            if (user.userInfo.aboradHasBindAnyOne()) {
                goToUserInfo();
            }
        }
    }

    /**
     * Restores the bind flow. actionType 2 sends later checks and third-party taps down the bind
     * branches. The tag and enabled state are set explicitly after clearing the email, and the
     * switch link is shown again.
     */
    private void switchToBindMode() {
        actionType = 2;
        titleView.setText(R.string.lilith_sdk_new_bind_account);
        String contextStr = getResources().getString(R.string.lilith_sdk_new_bind_account_content);
        contextView.setText(contextStr);
        emailOrPhoneInput.setText("");
        accountSwitchView.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.GONE);
        forgetPasswordLayout.setVisibility(View.GONE);
        nextButton.setTag("next");
        nextButton.setEnabled(false);
        bindMode = false;
    }

    private void checkAccountThenNext() {
        String content = emailOrPhoneInput.getText().toString().trim();

        if(TextUtils.isEmpty(content) || !content.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        platformType = 0;
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        // A successful check passes hasUid and hasPass to onAccountChecked. Any error goes to
        // handleError, and both paths remove the loading view.
        AccountServiceFactory.getInstance().checkAccount(content,
                new SimpleResultCallback<CheckAccountResult, Unit>() {
                    @Override
                    public void onSuccess(CheckAccountResult result) {
                        onAccountChecked(result.getHasUid(), result.getHasPass());
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, Unit extra) {
                        handleError(errorCode);
                    }
                });
    }

    /**
     * An existing account on a login/switch path shows the password step if it has a password, or
     * opens registration if not. An existing account on a bind path shows the already-bound toast.
     * An unknown account opens registration with a remapped action type. Any exception thrown
     * while doing this is shown as a connection error carrying 10021013.
     */
    private void onAccountChecked(boolean isUidRegistered, boolean hasAccountPassword) {
        hideLoading();
        try {
            if (isUidRegistered) {
                if (actionType == 3 ||
                        actionType == 10 ||
                        actionType == 1) {
                    if (hasAccountPassword) {
                        showLoginMode();
                    } else {
                        goToRegister(actionType);
                    }
                } else {
                    CommonToast.makeCommonText(this,
                            getString(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips),
                            1).showAtCenter();
                }
            } else {
                goToRegisterWithPhone();
            }
        } catch (Exception e) {
            showErrorMessage(getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(10021013)));
            e.printStackTrace();
        }

    }

    /**
     * Switches the same screen into the password step. The "login" tag routes the next click to
     * loginWithEmail, and the button stays disabled until the password watcher sees text.
     */
    private void showLoginMode() {
        codeLoginView.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        forgetPasswordLayout.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.lilith_sdk_new_login);
        nextButton.setTag("login");
        nextButton.setEnabled(false);
    }

    /**
     * Repeats the email check, then trims the password and checks it with
     * ParamsUtils.isValidPassword. Either failure shows a toast without sending a request.
     */
    private void loginWithEmail() {
        String content = emailOrPhoneInput.getText().toString().trim();

        if(TextUtils.isEmpty(content) || !content.contains("@")) {
            showErrorToast(R.string.lilith_sdk_input_email_number_error);
            return;
        }

        platformType = 0;

        String password = passwordInput.getText().toString().trim();

        if (!ParamsUtils.isValidPassword(password)) {
            showErrorToast(R.string.lilith_sdk_password_format_error);
            return;
        }

        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        EmailLoginParams emailLoginParams = new EmailLoginParams();
        emailLoginParams.setAccount(content);
        emailLoginParams.setPassword(password);
        emailLoginParams.setSessionId(sessionId);
        AccountServiceFactory.getInstance().loginOrRegister(this, emailLoginParams, loginCallback);
    }

    /**
     * Code 903 is treated as an unregistered account. hasPass is cleared and registration opens.
     * Other codes get an error dialog. If showing that dialog throws, a fallback dialog with the
     * connection-error text is used.
     */
    private void handleError(int errorCode) {
        hideLoading();
        try {
            if (errorCode == 903) {
                hasPass = false;
                goToRegisterWithPhone();
            } else {
                DialogUtils.showErrorDialog(this, errorCode);
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(this, errorCode, getResources().getString(R.string.lilith_sdk_err_connection), null);
            e.printStackTrace();
        }
    }

    /**
     * The builder disables back-button cancel, but setCanceledOnTouchOutside(true) still lets a
     * touch outside dismiss the dialog. A false isCancelable adds a cancel button that only
     * dismisses; true leaves confirm alone.
     */
    public void showConfirmDialog(boolean isCancelable, String text, DialogInterface.OnClickListener confirmListener) {
        AlertDialog.Builder alertBuilder = DialogUtils.createDialogBuilder(this)
          .setCancelable(false)
          .setMessage(text)
          .setPositiveButton(R.string.lilith_sdk_dialog_confirm, confirmListener);
        if (!isCancelable) {
            alertBuilder.setNegativeButton(R.string.lilith_sdk_hint_cancel, (dialog, which) -> {
                if (dialog != null) {
                    dialog.dismiss();
                }});
        }
        AlertDialog alert = alertBuilder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}

/*
 * Shows the signed-in user's account screen as a dialog activity: bound email, VIP entry,
 * real-name status, scan login, more functions, account switching and lists of third-party
 * accounts to bind. onCreate reads the current user from the runtime session, wires the views,
 * then builds the login strategy and the lists; taps go through onClick or onItemClick. A
 * third-party bind runs authorize, then bind, and ends in bindCallback, which recreates the
 * activity so the lists redraw. The Google Play Games entry instead goes through showLinkDialog
 * and the login strategy, whose success hands the result to BindHandler. statusListener is
 * registered only between onResume and onPause, and the VIP broadcast receiver only when the VIP
 * entry is shown.
 */
package com.galnotra.sdk.special.uiless;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.UILessRealNameActivity;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.BindHandler;
import com.galnotra.sdk.FeatureChecker;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.BaseDialogActivity;
import com.galnotra.sdk.base.listener.SingleItemClickListener;
import com.galnotra.sdk.base.manager.ThreadManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.base.vip.LilithVipActivity;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.core.async.SimpleResultCallback;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.LoginRecord;
import com.galnotra.sdk.SdkFlagType;
import com.galnotra.sdk.ResponseCallback;
import com.galnotra.sdk.AccountInfoAdapter;
import com.galnotra.sdk.AccountSwitchNotifier;
import com.galnotra.sdk.LoginErrorHandler;
import com.galnotra.sdk.CommonDialog;
import com.galnotra.sdk.LoginMethodProvider;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.AccountManager;
import com.galnotra.sdk.SelectedAccountDialog;

import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;

@NotifyLifeCycle
public class UILessUserInfoActivity extends BaseDialogActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener
        , BaseLoginStrategy.LoginListener {

    public static final String TAG = "UILessUserInfoActivity";
    /**
     * Request code passed to startActivityForResult when opening the real-name screen.
     */
    public static final int REAL_NAME_REQUEST_CODE = 10000001;

    /**
     * Signed-in user, read once in onCreate; null when no one is logged in, which onClick's VIP
     * branch checks for.
     */
    public User user;
    public ActionReceiver actionReceiver;
    public ImageView vipRedPointView;
    /**
     * Session id taken from the launching intent, -1 when the extra is absent; it is forwarded to
     * the bind-email and switch screens, the auto-login params and the session end logs.
     */
    public int sessionId;
    public ListView thirdPartyList;
    public ListView gpgsList;

    public BaseLoginStrategy loginStrategy;
    /**
     * Third-party type chosen in onItemClick; the authorize callback and bindCallback read it
     * later, so it must stay set until the bind finishes.
     */
    public LoginType loginType;

    /**
     * Kept so showSwitchAccountDialog does not open a second dialog while one is still showing.
     */
    public SelectedAccountDialog switchDialog;
    /**
     * Account picked in the switch dialog; loginWithSelectedAccount reads it and needs it to be
     * non-null.
     */
    public LoginRecord pendingAccount;

    /**
     * Receives the result of AccountServiceFactory.bind started from onItemClick; the loading
     * indicator shown before authorize is hidden on both paths.
     */
    public final SimpleResultCallback<Unit, Unit> bindCallback = new SimpleResultCallback<Unit, Unit>() {

        @Override
        public void onSuccess(Unit unused) {
            hideLoading();

            AccountSwitchNotifier.getInstance().notifyBindFinish(UILessUserInfoActivity.this, UILessUserInfoActivity.this.loginType, false);

            // Recreate is posted to the UI handler rather than called inline, so it runs after
            // this callback returns and the rebuilt screen shows the new binding.
            ThreadManager.getUIHandler().post(this::recreateActivity);
        }

        @Override
        public void onError(int data, String message, Unit extra) {
            hideLoading();

            // Both codes show the bound-account dialog; any other code shows an error dialog whose
            // text includes the code, e.g. 500 gives the connection error string formatted with
            // "500".
            if (data == 12006 || data == 12106) {

                showAccountBoundDialog();
            } else {
                DialogUtils.showErrorDialog(UILessUserInfoActivity.this, data,
                        getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(data)));
            }
        }

        private void recreateActivity() {
            UILessUserInfoActivity.this.recreate();
        }
    };

    /**
     * Listens for the SDK broadcast registered in registerActionReceiver and refreshes the VIP red
     * point.
     */
    public final class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The expected action is recomputed on each broadcast; a null action or a different
            // intent action makes the receiver ignore it.
            String action = Constants.BroadcastConstants.getRequiredAction(context);
            if (action == null) {
                return;
            }

            if (!action.equals(intent.getAction())) {
                return;
            }

            // A missing "type" extra reads as -1 and so never triggers a refresh.
            int type = intent.getIntExtra("type", -1);

            LLog.i(TAG, "onReceive" + type);
            // 37 signals a VIP state change, so the red point is refreshed
            if (type == 37) {
                refreshVipEntrance();
            }
        }
    }

    /**
     * Bind and unbind results delivered while the activity is resumed; onResume registers it and
     * onPause removes it.
     */
    public final ResponseCallback statusListener = new ResponseCallback() {

        @Override
        public void onBindFail(int data, Map<String, String> extra) {
            //第三方帐号绑定失败
            hideLoading();
            showErrorMessage(getResources().getString(R.string.lilith_sdk_err_connection,
                    String.valueOf(data)));
        }

        @Override
        public void onBindSuccess(int data, Map<String, String> extraData, JSONObject rowData) {
            //第三方帐号绑定成功
            hideLoading();
            ThreadManager.getUIHandler().post(this::recreateActivity);
        }

        @Override
        public void onPgsBindFail(int data, Map<String, String> extraData, JSONObject userObject) {
            hideLoading();
            // Failures while showing the dialogs are logged instead of propagating out of the
            // callback.
            try {
                if (data == 12106) {
                    showAccountBoundDialog();
                } else {
                    DialogUtils.showErrorDialog(UILessUserInfoActivity.this, data,
                            getResources().getString(R.string.lilith_sdk_err_connection, String.valueOf(data)));
                }
            } catch (Exception e) {
                LLog.re(TAG, "onPgsBindFail exception " + e);
            }
        }

        @Override
        public void onUnBindSuccess(int code, Map<String, String> extra) {
            //第三方帐号解绑
            LLog.d(TAG, "onUnBindSuccess");
            // A successful unlink closes this screen through the SDK's back handling instead of
            // refreshing it.
            BaseActivity.back();
        }

        private void recreateActivity() {
            UILessUserInfoActivity.this.recreate();
        }
    };

    /**
     * Fills the third-party list from LoginMethodProvider and hides its title when there are no
     * methods. The Google Play Games list gets the default login methods when that login type is
     * enabled; otherwise its whole layout is hidden. Both lists are resized to their full content
     * height.
     */
    private void initThirdPartyList() {
        TextView thirdLoginTitle = (TextView) findViewById(R.id.tv_lilith_park_abroad_userinfo_third_title);
        if (LoginMethodProvider.getLoginMethods(this).size() == 0) {
            thirdLoginTitle.setVisibility(View.GONE);
        }
        AccountInfoAdapter adapter = new AccountInfoAdapter(this, LoginMethodProvider.getLoginMethods(this));

        thirdPartyList.setAdapter(adapter);

        adjustListHeight(thirdPartyList);
        // SingleItemClickListener wraps this activity, so third-party taps still end in
        // onItemClick, while the Google Play Games list below uses the activity directly.
        thirdPartyList.setOnItemClickListener(new SingleItemClickListener(this));

        LinearLayout gpgsLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_abroad_userinfo_pgs);

        if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)
                && FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)) {
            adapter = new AccountInfoAdapter(this, LoginMethodProvider.getDefaultLoginMethods());
            gpgsList.setAdapter(adapter);
            adjustListHeight(gpgsList);
            gpgsList.setOnItemClickListener(this);
        } else {
            gpgsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the switch screen with ACTION_TYPE 3 and the current session id; both the new-account
     * and switch-account choices of the dialog land here.
     */
    private void openSwitchActivity() {
        Intent intent = new Intent(UILessUserInfoActivity.this, UILessSwitchActivity.class);
        intent.putExtra("ACTION_TYPE", 3);
        intent.putExtra("session_id", sessionId);
        startActivity(intent);
    }

    private void showAccountBoundDialog() {
        new CommonDialog(this).setContent(R.string.lilith_sdk_new_bind_account_dialog_content_has_bind_tips).build().show();
    }

    /**
     * Logs in with the account stored in pendingAccount by building a User from its uid, token,
     * login type and name. Success hides loading, notifies the switch and ends the session log
     * with code 0. Failures hide loading and either reopen the switch dialog or hand the code to
     * LoginErrorHandler and log it.
     */
    private void loginWithSelectedAccount() {
        User user = new User(pendingAccount.getUid(), pendingAccount.getToken(), pendingAccount.getLoginType());
        user.setName(pendingAccount.getName());

        AutoLoginParams params = new AbroadAutoLoginParams();
        params.setUser(user);
        params.setSessionId(sessionId);

        AccountServiceFactory.getInstance().loginOrRegister(UILessUserInfoActivity.this, params, new SimpleResultCallback<User, ExtraInfo>() {
            @Override
            public void onSuccess(User user) {
                hideLoading();
                AccountSwitchNotifier.getInstance().notifySwitchAccountSuccess(UILessUserInfoActivity.this);
                CommonReportUtils.sendSessionEndLog(sessionId, 0);
            }

            @Override
            public void onError(int data, String message, ExtraInfo extra) {
                hideLoading();

                // For this code a login-failed toast is shown and the switch dialog reopens so
                // another account can be picked; it returns before the session end log.
                if (data == 11025) {
                    CommonToast.makeCommonText(UILessUserInfoActivity.this,
                            UILessUserInfoActivity.this.getString(R.string.lilith_sdk_login_fail), 0).showAtCenter();

                    showSwitchAccountDialog();
                    return;
                }

                LoginErrorHandler.handleUiLoginFail(UILessUserInfoActivity.this, data);
                CommonReportUtils.sendSessionEndLog(sessionId, data);
            }
        });
    }

    /**
     * Creates the login strategy with this activity as its listener, so a successful
     * re-authorization arrives in onLoginSuccess.
     */
    private void initLoginStrategy() {
        LoginType type = LoginType.parseValue(14, -1);

        loginStrategy = FeatureChecker.getInstance().createLoginStrategy(this, type, this);
    }

    /**
     * Asks the user to confirm linking or unlinking; isLinked picks both the message and, via
     * onLinkDialogConfirm, the action. Cancel only dismisses.
     */
    private void showLinkDialog(boolean isLinked) {
        String message = getString(isLinked ? R.string.lilith_sdk_sp_uiless_pgs_unlink : R.string.lilith_sdk_sp_uiless_sdk_pgs_link);
        AlertDialog dialog = DialogUtils.createDialogBuilder(this).setCancelable(false).setMessage(message).setNegativeButton(R.string.lilith_sdk_abroad_common_cancel, (cancelDialog, which) -> {
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
        }).setPositiveButton(R.string.lilith_sdk_abroad_common_confirm, (confirmDialog, which) -> onLinkDialogConfirm(isLinked, confirmDialog, which)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Unlinks through the BindHandler when linked, otherwise starts re-authorization on the login
     * strategy. When the strategy is null, for example because onCreate returned early with no
     * user, it only logs. In every case a loading indicator is shown and the dialog dismissed.
     */
    private void onLinkDialogConfirm(boolean isLinked, DialogInterface dialog, int which) {
        if (isLinked) {
            ((BindHandler) SDKRuntime.getInstance().getHandler(1))
                    .unbindGooglePlayGames();
        } else {
            if (loginStrategy != null) {
                loginStrategy.startActionReAuth(0, null);
            } else {
                LLog.e(TAG, "line_loginStrategy is null");
            }
        }
        showLoading(getString(R.string.lilith_sdk_abroad_connecting));
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Called only from onCreate when the VIP entry is shown; onDestroy unregisters the receiver
     * only if it was created.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BroadcastConstants.getRequiredAction(this));
        registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Shows the VIP red point only when the VIP entry is enabled, a user is logged in whose login
     * types include TYPE_LILITH_LOGIN, and the view exists; otherwise the view is left as it was.
     * Example: two unreceived gift bags make it VISIBLE, while zero or null VIP info make it GONE.
     * Called from onResume and on broadcast type 37.
     */
    private void refreshVipEntrance() {
        if (!SDKRuntime.getInstance().getConfigParmsInfo().isShowVipEntrance()) {
            return;
        }
        SDKRuntime runtime = SDKRuntime.getInstance();
        UserSession session = (UserSession) runtime.getManager(0);
        User loginedUser = session.getUser();
        if (loginedUser == null) {
            return;
        }

        boolean isLilithUser = loginedUser.userInfo.containsLoginType(LoginType.TYPE_LILITH_LOGIN);
        if (isLilithUser && vipRedPointView != null) {
            int visible = View.GONE;

            if (session.getVipInfo() != null && session.getVipInfo().getUnReceiveGiftBag() > 0) {
                visible = View.VISIBLE;
            }

            vipRedPointView.setVisibility(visible);
        }
    }

    /**
     * Both cancel hooks return true, so the dialog activity can be dismissed by touching outside
     * or pressing back.
     */
    @Override
    public boolean isCancelableOnTouchOutside() {
        return true;
    }

    @Override
    public boolean isCancelableOnBackPress() {
        return true;
    }

    /**
     * Back presses go through BaseActivity.back() instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        BaseActivity.back();
    }

    /**
     * Routes taps by view id. Branches that build an intent fall through to the single
     * startActivity call, while the switch, close, real-name and scan branches act and return. An
     * id with no branch leaves intent null and does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v.getId() == R.id.tv_lilith_park_userinfo_account) {

            intent = new Intent(this, UILessBindEmailActivity.class);
            intent.putExtra("session_id", sessionId);
        } else if (v.getId() == R.id.ll_lilith_park_userinfo_more) {

            intent = new Intent(this, UILessMoreFunctionActivity.class);
        } else if (v.getId() == R.id.btn_lilith_park_abroad_login_switch) {

            LLog.reportTraceLog(TAG, "switch account clicked in userinfo");
            showSwitchAccountDialog();
            return;
        } else if (v.getId() == R.id.ll_lilith_park_userinfo_vip) {
            User thisUser = this.user;
            // Without a user, or without the login type parsed from 1, the tap opens the
            // bind-email screen with ACTION_TYPE 2, type 0 and has_pass false instead of the VIP
            // screen.
            if (thisUser == null || !thisUser.userInfo.containsLoginType(LoginType.parseValue(1, 0))) {
                intent = new Intent(this, UILessBindEmailActivity.class);
                intent.putExtra("ACTION_TYPE", 2);
                intent.putExtra("type", 0);
                intent.putExtra("has_pass", false);
            } else {
                intent = new Intent(this, LilithVipActivity.class);
            }
        } else if (v.getId() == R.id.iv_common_title_right_btn) {
            BaseActivity.back();
            return;
        } else if (v.getId() == R.id.tv_lilith_park_userinfo_go_rn) {
            startActivityForResult(new Intent(this, UILessRealNameActivity.class), REAL_NAME_REQUEST_CODE);
            return;
        } else if (v.getId() == R.id.ll_lilith_park_userinfo_scan_login) {
            // Scan login only asks the runtime to check the scan permission with this activity.
            SDKRuntime.getInstance().checkScanPermission(this);
            return;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Picks the landscape or portrait layout, then looks up the views. The scan row gets its
     * listener before the user check, so it stays clickable even when no user is logged in and the
     * rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLandscape()) {
            setContentView(R.layout.lilith_park_sdk_uiless_userinfo_landscape);
            setScreenOrientation(2);
        } else {
            setContentView(R.layout.lilith_park_sdk_uiless_userinfo_portrait);
            setScreenOrientation(1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            sessionId = intent.getIntExtra("session_id", -1);
        }

        TextView titleContext = (TextView) findViewById(R.id.tv_common_title_context);
        ImageView rightView = (ImageView) findViewById(R.id.iv_common_title_right_btn);
        TextView accountView = (TextView) findViewById(R.id.tv_lilith_park_userinfo_account);
        LinearLayout realNameLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_userinfo_real_name);
        TextView goRealNameTv = (TextView) findViewById(R.id.tv_lilith_park_userinfo_go_rn);
        LinearLayout moreFunctionLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_userinfo_more);
        LinearLayout abroadVipLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_userinfo_vip);
        vipRedPointView = (ImageView) findViewById(R.id.iv_lilith_park_userinfo_vip_red_point);
        Button switchButton = (Button) findViewById(R.id.btn_lilith_park_abroad_login_switch);
        LinearLayout userScanLinearLayout = (LinearLayout) findViewById(R.id.ll_lilith_park_userinfo_scan_login);

        thirdPartyList = (ListView) findViewById(R.id.list_lilith_park_abroad_userinfo_third);
        gpgsList = (ListView) findViewById(R.id.lv_abroad_google_play_games);

        userScanLinearLayout.setOnClickListener(this);

        // With no logged-in user the method returns here, leaving the title, email, VIP, list and
        // strategy setup undone.
        UserSession session = (UserSession) SDKRuntime.getInstance().getManager(0);
        user = session.getUser();
        if (user == null) {
            return;
        }

        titleContext.setText(getString(R.string.lilith_sdk_new_lilith_account_no_lilith));

        rightView.setVisibility(View.VISIBLE);

        String bindEmail = user.userInfo.getBindEmail();
        // Only an unbound email makes the account text clickable to start binding; a bound email
        // is shown as plain text.
        if (TextUtils.isEmpty(bindEmail)) {
            accountView.setText(R.string.lilith_park_sdk_uiless_bind_context);
            accountView.setOnClickListener(this);
        } else {
            accountView.setText(bindEmail);

            accountView.setTextColor(getResources().getColor(R.color.lilith_sdk_font_content_black));
        }

        if (SDKRuntime.getInstance().getConfigParmsInfo().isShowVipEntrance()) {
            abroadVipLayout.setVisibility(View.VISIBLE);
            abroadVipLayout.setOnClickListener(this);
            // The receiver is registered only here, so it exists only when the VIP entry is shown.
            registerActionReceiver();
        } else {
            abroadVipLayout.setVisibility(View.GONE);
        }

        // The real-name row appears only when the Vietnam flag is set and the SDK area code is
        // Vietnam; only an unidentified user gets a tappable link.
        if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_IS_VIETNAM)) {
            if (AreaCodeType.TYPE_VIETNAM == LilithSDK.getInstance().getAreaCodeType()) {
                boolean isIdentified = user.userInfo.isIdentified();
                realNameLayout.setVisibility(View.VISIBLE);
                if (isIdentified) {
                    goRealNameTv.setText(R.string.lilith_sdk_new_real_name_status);
                    goRealNameTv.setTextColor(Color.BLACK);
                } else {
                    goRealNameTv.setText(R.string.lilith_sdk_new_real_name_go_rn);
                    goRealNameTv.setOnClickListener(this);
                }
            }
        }

        if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_SHOW_SCAN)) {
            userScanLinearLayout.setVisibility(View.VISIBLE);
        }

        // With that flag set, more functions are hidden only when the user has no bound email, no
        // password and no saved accounts; any one of them keeps the row.
        if (FeatureChecker.getInstance().isEnabled(SdkFlagType.TYPE_HIDE_CANCEL_ACCOUNT)) {
            if (TextUtils.isEmpty(bindEmail) && !user.userInfo.isHasPass()
                    && AccountManager.INSTANCE.getAccounts().size() < 1) {

                moreFunctionLayout.setVisibility(View.GONE);
            }
        }

        rightView.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        moreFunctionLayout.setOnClickListener(this);

        // The strategy is created before the lists so a Google Play Games tap can already use it.
        initLoginStrategy();
        initThirdPartyList();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the VIP entry was hidden or onCreate returned early, so there is nothing to
        // unregister.
        if (actionReceiver != null) {
            this.unregisterReceiver(actionReceiver);
        }
    }

    /**
     * The row's tag must hold its integer type. Disabled rows are ignored except the Google Play
     * Games one, whose enabled state decides the dialog: a disabled row counts as linked and
     * offers unlinking. Every other type maps to a login type; authorize then runs and, on
     * success, hands the result to bind with bindCallback.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int type = (int) view.getTag();

        // 14 is the Google Play Games entry, which stays clickable to unlink
        if (!view.isEnabled() && type != 14) {
            return;
        }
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
            case 14:
                showLinkDialog(!view.isEnabled());
                break;
            case 15:
                loginType = LoginType.TYPE_TIKTOK_LOGIN;
                break;
            case 16:
                loginType = LoginType.TYPE_STEAM_LOGIN;
                break;
            default:
                LLog.d(TAG, "type wrong");
                break;
        }

        // The Google Play Games entry was handled by the dialog, so only the other types
        // authorize; a failed authorization just hides the loading indicator.
        if (type != 14) {
            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
            AccountServiceFactory.getInstance().authorize(this, loginType, new SimpleResultCallback<AuthorizationParams, Unit>() {
                @Override
                public void onSuccess(AuthorizationParams data) {
                    LLog.d(TAG, "onSuccess: start bind");

                    ThirdAbroadParams thirdAbroadParams = new ThirdAbroadParams(loginType, data);

                    AccountServiceFactory.getInstance().bind(UILessUserInfoActivity.this, thirdAbroadParams, bindCallback);
                }

                @Override
                public void onError(int errCode, String message, Unit extra) {
                    LLog.d(TAG, "onError: authorize errCode = " + errCode);
                    hideLoading();
                }
            });
        }
    }

    /**
     * Paired with onResume so statusListener only receives results while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterListener(statusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListener(statusListener, 0);
        refreshVipEntrance();
    }


    /**
     * Only a Google Play Games login result is forwarded to BindHandler to bind it with the
     * returned extra data; other strategy types are ignored.
     */
    @Override
    public void onLoginSuccess(int accountId, Map<String, String> extra, BaseLoginStrategy strategy) {

        if (strategy.getType() == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN) {
            ((BindHandler) SDKRuntime.getInstance().getHandler(1))
                    .bindGooglePlayGames(extra, null);
        }
    }

    @Override
    public void onLoginFail(int accountId, Map<String, String> extra, BaseLoginStrategy strategy) {

    }

    /**
     * Opens the account picker unless one is already showing. Picking a saved account logs in with
     * it; choosing a new account or switching opens the switch screen.
     */
    public void showSwitchAccountDialog() {
        if (switchDialog == null || !switchDialog.isShowing()) {
            switchDialog = AccountManager.INSTANCE.showAccountDialog(this,
                    getString(R.string.lilith_sdk_new_switch_account), true, new AccountManager.LoginCallback() {
                        @Override
                        public void onAccountSelected(LoginRecord loginRecord) {
                            pendingAccount = loginRecord;
                            showLoading(getString(R.string.lilith_sdk_abroad_connecting));
                            loginWithSelectedAccount();
                        }

                        @Override
                        public void onNewAccount() {
                            openSwitchActivity();
                        }

                        @Override
                        public void onSwitchAccount() {
                            openSwitchActivity();
                        }
                    });

        }
    }

    /**
     * Sets the list height to the sum of every row's measured height plus the dividers between
     * rows, so all rows show without the list scrolling. Example: three rows of 48 px and a 2 px
     * divider give 144 + 2 × 2 = 148. An empty adapter gives 0, because Math.max stops the divider
     * count going to -1.
     */
    private void adjustListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}

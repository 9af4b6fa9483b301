/*
 * Signs a player in through Google Sign-In and turns the signed-in account into login fields. The
 * constructor builds a sign-in client from the configured client id and registers a lifecycle
 * handler with SDKRuntime. doPreLogin revokes any earlier access and launches the sign-in intent.
 * The result comes back through the handler's onActivityResult to handleSignInResult, which stores
 * the account id and ID token in the shared loginInfo map and in extraInfo. onLoginFinished then
 * reports the outcome, posts a failure dialog when enabled, and unregisters the handler; the
 * handler also signs out and revokes access when the activity is destroyed.
 */
package com.galnotra.sdk.base.strategy.login.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LifecycleHandler;
import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.widget.CommonLoginButton;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

public class GoogleLoginStrategy extends BaseLoginStrategy {
    public static final String TAG = "GoogleLoginStrategy";
    /**
     * Request code used when launching the sign-in intent; the lifecycle handler forwards only
     * results carrying this code to handleSignInResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 20001;
    public static final int REQUEST_CODE_SECONDARY = 20002;
    /**
     * Both the options and the client stay null when the activity is null, the client id is empty,
     * or building them throws; doPreLogin then fails with 10026000 instead of launching sign-in.
     */
    public GoogleSignInOptions signInOptions;
    public GoogleSignInClient signInClient;
    /**
     * Holds the caller's pre-login entries plus player_id and pass; this same instance is passed
     * to every onLoginFinished call and returned by getLoginInfo.
     */
    public final Map<String, String> loginInfo = new HashMap();

    public GoogleLoginStrategy(Activity activity, LoginType loginType, BaseLoginStrategy.LoginListener listener) {
        super(activity, loginType, listener);
        if (activity == null) {
            return;
        }
        String googleClientId = SDKRuntime.getInstance().getConfigParmsInfo().getGoogleClientId();
        // Without a configured client id, no handler is registered and no client is built, so a
        // later doPreLogin takes its failure branch.
        if (TextUtils.isEmpty(googleClientId)) {
            return;
        }
        // Created with the activity's class name and registered with SDKRuntime below; its two
        // callbacks drive cleanup and result handling for this strategy.
        this.lifecycleHandler = new LifecycleHandler(activity.getClass().getName()) {
            @Override
            public void onDestroy() {
                if (GoogleLoginStrategy.this.signInClient != null) {
                    try {
                        // Signing out and revoking on destroy clears the cached Google account;
                        // exceptions are only printed, so the observer is still removed
                        // afterwards.
                        GoogleLoginStrategy.this.signInClient.signOut();
                        GoogleLoginStrategy.this.signInClient.revokeAccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (GoogleLoginStrategy.this.lifecycleHandler != null) {
                    SDKRuntime.getInstance().deleteObserver(GoogleLoginStrategy.this.lifecycleHandler);
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Every result is logged, but only REQUEST_CODE_SIGN_IN results are handled; other
                // request codes are ignored here.
                LLog.reportTraceLog(GoogleLoginStrategy.TAG, "onActivityResult requestCode = " + requestCode);
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    GoogleLoginStrategy.this.handleSignInResult(requestCode, resultCode, intent);
                }
            }
        };
        // Registration happens before the client is built, so the handler is already in place even
        // if client creation throws below.
        SDKRuntime.getInstance().addObserver(this.lifecycleHandler, 1);
        try {
            // requestIdToken with the client id makes the returned account carry an ID token,
            // which later becomes the pass value; email and profile are requested as well.
            this.signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(googleClientId).requestEmail().requestProfile().build();
            this.signInClient = GoogleSignIn.getClient(activity, this.signInOptions);
        } catch (Exception e) {
            LLog.e(TAG, "GoogleLoginStrategy: " + e.getMessage(), e);
        }
    }

    @Override
    public View createLoginView(int i) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        CommonLoginButton commonLoginButton = new CommonLoginButton(activity);
        commonLoginButton.setBackgroundResource(R.drawable.lilith_sdk_abroad_google_logo);
        commonLoginButton.setText(R.string.lilith_sdk_google_login_title);
        commonLoginButton.setTextColor(activity.getResources().getColor(R.color.lilith_sdk_abroad_font_gray));
        commonLoginButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return commonLoginButton;
    }

    @Override
    public void doPreLogin(Map<String, String> map) {
        // A null map is allowed; entries are merged into loginInfo, so values from earlier calls
        // remain unless a key is overwritten.
        if (map != null) {
            this.loginInfo.putAll(map);
        }
        Activity activity = getActivity();
        if (activity != null && this.signInClient != null) {
            revokeAndStartSignIn(activity);
        } else {
            // Reached when the activity is gone or the client was never built; the login fails at
            // once with 10026000.
            onLoginFinished(false, 10026000, this.loginInfo);
        }
    }

    private void revokeAndStartSignIn(Activity activity) {
        try {
            // Access is revoked first so a previously granted account is not reused silently. The
            // sign-in intent is launched on completion whether or not the revoke succeeded,
            // because the task's outcome is never checked. The listener is scoped to the current
            // activity.
            this.signInClient.revokeAccess().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Intent signInIntent = GoogleLoginStrategy.this.signInClient.getSignInIntent();
                    activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
                }
            });
        } catch (Exception e) {
            // If revokeAccess itself throws, sign-in is launched directly without revoking.
            e.printStackTrace();
            activity.startActivityForResult(this.signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    private void handleSignInResult(int requestCode, int resultCode, Intent data) {
        // A task built from the result intent is already complete, so isSuccessful can be checked
        // synchronously.
        Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (signedInAccountFromIntent.isSuccessful()) {
            try {
                GoogleSignInAccount result = signedInAccountFromIntent.getResult(ApiException.class);
                if (result == null) {
                    onLoginFinished(false, 10026001, this.loginInfo);
                    return;
                }
                // The account id becomes player_id and the ID token becomes pass; the same pair is
                // copied into extraInfo as the third-party open id and access token.
                String id = result.getId();
                String idToken = result.getIdToken();
                this.loginInfo.put("player_id", id);
                this.loginInfo.put("pass", idToken);
                this.extraInfo.putString("third_party_open_id", id);
                this.extraInfo.putString("third_party_access_token", idToken);
                onLoginFinished(true, 0, this.loginInfo);
            } catch (ApiException e) {
                // The Google status code itself becomes the error code, so onLoginFinished picks
                // its dialog from that value.
                onLoginFinished(false, e.getStatusCode(), this.loginInfo);
                LLog.reportThirdErrorLog("login_google", String.valueOf(e.getStatusCode()), e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        try {
            // On a failed task, getResult rethrows the stored ApiException, so its status code is
            // reported. 10026002 is reported only if getResult returns instead of throwing.
            GoogleSignInAccount result = signedInAccountFromIntent.getResult(ApiException.class);
            onLoginFinished(false, 10026002, this.loginInfo);
            if (signedInAccountFromIntent.getException() != null) {
                LLog.re("Google_Login_err", "errorCode = " + signedInAccountFromIntent.getException().toString());
            }
        } catch (ApiException e) {
            e.printStackTrace();
            int statusCode = e.getStatusCode();
            onLoginFinished(false, statusCode, this.loginInfo);
            LLog.reportThirdErrorLog("login_google", String.valueOf(e.getStatusCode()), e.getMessage());
        }
    }

    @Override
    public void onLoginFinished(boolean flag, final int errorCode, Map<String, String> map) {
        // Dialogs must be shown on the main thread, so the tip is posted to the main looper. The
        // activity is read again when the post runs, and the tip is skipped if it is gone.
        if (!flag && this.showFailureTip) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = GoogleLoginStrategy.this.getActivity();
                    if (activity != null) {
                        // -22 shows a not-valid message and -20 shows nothing. 12006 shows a
                        // bound-account message with the login name filled in twice. Every other
                        // code gets the generic dialog; for example, a status code of 10 falls to
                        // default.
                        switch (errorCode) {
                            case -22:
                                DialogUtils.showErrorDialog(activity, errorCode, activity.getString(R.string.lilith_sdk_login_google_not_valid));
                                return;
                            case -20:
                                // No tip for this error code
                                return;
                            default:
                                DialogUtils.showErrorDialog(activity, errorCode);
                                return;
                            case 12006:
                                String loginName = GoogleLoginStrategy.this.getLoginName();
                                DialogUtils.showErrorDialog(activity, errorCode, activity.getString(R.string.lilith_sdk_abroad_err_login_bound, loginName, loginName));
                                return;
                        }
                    }
                }
            });
        }
        // The handler is removed from SDKRuntime on every outcome, success or failure, before the
        // base class receives the result.
        SDKRuntime.getInstance().deleteObserver(this.lifecycleHandler);
        super.onLoginFinished(flag, errorCode, map);
    }

    @Override
    public Map<String, String> getLoginInfo() {
        // Returns the live map, not a copy, so callers see later updates and their own changes
        // affect this strategy.
        return this.loginInfo;
    }

    @Override
    public String getLoginName() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getResources().getString(R.string.lilith_sdk_google_login_name);
        }
        // Falls back to the base class name only when no activity is available to read the string
        // resource.
        return super.getLoginName();
    }
}

/*
 * Signs a player in through a Steam web login and turns the returned JSON into login fields.
 * doPreLogin registers loginObserver and asks the handler with id 24 to request a login. On
 * success the observer unregisters itself and opens SteamBrowserActivity with the returned url.
 * The browser's result comes back through the lifecycle handler registered in the constructor, and
 * handleSteamResult parses its steam_response extra into player_id and pass. Every outcome ends in
 * onLoginFinished, which may post an error dialog, unregisters the lifecycle handler and passes
 * the result to the base class.
 */
package com.galnotra.sdk.base.strategy.login.steam;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galnotra.sdk.DialogUtils;
import com.galnotra.sdk.LifecycleHandler;
import com.galnotra.sdk.LoginResultObserver;
import com.galnotra.sdk.SteamLoginHandler;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SteamLoginStrategy extends BaseLoginStrategy {
    public static final String TAG = "SteamLoginStrategy";
    /**
     * Used when starting the browser activity; handleActivityResult compares against the literal
     * 10003, which equals this value.
     */
    public static final int REQUEST_CODE_STEAM_LOGIN = 10003;
    /**
     * Holds the caller's entries plus player_id and pass; this same instance is passed to every
     * onLoginFinished call.
     */
    public final HashMap<String, String> loginInfo = new HashMap<>();
    /**
     * Receives the outcome of the login request; each callback removes the observer from
     * SDKRuntime before acting, so it does not stay registered for later results.
     */
    public final LoginResultObserver loginObserver = new LoginResultObserver() {

        @Override
        public void onSuccess(Map<String, String> map, JSONObject jsonObject) {
            super.onSuccess(map, jsonObject);
            SDKRuntime.getInstance().deleteObserver(this);
            LLog.d(SteamLoginStrategy.TAG, "onSuccess: data = " + jsonObject + ", observer = " + this);
            SteamLoginStrategy.this.startSteamLoginWebActivity(jsonObject);
        }

        @Override
        public void onFail(Map<String, String> map, int errorCode) {
            super.onFail(map, errorCode);
            SDKRuntime.getInstance().deleteObserver(this);
            LLog.d(SteamLoginStrategy.TAG, "onFail: errCode = " + errorCode);
            // A failed request ends the login with the returned error code, and the browser is
            // never opened.
            SteamLoginStrategy.this.onLoginFinished(false, errorCode, SteamLoginStrategy.this.loginInfo);
        }
    };

    public SteamLoginStrategy(Activity activity, LoginType loginType, BaseLoginStrategy.LoginListener listener) {
        super(activity, loginType, listener);
        LLog.d(TAG, "init: ");
        if (activity == null) {
            return;
        }
        // Created only when an activity exists. Its onDestroy removes itself, and onActivityResult
        // forwards every result to handleActivityResult, which filters by request code.
        this.lifecycleHandler = new LifecycleHandler(activity.getClass().getName()) {
            @Override
            public void onDestroy() {
                super.onDestroy();
                SDKRuntime.getInstance().deleteObserver(this);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                SteamLoginStrategy.this.handleActivityResult(requestCode, resultCode, data);
            }
        };
        SDKRuntime.getInstance().addObserver(this.lifecycleHandler);
    }

    @Override
    public View createLoginView(int index) {
        return null;
    }

    @Override
    public void doPreLogin(Map<String, String> map) {
        LLog.d(TAG, "doPreLogin: ");
        if (map != null) {
            this.loginInfo.putAll(map);
        }
        if (getActivity() == null) {
            // Without an activity the login fails at once with 10026500, and no observer is added.
            onLoginFinished(false, 10026500, this.loginInfo);
            return;
        }
        // The observer is registered before the request is sent, so a result delivered during
        // requestSteamLogin still reaches it.
        SDKRuntime.getInstance().addObserver(this.loginObserver);
        ((SteamLoginHandler) SDKRuntime.getInstance().getHandler(24)).requestSteamLogin();
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10003) {
            LLog.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
            // resultCode 0 is RESULT_CANCELED and maps to -20, for which no dialog is shown; -1 is
            // RESULT_OK. Any other result code is ignored and leaves the login unfinished.
            if (resultCode == 0) {
                onLoginFinished(false, -20, this.loginInfo);
            } else if (resultCode == -1) {
                handleSteamResult(data);
            }
        }
    }

    private void handleSteamResult(Intent data) {
        int code;
        if (data != null) {
            String response = data.getStringExtra("steam_response");
            LLog.reportTraceLog(TAG, "handleSteamLoginResult: response = " + response);
            try {
                // Any exception while parsing or reading fields, such as a null or non-JSON
                // response or a missing member, ends the login with 10026502.
                JsonObject resp = JsonParser.parseString(response).getAsJsonObject();
                LLog.d(TAG, "handleSteamLoginResult: resp = " + resp);
                JsonObject result = resp.get("result").getAsJsonObject();
                if (result != null) {
                    code = result.get("code").getAsInt();
                } else {
                    code = 10026500;
                }
                // For example, a response with result code 0 and data holding pass "p" and
                // player_id "7" stores player_id 7 and pass p, then reports success with error
                // code 0.
                if (code == 0) {
                    JsonObject data2 = resp.get("data").getAsJsonObject();
                    String pass = data2.get("pass").getAsString();
                    String playerId = data2.get("player_id").getAsString();
                    this.loginInfo.put("player_id", playerId);
                    this.loginInfo.put("pass", pass);
                    onLoginFinished(true, 0, this.loginInfo);
                    return;
                }
                // A non-zero code from the response is reported unchanged and also logged as a
                // third-party error.
                onLoginFinished(false, code, this.loginInfo);
                LLog.reportThirdErrorLog("login_steam", String.valueOf(code), "");
            } catch (Exception e) {
                LLog.re(TAG, "handleSteamLoginResult: fail", e);
                onLoginFinished(false, 10026502, this.loginInfo);
            }
        } else {
            // A result intent of null fails with 10026500.
            onLoginFinished(false, 10026500, this.loginInfo);
        }
    }

    private void startSteamLoginWebActivity(JSONObject data) {
        try {
            if (getActivity() == null || data == null) {
                onLoginFinished(false, 10026500, this.loginInfo);
                return;
            }
            // optString does not throw when url is absent, so the browser is started even without
            // a url.
            String loginWebUrl = data.optString("url");
            // SteamBrowserActivity receives the url and path extras; it must return steam_response
            // with RESULT_OK for handleSteamResult to run.
            Intent startIntent = new Intent(getActivity(), SteamBrowserActivity.class);
            startIntent.putExtra("extra_url", loginWebUrl);
            startIntent.putExtra("path", "/v2/api/sdk/account/login_redirect_result");
            LLog.reportTraceLog(TAG, "startSteamLoginWebActivity: " + loginWebUrl);
            // Request code 10003 is what handleActivityResult checks before accepting the
            // browser's result.
            getActivity().startActivityForResult(startIntent, REQUEST_CODE_STEAM_LOGIN);
        } catch (Exception e) {
            LLog.re(TAG, "startSteamLoginWebActivity fail", e);
            onLoginFinished(false, 10026501, this.loginInfo);
        }
    }

    @Override
    public void onLoginFinished(boolean success, int errorCode, Map<String, String> map) {
        LLog.reportTraceLog(TAG, "success = " + success + ", errorCode = " + errorCode);
        if (!success && this.showFailureTip) {
            // The dialog is posted to the main looper because it is UI work. showErrorTip reads
            // the activity again when the post runs and shows nothing for -20.
            new Handler(Looper.getMainLooper()).post(() -> showErrorTip(errorCode));
        }
        // The lifecycle handler is removed on every outcome, before the base class receives the
        // result.
        SDKRuntime.getInstance().deleteObserver(this.lifecycleHandler);
        super.onLoginFinished(success, errorCode, map);
    }

    private void showErrorTip(int errorCode) {
        Activity activity = getActivity();
        if (activity != null && errorCode != -20) {
            DialogUtils.showErrorDialog(activity, errorCode);
        }
    }
}

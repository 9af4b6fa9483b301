/*
 * Routes the SDK's account calls in UI-less mode to activities and a service in this package by
 * building Intents with fixed extras. The login and switch-or-link calls first get a new session
 * id from CommonReportUtils. They report an "account_session_start" trace carrying that id and the
 * API name, then pass the id as the "session_id" extra so the launched screen can end the same
 * session. The email-code and email-bind calls start SendEmailCodeService instead of an activity,
 * and the ACTION_TYPE extra selects the job. initJniBridge installs UILessJniBridge as the
 * JniBridge instance.
 */
package com.galnotra.sdk.special.uiless;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.special.uiless.jni.UILessJniBridge;
import com.galnotra.sdk.special.uiless.service.SendEmailCodeService;

import java.util.HashMap;

/**
 * UILess 模式的 SDK 入口：登录、切换与绑定流程由 SDK 自己的界面完成。
 */
public class LilithUILess extends LilithSDK {
    public static final String TAG = "LilithUILess";



    /**
     * Sets the static JniBridge instance to the UI-less bridge, so JNI calls go through this
     * mode's bridge.
     */
    @Override
    public void initJniBridge() {
        JniBridge.setInstance(new UILessJniBridge());
    }

    @Override
    public void startLogin(Activity activity) {
        // A null activity returns quietly, before any session id is requested or any trace is
        // reported.
        if (activity == null){
            return;
        }
        // The same id is stored as a string in the trace map and as an int extra;
        // UILessAutoLoginActivity reads it back with default -1 and passes it to sendSessionEndLog
        // when the flow ends.
        int sessionId = CommonReportUtils.getNewSessionId();
        HashMap<String,String> param = new HashMap<>();
        param.put("session_id",String.valueOf(sessionId));
        param.put("api_calling","llh_startLogin");
        LLog.reportAccountTraceLog("account_session_start","info","Account",param);
        Intent it = new Intent(activity, UILessAutoLoginActivity.class);
        it.putExtra("session_id",sessionId);
        activity.startActivity(it);
    }

    @Override
    public void startLogin(Activity activity, int loginInterface) {
        if (activity == null){
            return;
        }
        int sessionId = CommonReportUtils.getNewSessionId();
        HashMap<String,String> param = new HashMap<>();
        param.put("session_id",String.valueOf(sessionId));
        param.put("api_calling","llh_startLogin");
        LLog.reportAccountTraceLog("account_session_start","info","Account",param);
        Intent it = new Intent(activity, UILessAutoLoginActivity.class);
        it.putExtra("loginInterface", loginInterface);
        it.putExtra("session_id",sessionId);
        activity.startActivity(it);
    }

    /**
     * Launches the auto-login screen with loginInterface fixed at 2 and the given message but no
     * session id, so that screen reads -1 for session_id.
     */
    @Override
    public void startCodeTest(Activity activity, String msg) {
        Intent intent = new Intent(activity, UILessAutoLoginActivity.class);
        intent.putExtra("loginInterface", 2);
        intent.putExtra("message", msg);
        activity.startActivity(intent);
    }

    /**
     * This and the next three overrides only write an error log; they start nothing and send no
     * callback.
     */
    @Override
    public void bindLogin(Activity activity, LoginType type) {
        Log.e(TAG, "bindLogin: Deprecated");
    }

    @Override
    public void startBindAccount(Activity activity) {
        Log.e(TAG, "startBindAccount: Deprecated");
    }

    @Override
    public void startSwitchAccount(Activity activity) {
        Log.e(TAG, "startSwitchAccount: Deprecated");
    }

    @Override
    public void startSwitchAccount(Activity activity, LoginType type) {
        Log.e(TAG, "startSwitchAccount: Deprecated");
    }

    /**
     * No session id is passed here, so the switch screen opens outside any reported session.
     */
    @Override
    public void showSwitchAccount(Activity activity) {
        // SDK内部显示切换界面
        Intent intent = new Intent(activity, UILessSwitchActivity.class);
        intent.putExtra("ACTION_TYPE", 3);
        intent.putExtra("FROM_TYPE",2);
        activity.startActivity(intent);
    }

    /**
     * Reports the trace with api_calling "llh_switchOrLinkAccount" and sets no ACTION_TYPE, so
     * UILessBindActivity reads its default of 0.
     */
    @Override
    public void switchOrLinkAccount(Activity activity) {
        if (activity == null) return;
        int sessionId = CommonReportUtils.getNewSessionId();
        HashMap<String,String> param = new HashMap<>();
        param.put("session_id",String.valueOf(sessionId));
        param.put("api_calling","llh_switchOrLinkAccount");
        LLog.reportAccountTraceLog("account_session_start","info","Account",param);
        Intent it = new Intent(activity,UILessBindActivity.class);
        it.putExtra("session_id",sessionId);
        activity.startActivity(it);
    }

    /**
     * Runs as a Service with ACTION_TYPE 6; the email is forwarded unchecked, and a null activity
     * is logged before returning.
     */
    @Override
    public void startSendEmailCode(Activity activity, String email) {
        if (activity == null) {
            LLog.e(TAG, "startSendEmailCode activity is null");
            return;
        }
        Intent intent = new Intent(activity, SendEmailCodeService.class);
        intent.putExtra("ACTION_TYPE", 6);
        intent.putExtra("email", email);
        activity.startService(intent);
    }

    @Override
    public void startBindEmail(Activity activity, String email, String code) {
        if (activity == null) {
            LLog.e(TAG, "startBindEmail activity is null");
            return;
        }
        // Uses the same service as startSendEmailCode but with ACTION_TYPE 2 and the code added to
        // the email.
        Intent intent = new Intent(activity, SendEmailCodeService.class);
        intent.putExtra("ACTION_TYPE", 2);
        intent.putExtra("code", code);
        intent.putExtra("email", email);
        activity.startService(intent);
    }

    @Override
    public void startBindEmailUseSDK(Activity activity) {
        // Unlike the two service calls above, a null activity returns here without a log.
        if (activity == null) return;
        Intent intent = new Intent(activity, UILessBindEmailActivity.class);
        intent.putExtra("ACTION_TYPE", 2);
        intent.putExtra("type", 0);
        intent.putExtra("has_pass", false);
        intent.putExtra("atter_tag", 1);
        activity.startActivity(intent);
    }
}

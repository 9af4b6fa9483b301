/*
 * Starts a verification activity and turns its result Intent into VerifyListener callbacks. The
 * singleton's constructor registers a lifecycle observer that forwards onActivityResult to this
 * class. The start methods all go through launchVerifyActivity, which stores the listener in one
 * shared field and starts an activity only for the "qq" type. The result is therefore always
 * delivered to the most recently stored listener. verifyQqTicket builds on this with a listener
 * that relaunches verification on an error or an empty ticket.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.VerifyServiceActivity;
import com.galnotra.sdk.common.util.LLog;

public class CaptchaVerifier {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int VERIFY_REQUEST_CODE = 5050;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public volatile static CaptchaVerifier INSTANCE = null;
    /**
     * The retry counter is compared before it is incremented, so 0..99 pass. That gives 100
     * relaunches after the first attempt, 101 launches in all.
     */
    public static final int RETRY_LIMIT = 100;

    /**
     * Replaced on every launch and read when the result arrives, so only the last caller's
     * listener is notified.
     */
    public VerifyListener listener;

    public CaptchaVerifier() {
        // Each constructed instance registers its own handler with SDKRuntime, which routes
        // activity results back into the private onActivityResult.
        LifecycleHandler handler = new LifecycleHandler("") {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                CaptchaVerifier.this.onActivityResult(requestCode, resultCode, data);
            }
        };
        SDKRuntime.getInstance().addObserver(handler, 1);
    }

    /**
     * Double-checked locking: the unsynchronized null check skips the lock once the instance
     * exists, and the second check inside the lock stops two threads from both constructing.
     */
    public static CaptchaVerifier getInstance() {
        if (INSTANCE == null) {
            synchronized (CaptchaVerifier.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CaptchaVerifier();
                }
            }
        }
        return INSTANCE;
    }

    private void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exits only when both tests fail. A result with request code 5050, or one with resultCode
        // 10001 under any request code, is still processed.
        if (VERIFY_REQUEST_CODE != requestCode && resultCode != 10001) {
            return;
        }
        if (data != null) {
            boolean success = false;
            if (data.hasExtra("verify_state")) {
                success = data.getBooleanExtra("verify_state", success);
            }

            String serverType = "";
            if (data.hasExtra("server_type")) {
                serverType = data.getStringExtra("server_type");
            }

            // Default code reported through onVerifyError when the Intent carries no "error_code"
            // extra.
            int errorCode = 10990100;
            if (data.hasExtra("error_code")) {
                errorCode = data.getIntExtra("error_code", errorCode);
            }

            // Without a server type no callback fires at all, whether or not the result reports
            // success.
            if (!TextUtils.isEmpty(serverType)) {
                VerifyListener listener = this.listener;
                // On success only the "qq" type reaches onVerifySuccess. A successful result of
                // any other type produces no callback.
                if (success) {
                    if (listener != null) {
                        if ("qq".equals(serverType)) {
                            String ticket = data.getStringExtra("ticket");
                            String randstr = data.getStringExtra("randstr");
                            this.listener.onVerifySuccess("qq", ticket, randstr);
                        }
                    }
                } else if (listener != null && !TextUtils.isEmpty(serverType)) {
                    this.listener.onVerifyError(serverType, errorCode);
                    // The error is logged only when a listener exists, with the code sent as a
                    // decimal string.
                    LLog.reportThirdErrorLog("captcha_tencent", String.valueOf(errorCode), "");
                }
            }

        }
    }


    public interface VerifyListener {
        void onVerifySuccess(String serverType, String ticket, String randstr);

        void onVerifyError(String serverType, int errorCode);
    }

    /**
     * Defaults: no flag, outside false and isLogin true.
     */
    public void startVerify(Activity context, String type, String contextValue, String notifyUrl, final VerifyListener listener) {
        launchVerifyActivity(context, new Intent(), false, type, contextValue, notifyUrl, "", false, true, listener);
    }

    /**
     * Same as startVerify, but the caller supplies flag and outside.
     */
    public void startVerifyWithFlags(Activity context, String type, String contextValue, String notifyUrl, String flag, boolean outside, final VerifyListener listener) {
        launchVerifyActivity(context, new Intent(), false, type, contextValue, notifyUrl, flag, outside, true, listener);
    }

    /**
     * Same as startVerifyWithFlags but with isLogin false.
     */
    public void startVerifyInside(Activity context, String type, String contextValue, String notifyUrl, String flag, boolean outside, final VerifyListener listener) {
        launchVerifyActivity(context, new Intent(), false, type, contextValue, notifyUrl, flag, outside, false, listener);
    }

    /**
     * Empty string values are left out of the Intent rather than put as empty extras, while
     * outside and isLogin are always put.
     */
    public void launchVerifyActivity(Activity context, Intent intent, boolean success, String type, String contextValue, String notifyUrl, String flag, boolean outside, boolean isLogin, final VerifyListener listener) {
        // The listener is stored before the type is checked, so a non-"qq" call still replaces the
        // previous listener.
        this.listener = listener;
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("serviceType", type);
        }
        if (!TextUtils.isEmpty(notifyUrl)) {
            intent.putExtra("notifyUrl", notifyUrl);
        }
        if (!TextUtils.isEmpty(contextValue)) {
            intent.putExtra("context", contextValue);
        }
        if (!TextUtils.isEmpty(flag)) {
            intent.putExtra("flag", flag);
        }
        intent.putExtra("outside", outside);
        intent.putExtra("isLogin", isLogin);
        // type must not be null here. Only "qq" starts VerifyServiceActivity, and any other type
        // starts nothing.
        if (type.equals("qq")) {
            intent.setClass(context, VerifyServiceActivity.class);
            context.startActivityForResult(intent, VERIFY_REQUEST_CODE);
        }
    }

    /**
     * Relaunches verification on an error or empty ticket, up to RETRY_LIMIT times, reusing the
     * same listener.
     * callback.onTicket only ever receives non-empty ticket and randstr.
     */
    public void verifyQqTicket(final Activity context, TicketCallback callback) {
        // The counter lives in this anonymous listener, and passing this on each relaunch keeps
        // one counter across all attempts.
        VerifyListener listener = new VerifyListener() {
            private int retries = 0;

            @Override
            public void onVerifySuccess(String serverType, String ticket, String randstr) {
                if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(randstr)) {
                    // An empty ticket or randstr counts as a failure. Once the limit is reached
                    // nothing further is called, so callback never fires.
                    if (retries++ < RETRY_LIMIT) {
                        CaptchaVerifier.getInstance().startVerify(context, "qq", "", "", this);
                    }
                } else {
                    callback.onTicket(ticket, randstr);
                }
            }

            @Override
            public void onVerifyError(String serverType, int errorCode) {
                if (retries++ < RETRY_LIMIT) {
                    CaptchaVerifier.getInstance().startVerify(context, "qq", "", "", this);
                }
            }
        };
        // First attempt. Each relaunch re-stores this same listener into the shared field.
        CaptchaVerifier.getInstance().startVerify(context, "qq", "", "", listener);
    }

    public interface VerifyResultCallback {
        void onVerifyResult(String type, String ticket, String appCode);

        void onVerifyCode(int code);
    }

    public interface TicketCallback {
        void onTicket(String ticket, String appCode);
    }

}

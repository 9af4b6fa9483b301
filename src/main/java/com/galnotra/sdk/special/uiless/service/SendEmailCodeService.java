/*
 * Each start command runs one e-mail action and stops the service with its own startId once that
 * action's result has been passed on. START_NOT_STICKY means a start that was killed is not
 * redelivered.
 */
package com.galnotra.sdk.special.uiless.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galnotra.sdk.AbroadAccountActions;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.core.async.ResultCallback;

import kotlin.Unit;

/**
 * The game's e-mail calls without a screen: ACTION_TYPE 6 mails a code to "email", 2 binds "email"
 * with "code" to the logged-in user. The result reaches the game's SDKObservers as
 * TYPE_SEND_EMAIL_CODE / TYPE_BIND_EMAIL (success, error code).
 */
public class SendEmailCodeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to run, so this start stops at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String email = intent.getStringExtra("email");
        // A missing ACTION_TYPE reads as 0, which matches no action and stops the start.
        int actionType = intent.getIntExtra("ACTION_TYPE", 0);
        if (actionType == 6) {
            AccountServiceFactory.getInstance().sendEmailCode(email,
                    answer(Constants.BroadcastConstants.TYPE_SEND_EMAIL_CODE, startId));
        } else if (actionType == 2) {
            EmailLoginParams params = new EmailLoginParams();
            params.setAccount(email);
            params.setCode(intent.getStringExtra("code"));
            AbroadAccountActions.INSTANCE.bindEmail(null, params,
                    answer(Constants.BroadcastConstants.TYPE_BIND_EMAIL, startId));
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the callback shared by both actions; the error code is 0 on success.
     */
    private ResultCallback<Unit, Unit> answer(int type, int startId) {
        return result -> {
            boolean success = result instanceof CallResult.Success;
            // Any result other than Success is treated as a CallResult.Error.
            int errCode = success ? 0 : ((CallResult.Error<Unit, Unit>) result).getErrCode();
            LilithSDK.getInstance().notifySDKObservers(new Object[]{type, success, errCode});
            // stopSelf(startId) ends the service only when this is the latest start, so an action
            // still waiting from a newer start keeps it alive.
            stopSelf(startId);
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}

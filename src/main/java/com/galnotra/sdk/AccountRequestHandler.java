/*
 * Builds request parameters for two account calls and sends them as HTTPS requests with codes 303
 * and 304. Each request starts from the runtime's identifier info and adds "app_uid" only when the
 * session at manager slot 0 has a user. The request itself runs on the runtime's short-task
 * executor, not on the caller's thread. onReceive forwards the responses for those two codes to
 * observers: the JSON body on success, the error code on failure.
 */
package com.galnotra.sdk;

import android.os.Bundle;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountRequestHandler extends ProtoHandler {
    /**
     * Both static relays just call sendHttpsRequest with the code, params and bundle unchanged;
     * the anonymous Runnables below use them to reach the enclosing handler.
     */
    public static void relayRequest(AccountRequestHandler handler, int requestCode, Map params, Bundle bundle)  {
        handler.sendHttpsRequest(requestCode, params, bundle);
    }

    public static void relayRequestAlt(AccountRequestHandler handler, int requestCode, Map params, Bundle bundle)  {
        handler.sendHttpsRequest(requestCode, params, bundle);
    }

    public void requestAccountInfo()  {
        Map params = new HashMap<>();
        // The map starts with the runtime's identifier entries; the keys added afterwards
        // overwrite any entry of the same name.
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        UserSession userManager = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = userManager.getUser();
        // With no logged-in user the request is still sent, just without "app_uid".
        if(user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
        }

        // The map is built on the calling thread and handed to the executor; it is not touched
        // again after this point.
        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run()  {
                  AccountRequestHandler.relayRequest(AccountRequestHandler.this, 303, params, null);
            }
        });
    }

    /**
     * Adds the three verifier credentials under "verifier", "token" and "token_secret"; a null
     * argument is stored as a null value, since HashMap accepts it.
     */
    public void requestVerifierLogin(String verifier, String token, String tokenSecret)  {
        Map params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("verifier", verifier);
        params.put("token", token);
        params.put("token_secret", tokenSecret);
        UserSession userManager = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = userManager.getUser();
        if(user != null) {
            params.put("app_uid", String.valueOf(user.getAppUid()));
        }

        SDKRuntime.getInstance().getThreadManager().getShortTaskExecutor().execute(new Runnable() {
            @Override
            public void run()  {
                AccountRequestHandler.relayRequestAlt(AccountRequestHandler.this, 304, params, null);
            }
        });
    }

    @Override
    public void onReceive(int what, Map<String, String> reqData, Bundle respHeader, boolean isSuc, int errCode, JSONObject jsonData)  {
        // Any other request code is ignored, so observers never hear about it.
        if(what == 303 || what == 304) {
            if(isSuc) {
                this.notifyObservers(what, true, reqData, jsonData);
            }
            else {
                this.notifyObservers(what, false, reqData, errCode);
            }
        }
    }
}

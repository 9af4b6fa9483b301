/*
 * Builds form parameters for account password and association requests and sends them through the
 * inherited HTTPS sender, each tagged with a numeric request type. Every request starts from the
 * runtime's identifier parameters. Passwords are only sent as an MD5 hash of the password with a
 * fixed suffix appended. Results come back through onReceive, which forwards to observers the
 * request type, a success flag, an error code (0 on success) and the sent parameters.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountRequestSender extends ProtoHandler {

    public void requestPasswordCheck(String account, int type, String code,
                                     String password) {

        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("account", account);
        params.put("type", String.valueOf(type));
        params.put("token", code);
        // The same fixed suffix is appended to every password in this class before hashing.
        params.put("pass", Md5Utils.md5(password + "PassHandler"));

        sendHttpsRequest(308, params);
    }

    public void requestPasswordChange(String account, String oldPassword,
                                      String newPassword) {
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());
        // Only this request encrypts the account value, using the application context; the other
        // requests send the account as given.
        params.put("account", ExtendParamsEncoder.encryptParams(SDKRuntime.getInstance().getApplicationContext(), account));
        params.put("old_pass", Md5Utils.md5(oldPassword + "PassHandler"));
        params.put("pass", Md5Utils.md5(newPassword + "PassHandler"));

        sendHttpsRequest(331, params);
    }

    public void requestAssociation(String ldap_account, String ldap_password,
                                   String code, int assocType) {
        // Missing input never reaches the network. The failure goes through onReceive as request
        // type 3 with error 10021002 and no parameters, so observers see it on the same path as a
        // server error.
        if (TextUtils.isEmpty(ldap_account) || TextUtils.isEmpty(ldap_password) || TextUtils.isEmpty(code)) {
            onReceive(3, null, null, false, 10021002, null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("player_id", ldap_account);
        params.put("pass", Md5Utils.md5(ldap_password + "PassHandler"));
        params.put("code", code);
        params.put("assoc_type", assocType + "");

        sendHttpsRequest(3, params);
    }

    public void requestPasswordReset(final String account, String code, String password) {
        Map<String, String> params = new HashMap<>();
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        params.put("account", account);
        params.put("code", code);
        params.put("pass", Md5Utils.md5(password + "PassHandler"));

        sendHttpsRequest(330, params);
    }

    @Override
    public void onReceive(int reqType, final Map<String, String> params, Bundle bundle,
                          boolean bSuccess, int errorCode, JSONObject proto) {
        // Types 330 and 331 also hand the response JSON to observers on success, while 3 and 308
        // pass only the parameters; any other type is ignored.
        switch (reqType) {
            case 3:
            case 308:
                if (bSuccess) {
                    notifyObservers(reqType, Boolean.valueOf(true), Integer.valueOf(0), params);
                } else {
                    notifyObservers(reqType, Boolean.valueOf(false), Integer.valueOf(errorCode), params);
                }
                break;
            case 330:
            case 331:
                if (bSuccess) {
                    notifyObservers(reqType, Boolean.valueOf(true), Integer.valueOf(0), params, proto);
                } else {
                    notifyObservers(reqType, Boolean.valueOf(false), Integer.valueOf(errorCode), params);
                }
                break;
        }
    }

}

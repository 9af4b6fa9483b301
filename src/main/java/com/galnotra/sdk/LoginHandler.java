/*
 * Sends login requests (type 1) and account token requests (type 5) through the inherited
 * sendHttpsRequest, and handles their responses in onReceive. A successful login response is
 * parsed into a User, and the user id and last login type are written to SharedPreferences.
 * Completion then goes through handleLoginSuccess, either at once or later through the
 * AfterLoginCallback of the BaseLoginStrategy that login stored in strategyRef. handleLoginSuccess
 * stores the user in UserSession, saves a multi-account LoginRecord, runs the after-login and
 * purchase invokers, reports the result and notifies observers. login must run before its type 1
 * response arrives so that the strategy reference is in place.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.strategy.login.BaseLoginStrategy;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.CommonReportUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends ProtoHandler {
    public static final String TAG = "LoginHandler";

    /**
     * Set by each login call, read when the type 1 response succeeds and cleared in
     * handleLoginSuccess; as a soft reference the strategy can be collected, and onReceive then
     * falls back to finishing the login directly.
     */
    public SoftReference<BaseLoginStrategy> strategyRef;

    /**
     * socModel and gpuModel are cached across logins: AppUtils is queried only while the cached
     * value is empty, so an empty result is retried on the next login.
     */
    public String socModel = "";
    public String gpuModel = "";
    /**
     * Adds the runtime identifier info to the caller's map and sends it as request type 5 with an
     * empty bundle; the reply is handled by case 5 of onReceive, which stores the returned
     * app_token.
     */
    public void sendAccountRequest(Map<String, String> params) {
        SDKRuntime.getInstance().wrapIdentifierInfoToParams(params);
        Bundle bundle = new Bundle();
        sendHttpsRequest(5, params, bundle);
    }

    /**
     * Builds the type 1 request map in a fixed order: the session's activation code first, then
     * the caller's params (which can overwrite activation_code), then is_audit, soc_model and
     * gpu_model, which always overwrite caller values of those keys.
     */
    public void login(Map<String, String> params, Bundle bundle, BaseLoginStrategy strategy) {
        // Replaced on every call, so only the strategy of the latest login can take over
        // completion of the response.
        strategyRef = new SoftReference<>(strategy);

        Map<String, String> loginInfo = new HashMap<>();
        UserSession manager = (UserSession) SDKRuntime.getInstance().getManager(0);
        if (manager.hasExtra("activate_code")) {
            String activationCode = manager.getExtra("activate_code");
            if (!TextUtils.isEmpty(activationCode)) {
                loginInfo.put("activation_code", activationCode);
            }
        }
        if (params != null) {
            loginInfo.putAll(params);
        }
        loginInfo.put("is_audit", String.valueOf(SDKRuntime.getInstance().getAudit()));

        // The player_id is also placed in the extra bundle handed to sendHttpsRequest; a bundle is
        // created when the caller passed null.
        if (params != null && params.containsKey("player_id")){
            if (bundle == null){
                bundle = new Bundle();
            }
            bundle.putString("player_id",params.get("player_id"));
        }
        if(TextUtils.isEmpty(socModel)){
            socModel = AppUtils.getSocInfo();
        }
        if(TextUtils.isEmpty(gpuModel)){
            gpuModel = AppUtils.getGPUInfo();
        }

        loginInfo.put("soc_model",socModel);
        loginInfo.put("gpu_model",gpuModel);

        // The request goes out before the trace logging below, so a failure while logging (for
        // example a missing or non-numeric "type", which makes parseInt throw) is caught and never
        // stops the request.
        sendHttpsRequest(1, loginInfo, bundle);
        try {
            if (params == null){
                LLog.re(TAG,"loginInfo is null");
                return;
            }
            String player_id = params.get("player_id");
            int nowLoginType = Integer.parseInt(params.get("type"));
            String session_id = params.get("session_id");

            HashMap<String,String> custom_params = new HashMap<>();
            custom_params.put("session_id",session_id);
            custom_params.put("last_login_type", CommonReportUtils.getLastLoginType());
            custom_params.put("login_type",String.valueOf(nowLoginType));
            JSONObject login_data = new JSONObject();
            login_data.put("player_id",player_id);
            custom_params.put("login_params",login_data.toString());
            LLog.reportAccountTraceLog("login_request","info","Account",custom_params);

            // A switch-action log is sent only when the current type equals the stored last login
            // type, and never for auto login; for example, stored "3" and current 3 logs a switch
            // unless 3 is the auto-login value.
            if (CommonReportUtils.getLastLoginType().equals(String.valueOf(nowLoginType))){
                if (nowLoginType == LoginType.TYPE_AUTO_LOGIN.getLoginType()){
                    return;
                }
                CommonReportUtils.sendSwitchActionLog(session_id,nowLoginType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Gives the account label for a login record: the bound email for email and TYPE_LILITH_LOGIN
     * logins, an empty string for every other type; saveLoginRecord uses it for bound non-auto
     * logins.
     */
    private String getRecordAccount(User user) {
        LoginType type = user.getLoginType();
        return type == LoginType.TYPE_EMAIL_LOGIN || type == LoginType.TYPE_LILITH_LOGIN ? user.userInfo.getBindEmail() : "";
    }

    /**
     * Ignores ext and strategy and sends params as request type 5, so the result arrives through
     * the same token-refresh branch of onReceive.
     */
    public void bindAccount(Map<String, String> params, Bundle ext, BaseLoginStrategy strategy) {
        sendAccountRequest(params);
    }

    @Override
    public void onReceive(int type, Map<String, String> params, Bundle extra, boolean isSuccessful, int errorCode, JSONObject optJsonData) {
        switch (type) {
            case 1: {
                // Transport or server failure: observers get the errorCode first, then the login
                // result log is sent. params is read without a null check on this path.
                if (!isSuccessful) {
                    notifyResult(type, errorCode, params, extra, optJsonData);
                    int loginType = -1;
                    if (params.containsKey("type")){
                        loginType = Integer.parseInt(params.get("type"));
                    }
                    // The session id defaults to 1 when the key is absent or not a number, so the
                    // result log is still sent.
                    int sessionId = 1;
                    if (params.containsKey("session_id")) {
                        try {
                            sessionId =  Integer.parseInt(params.get("session_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    CommonReportUtils.sendLoginResultLog(sessionId,loginType,errorCode);
                    return;
                }

                // A success with no body or no request params is reported as error 10020000 and
                // nothing is stored.
                if (optJsonData == null || params == null) {
                    notifyObservers(type, false, 10020000, params, optJsonData);
                    return;
                }
                int nType = -1;
                if (params.containsKey("type")){
                    nType = Integer.parseInt(params.get("type"));
                }
                int nAuthType = -1;
                if (params.containsKey("auth_type")){
                    nAuthType = Integer.parseInt(params.get("auth_type"));
                }
                // A missing type or auth_type is passed as -1; parseValue may return null, in
                // which case the last login type is not written.
                LoginType currentLoginType = LoginType.parseValue(nType, nAuthType);

                // The last login type is stored as a decimal string and is written before the
                // token check below, so it is saved even when that check rejects the response with
                // 10020011.
                SharedPreferences lastLoginTypePre = SDKRuntime.getInstance().getSharedPreferences(Constants.SPConstants.SP_NAME_LAST_LOGINTYPE, Context.MODE_PRIVATE);
                if (currentLoginType != null) {
                    lastLoginTypePre.edit().putString("last_login_type", "" + currentLoginType.getLoginType()).commit();
                }

                long appUid = optJsonData.optLong("app_uid");
                long svrTime = optJsonData.optLong("svr_time");
                String appToken = optJsonData.optString("app_token");
                boolean isReg = optJsonData.optBoolean("is_reg");

                Map<LoginType, Map<String, String>> loginTypesWidthId = new HashMap<>();
                String bindEmail = null;
                String bindPhone = null;
                String phone = null;
                String email = null;
                String fbName = null;
                String googleName = null;
                boolean needBind = false;
                String lilithId = null;
                String lilithToken = null;
                boolean hasPass = false;
                String region = null;
                String ip = null;
                String openId = null;
                String gmOpenId = null;
                int restPoint = 0;
                String sdkRegion = null;
                JSONArray bindingJsonArr = null;
                // Optional fields are read only when their key exists, so an absent key leaves
                // null rather than the empty string optString would give.
                if (optJsonData.has("email")) {
                    email = optJsonData.optString("email");
                }
                if (optJsonData.has("phone")) {
                    phone = optJsonData.optString("phone");
                }

                if (optJsonData.has("fb_nickname")) {
                    fbName = optJsonData.optString("fb_nickname");
                }
                if (optJsonData.has("gpl_nickname")) {
                    googleName = optJsonData.optString("gpl_nickname");
                }
                if (optJsonData.has("need_bind_account")) {
                    needBind = optJsonData.optBoolean("need_bind_account");
                }

                // Without an identity object the user counts as not identified and
                // abuse-prevented; is_adult true clears abuse prevention, and is_rn true marks the
                // user identified.
                boolean mIsIdentified = false;
                boolean mAbusePrevented = true;
                if (optJsonData.has("identity")){
                    JSONObject identityJsonObject = optJsonData.optJSONObject("identity");
                    if (identityJsonObject != null){
                        if (identityJsonObject.has("is_rn")) {
                            mIsIdentified = identityJsonObject.optBoolean("is_rn", false);
                        }
                        if (identityJsonObject.has("is_adult")) {
                            mAbusePrevented = !identityJsonObject.optBoolean("is_adult", false);
                        }
                    }
                }

                if (optJsonData.has("region")) {
                    region = optJsonData.optString("region");
                }

                if (optJsonData.has("ip")) {
                    ip = optJsonData.optString("ip");
                }

                if (optJsonData.has("open_id")) {
                    openId = optJsonData.optString("open_id");
                }
                if (optJsonData.has("gm_openid")) {
                    gmOpenId = optJsonData.optString("gm_openid");
                }
                if (optJsonData.has("rest_points")) {
                    restPoint = optJsonData.optInt("rest_points");
                }
                if (optJsonData.has("sdk_region")) {
                    sdkRegion = optJsonData.optString("sdk_region");
                }
                // Each bindings entry is a binding type; entries outside 0..18 or non-numeric ones
                // (optInt gives -1) are skipped. Type 1 is expanded through lilith_bindings, each
                // element parsed with parseValue(1, element type); every other type maps to
                // parseValue(value, -1) with an empty id map. Example: bindings [1, 5] and
                // lilith_bindings [{type:0, id:"x", lilith_id:"42"}] give bindEmail "x", lilithId
                // "42" and up to two map entries.
                if (optJsonData.has("bindings")) {
                    bindingJsonArr = optJsonData.optJSONArray("bindings");
                    if (bindingJsonArr != null && bindingJsonArr.length() > 0) {
                        for (int index = 0; index < bindingJsonArr.length(); index++) {
                            int value = bindingJsonArr.optInt(index, -1);
                            if (value > -1 && value <= 18) {
                                if (value == 1) {
                                    if (optJsonData.has("lilith_bindings")) {
                                        JSONArray lilithEmailArr = optJsonData.optJSONArray("lilith_bindings");
                                        if (lilithEmailArr != null && lilithEmailArr.length() > 0) {
                                            for (int lilithIndex = 0; lilithIndex < lilithEmailArr.length(); lilithIndex++) {
                                                JSONObject jsonObject = lilithEmailArr.optJSONObject(lilithIndex);
                                                if (jsonObject != null && jsonObject.has("type")) {
                                                    int emailLoginType = jsonObject.optInt("type", -1);
                                                    LoginType lilithEmailLoginType = LoginType.parseValue(value, emailLoginType);
                                                    // Only elements of type 0 supply bindEmail, lilithId
                                                    // and lilithToken; has_pass is taken from every
                                                    // element, so the last element carrying it wins.
                                                    if ( emailLoginType == 0 ) {
                                                        bindEmail = jsonObject.optString("id");
                                                    }
                                                    if (jsonObject.has("lilith_id") && emailLoginType == 0 ) {
                                                        lilithId = jsonObject.optString("lilith_id");
                                                    }
                                                    if (jsonObject.has("access_token") && emailLoginType ==0) {
                                                        lilithToken = jsonObject.optString("access_token");
                                                    }
                                                    if (jsonObject.has("has_pass")) {
                                                        hasPass = jsonObject.optBoolean("has_pass");
                                                    }
                                                    if (lilithEmailLoginType != null) {
                                                        Map<String, String> idMap = new HashMap<>();
                                                        if ( jsonObject.has("id")) {
                                                            idMap.put("bound_id",jsonObject.optString("id"));
                                                        }
                                                        // A type parsed more than once keeps only the id map
                                                        // of its last occurrence.
                                                        loginTypesWidthId.put(lilithEmailLoginType, idMap);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    LoginType loginType = LoginType.parseValue(value, -1);
                                    if (loginType != null) {
                                        loginTypesWidthId.put(loginType, new HashMap<String, String>());
                                    }
                                }
                            }
                        }
                    }
                }

                // The token and uid are checked only after all parsing; a failure here notifies
                // 10020011 without sending the login result log.
                if (TextUtils.isEmpty(appToken) || appUid <= 0) {
                    notifyObservers(type, false, 10020011, params, optJsonData);
                    return;
                }

                int session_id =1;
                if (params.containsKey("session_id")) {
                    try {
                        String id = params.get("session_id");
                        if (id != null) {
                            session_id =  Integer.parseInt(id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The success log always passes error code 0 and the raw request type, not the
                // parsed LoginType.
                CommonReportUtils.sendLoginResultLog(session_id,nType,0);

                String name = null;
                ThirdPartyInfo thirdPartyInfo = null;
                // The uid is recorded as the last login before any strategy runs, so it is saved
                // even if a deferred completion never happens.
                SharedPreferences lastAccountPre = SDKRuntime.getInstance().getSharedPreferences(Constants.SPConstants.SP_NAME_LAST_ACCOUNT, Context.MODE_PRIVATE);
                if (lastAccountPre != null) {
                    lastAccountPre.edit().putLong("last_login_ID", appUid).commit();
                }

                // From the request extra: the user name, a ThirdPartyInfo only when both open id
                // and access token are present, and a copy of any non-empty user_extra bundle.
                Bundle userExtra = new Bundle();
                if (extra != null) {
                    if (extra.containsKey("user_name")) {
                        name = extra.getString("user_name");
                    }
                    if (extra.containsKey("third_party_open_id") && extra.containsKey("third_party_access_token")) {
                        thirdPartyInfo = new ThirdPartyInfo(appUid, LoginType.parseValue(nType, nAuthType), extra.getString("third_party_open_id"), extra.getString("third_party_access_token"));
                    }
                    if (extra.containsKey("user_extra")) {
                        Bundle bundle = extra.getBundle("user_extra");
                        if (bundle != null && !bundle.isEmpty()) {
                            userExtra.putAll(bundle);
                        }
                    }
                }

                // isSafe stays true unless charge_limit carries an is_safe that is nonzero;
                // limitDevice stays 0 when limit_devices is absent.
                boolean isSafe = true;
                int limitDevice = 0;
                if (optJsonData.has("charge_limit")) {
                    JSONObject chargeLimitJson = optJsonData.optJSONObject("charge_limit");
                    if (chargeLimitJson != null) {
                        if (chargeLimitJson.has("is_safe"))
                            isSafe = chargeLimitJson.optInt("is_safe", 0) == 0;
                        if (chargeLimitJson.has("limit_devices")) {
                            limitDevice = chargeLimitJson.optInt("limit_devices");
                        }
                    }
                }
                // The logging center gets the new uid and token before the User is built, so later
                // log entries carry the new identity.
                AliLogerLocalParmsCenter.getInstance().setAppUid(String.valueOf(appUid));
                AliLogerLocalParmsCenter.getInstance().setAppToken(appToken);

                User user = new User(appUid, appToken, LoginType.parseValue(nType, nAuthType));
                user.setName(name);
                user.setSafe(isSafe);
                user.setLimitDeviceCount(limitDevice);
                user.setLastLoginTime(svrTime);

                String pgsNickName = optJsonData.optString("pgs_nickname");
                user.userInfo.setBindPGSName(pgsNickName);
                user.userInfo.setNewReg(isReg);
                user.userInfo.setIdentified(mIsIdentified);
                user.userInfo.setAbusePrevented(mAbusePrevented);
                user.userInfo.setUserRegion(region);
                user.userInfo.setIp(ip);
                user.userInfo.setRestPoint(restPoint);
                user.userInfo.setBindFaceBookName(fbName);
                user.userInfo.setBindGoogleName(googleName);
                // These setters are skipped for empty values, so the User keeps whatever it was
                // constructed with for those fields.
                if (!TextUtils.isEmpty(openId)) {
                    user.userInfo.setOpen_id(openId);
                }
                if (!TextUtils.isEmpty(gmOpenId)) {
                    user.userInfo.setGmOpenId(gmOpenId);
                }
                if (!TextUtils.isEmpty(lilithId)) {
                    user.userInfo.setLilithId(lilithId);
                }
                if (!TextUtils.isEmpty(lilithToken)) {
                    user.userInfo.setLilithToken(lilithToken);
                }
                if (!TextUtils.isEmpty(sdkRegion)) {
                    user.userInfo.setSdkServerRegion(sdkRegion);
                }
                user.userInfo.setHasPass(hasPass);
                user.userInfo.setNeedBindAccount(needBind);
                if (!TextUtils.isEmpty(bindEmail))
                    user.userInfo.setBindEmail(bindEmail);
                if (!TextUtils.isEmpty(bindPhone))
                    user.userInfo.setBindPhone(bindPhone);
                if (!TextUtils.isEmpty(phone))
                    user.userInfo.setAssociatePhone(phone);
                if (!TextUtils.isEmpty(email))
                    user.userInfo.setAssociateEmail(email);
                // For mobile logins the TYPE_LILITH_LOGIN entry parsed from lilith_bindings is
                // dropped from the bound types.
                if (user.getLoginType() == LoginType.TYPE_MOBILE_LOGIN) {
                    loginTypesWidthId.remove(LoginType.TYPE_LILITH_LOGIN);
                }

                // Every bound type is removed before the parsed map is added, so the bound list
                // holds exactly the types from this response.
                for (LoginType loginType : LoginType.values()) {
                    user.userInfo.removeBoundLoginType(loginType);
                }
                user.userInfo.addBoundLoginTypes(loginTypesWidthId);
                user.userInfo.putUserExtra(userExtra);
                // lilithUid stays 0 when lilithId is empty or not numeric; handleLoginSuccess then
                // skips storing the login result.
                long lilithUid = 0;
                try {
                    if (!TextUtils.isEmpty(lilithId)) {
                        lilithUid = Long.parseLong(lilithId);
                    }
                } catch (Exception e) {
                    LLog.e(TAG, e.toString());
                }
                // Final copies captured by the callback, which may run after this method has
                // returned.
                final ThirdPartyInfo bundleThirdParty = thirdPartyInfo;
                final long uid = lilithUid;
                final String token = lilithToken;
                final String uidRegion = region;
                BaseLoginStrategy strategy = null == strategyRef ? null : strategyRef.get();
                // The strategy may defer finishing the login and supply its own third party info
                BaseLoginStrategy.AfterLoginCallback callback = new BaseLoginStrategy.AfterLoginCallback() {
                    @Override
                    public void onComplete(boolean needComeBack, User user, Bundle ext) {
                        // A ThirdPartyInfo supplied by the strategy in ext takes precedence over
                        // the one built from the request extra.
                        ThirdPartyInfo realThirdPartyInfo = (ext != null && ext.containsKey("ThirdPartyInfo")) ? (ThirdPartyInfo) ext.getSerializable("ThirdPartyInfo") : bundleThirdParty;
                        finishLogin(LoginHandler.this, user, uid, token, realThirdPartyInfo, type, params, optJsonData);
                        broadcastRegion(LoginHandler.this, uidRegion);
                    }
                };
                // executeAfterLogin returning true means the strategy will call the callback
                // itself later; with no strategy, or a false return, the login finishes now. Both
                // paths broadcast the region after finishing.
                if (strategy == null || !strategy.executeAfterLogin(user, optJsonData, callback)) {
                    handleLoginSuccess(user, uid, lilithToken, thirdPartyInfo, type, params, optJsonData);
                    sendRegionBroadcast(uidRegion);
                }
                break;
            }
            // Token refresh: the current user gets the new app_token, and a new LoginExtraInfo
            // keeps the uid and token of the previous login result. A missing app_token makes
            // getString throw, which skips the update, but observers are still notified of
            // success.
            case 5: {
                if (isSuccessful) {
                    UserSession manager = (UserSession) SDKRuntime.getInstance().getManager(0);
                    User user = manager.getUser();
                    if (user != null) {
                        try {
                            String appToken = optJsonData.getString("app_token");
                            user.setAppToken(appToken);
                            manager.setUser(user);
                            LoginExtraInfo lastLoginInfo = manager.getLoginResult();
                            LoginExtraInfo extraInfo = new LoginExtraInfo(user);
                            if (lastLoginInfo != null) {
                                extraInfo.setLilithUid(lastLoginInfo.getLilithUid());
                                extraInfo.setLilithToken(lastLoginInfo.getLilithToken());
                            }
                            manager.setLoginResult(extraInfo);
                            AccountManager.INSTANCE.updateToken(user.getAppUid(), appToken);
                            AliLogerLocalParmsCenter.getInstance().setAppUid(String.valueOf(user.getAppUid()));
                            AliLogerLocalParmsCenter.getInstance().setAppToken(optJsonData.optString("app_token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        this.notifyObservers(type, true, 0, params, optJsonData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed refresh passes the server errorCode straight to observers and
                    // changes nothing.
                    this.notifyObservers(type, false, errorCode, params, optJsonData);
                }
                break;
            }
        }
    }

    /**
     * Static bridge that the anonymous AfterLoginCallback uses to reach the private
     * handleLoginSuccess of a given handler.
     */
    public static void finishLogin(LoginHandler handler, User user, long uid, String token, ThirdPartyInfo thirdPartyInfo, int type, Map params, JSONObject optJsonData) {
        handler.handleLoginSuccess(user, uid, token, thirdPartyInfo, type, params, optJsonData);
    }

    /**
     * Always reports a failure with the given code; the extra bundle is not forwarded.
     */
    private void notifyResult(int requestType, int result, Map<String, String> params, Bundle extra, JSONObject optJsonData) {
        notifyObservers(requestType, false, result, params, optJsonData);
    }

    /**
     * Order matters: the strategy reference is cleared, the user is stored, and the uid/token
     * result is kept only when uid > 0 and the token is non-empty. The third-party info and the
     * login record are saved, invokers run, reporting follows, and setLogin(true) plus the
     * observer notification come last, so observers see a fully stored session.
     */
    private void handleLoginSuccess(User user, long uid, String uidToken, ThirdPartyInfo thirdPartyInfo, int type, Map params, JSONObject optJsonData) {
        if (null != strategyRef) {
            strategyRef.clear();
        }
        UserSession manager = (UserSession) SDKRuntime.getInstance().getManager(0);
        manager.setUser(user);
        if (uid > 0L && !TextUtils.isEmpty(uidToken)) {
            LoginExtraInfo info = new LoginExtraInfo(user);
            info.setLilithUid(uid);
            info.setLilithToken(uidToken);
            manager.setLoginResult(info);
        }
        if (thirdPartyInfo != null) {
            ((DatabaseHelper) SDKRuntime.getInstance().getDBHelper(0)).saveThirdPartyInfo(thirdPartyInfo, true);
        }
        saveLoginRecord(user);
        // Every after-login invoker gets doAfterLogin, then every purchase invoker gets
        // reConsumePurchased; null entries are skipped.
        Iterator<AbstractJsInvoker> invokers = SDKRuntime.getInstance().getManagerCenter().getAfterLoginInvokers().iterator();
        while (true) {
            if (!invokers.hasNext()) {
                break;
            }
            AbstractJsInvoker invoker = invokers.next();
            if (invoker != null) {
                invoker.invoke("doAfterLogin");
            }
        }

        Iterator<AbstractJsInvoker> reConsumePurchased = SDKRuntime.getInstance().getManagerCenter().getPurchaseInvokers().iterator();
        while (true) {
            if (!reConsumePurchased.hasNext()) {
                break;
            }
            AbstractJsInvoker invoker = reConsumePurchased.next();
            if (invoker != null) {
                invoker.invoke("reConsumePurchased");
            }
        }
        try {
            // A user without a login type is reported with the TYPE_NONE value; a failure in
            // reportEndLogin is caught so the remaining steps still run.
            int type_none = LoginType.TYPE_NONE.getLoginType();
            int login_type = (user.getLoginType() != null) ? user.getLoginType().getLoginType() : type_none;
            LilithSDK.getInstance().reportEndLogin(login_type, String.valueOf(user.getAppUid()), "", user.userInfo.isNewReg());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // New registrations are reported as a register and all other logins as a login, based on
        // is_reg from the response.
        if (user.userInfo.isNewReg()) {
            //注册成功上报
            SDKRuntime.getInstance().getReporterCenter().reportRegister(user);
        } else {
            //登录成功上报
            SDKRuntime.getInstance().getReporterCenter().reportLogin(user);
        }
        // The PGS auth code request runs before the session is marked as logged in and before
        // observers are notified.
        requestPgsAuthCode();
        SDKRuntime.getInstance().setLogin(true);
        notifyObservers(type, true, 0, params, optJsonData);
    }

    /**
     * Returns the message produced by invoker 9 for msg, or an empty string when that invoker is
     * absent or the call throws.
     */
    public static String getMessage(String msg) {
        AbstractJsInvoker invoker = SDKRuntime.getInstance().getManager(9);
        if (invoker != null) {
            try {
                return (String) invoker.invoke("getMessageForMsg", msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Static bridge used by the AfterLoginCallback to send the region broadcast on a given
     * handler.
     */
    public static void broadcastRegion(LoginHandler handler, String region) {
        handler.sendRegionBroadcast(region);

    }

    /**
     * Does nothing for an empty or null region; otherwise broadcasts type 7 with the region on the
     * runtime's required action.
     */
    private void sendRegionBroadcast(String region) {
        if (TextUtils.isEmpty(region)) {
            return;
        }
        Intent intent = new Intent(Constants.BroadcastConstants.getRequiredAction(SDKRuntime.getInstance().getApplicationContext()));
        intent.putExtra("type", 7);
        intent.putExtra("region", region);
        SDKRuntime.getInstance().sendBroadcast(intent);

    }

    /**
     * True when the strategy has been collected or its activity is null or finishing; strategyRef
     * must have been set by login first, since it is dereferenced without a null check.
     */
    private boolean isActivityGone() {
        BaseLoginStrategy strategy = strategyRef.get();
        if (strategy == null) {
            return true;
        }
        Activity activity = strategy.getActivity();
        return activity == null || activity.isFinishing();
    }

    /**
     * Requests a PGS auth code only when a user is stored, PGS is not among its bound types,
     * invoker 10 exists and the PGS login type is enabled. On success it binds PGS through
     * BindHandler, sending empty strings for a missing auth_code or player_id.
     */
    private void requestPgsAuthCode() {
        UserSession userManager = (UserSession) SDKRuntime.getInstance().getManager(0);
        User user = userManager.getUser();
        if (user == null) {
            return;
        }

        boolean existPgs = user.userInfo.getBoundLoginTypes().contains(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN);

        AbstractJsInvoker invoker = SDKRuntime.getInstance().getManager(10);
        if (invoker != null && !existPgs) {
            if (FeatureChecker.getInstance().isLoginTypeEnabled(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)) {
                invoker.invoke("getPGSAuthCode", new PgsAuthCallback() {
                    @Override
                    public void pagsResponse(boolean success, int error, Bundle extra) {
                        LLog.d(TAG, "success==" + success);
                        LLog.d(TAG, "errCode==" + error);
                        if (success) {
                            Map<String, String> userInfo = new HashMap<>();
                            String authCode = extra.getString("auth_code");
                            String playerId = extra.getString("player_id");
                            if (authCode == null) {
                                authCode = "";
                            }
                            if (playerId == null) {
                                playerId = "";
                            }
                            userInfo.put("auth_code", authCode);
                            userInfo.put("player_id", playerId);
                            ((BindHandler) SDKRuntime.getInstance().getHandler(1)).bindPgs(userInfo, null);
                        }
                    }
                });
            }
        }
    }

    /***************多账号相关逻辑****************/


    private void saveLoginRecord(User user) {
        // A user with any binding and auto login updates the existing record's token and
        // timestamp, or creates one under the user name, and leaves the current uid unchanged.
        // Other bound logins are recorded under getRecordAccount's label, and unbound users under
        // their name; both set the current uid. persist runs once afterwards, and any exception is
        // only printed.
        if (user != null) {
            LoginRecord loginRecord;
            try {
                if (user.userInfo.aboradHasBindAnyOne()) {
                    if (user.getLoginType() == LoginType.TYPE_AUTO_LOGIN) {
                         LoginRecord oldLoginRecord = AccountManager.INSTANCE.getLoginRecord(Long.valueOf(user.getAppUid()));
                        if (oldLoginRecord != null){
                            oldLoginRecord.setToken(user.getAppToken());
                            oldLoginRecord.setTimestamp(user.getLastLoginTime());
                            loginRecord = oldLoginRecord;
                        }else {
                            loginRecord = new LoginRecord(user.getAppUid(), user.getName(), user.getLoginType(), user.getAppToken(), user.getLastLoginTime());
                        }

                        AccountManager.INSTANCE.saveRecord(loginRecord);
                    } else {
                        String account = getRecordAccount(user);
                        loginRecord = new LoginRecord(user.getAppUid(), account, user.getLoginType(), user.getAppToken(), user.getLastLoginTime());
                        AccountManager.INSTANCE.saveRecord(loginRecord);
                        AccountManager.INSTANCE.setCurrentUid(user.getAppUid());
                    }
                } else {
                    loginRecord = new LoginRecord(user.getAppUid(), user.getName(), user.getLoginType(), user.getAppToken(), user.getLastLoginTime());
                    AccountManager.INSTANCE.saveRecord(loginRecord);
                    AccountManager.INSTANCE.setCurrentUid(user.getAppUid());
                }
                AccountManager.INSTANCE.persist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

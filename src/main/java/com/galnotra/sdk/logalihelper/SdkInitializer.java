/*
 * Sets up the SDK and fetches its log upload token. configure builds a signed set of global
 * request parameters and initializes the internal upload client through AliLogerLocalParmsCenter.
 * start marks the thread manager as running and runs refreshToken on the IO executor. refreshToken
 * sends either user credentials or the global parameters to SlsTokenHttpClient and, on success,
 * passes the parsed token info back to AliLogerLocalParmsCenter and may trigger the install
 * report.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.galnotra.sdk.logalihelper.base.SLSCallbackInfo;
import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;
import com.galnotra.sdk.logalihelper.logInterface.HttpCallbackListener;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SdkInitializer {

    public static volatile SdkInitializer instance;

    /**
     * Filled by configure and read by refreshToken; a concurrent map, so the read on the IO thread
     * does not race with a clear/putAll pair at the map level.
     */
    public ConcurrentHashMap<String, Object> globalParamsMap = new ConcurrentHashMap<>();

    public Context applicationContext = null;

    public boolean isEndRefresh = true;


    public static SdkInitializer getInstance() {
        if (instance == null) {
            synchronized (SdkInitializer.class) {
                if (instance == null) {
                    instance = new SdkInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Must come after configure if the global parameters are to be sent, because refreshToken
     * reads globalParamsMap. markRunning is called first so that tasks rejected by the pools are
     * not dropped.
     */
    public void start(Context context) {
        applicationContext = context;

        final Context finalContext = context;
        LogThreadManager.getInstance().markRunning();
        LogThreadManager.getInstance().getIoExecutor().execute(new Runnable() {

            @Override
            public void run() {
                SdkInitializer.this.refreshToken(finalContext);
            }
        });
    }


    /**
     * Null context or parameters make this a no-op, so globalParamsMap keeps its previous
     * contents.
     */
    public void configure(final Context context, final ParametersHelper parametersHelper) {
        if (context == null || parametersHelper == null) {
            return;
        }
        LogConfigSettingHelper.getInstance().setDebug(parametersHelper.isProdState());
        // The same nonce is sent as nonce_str and fed into the signature, and the "1" passed to
        // sign matches the os_type value above, so the request and its signature agree.
        final String nonce = LogUtils.createNonce();
        HashMap<String, Object> nowGP = new HashMap<>();
        nowGP.put("app_id", parametersHelper.getAppId());
        nowGP.put("os_type", "1");
        nowGP.put("channel_id", parametersHelper.getChannelId());
        nowGP.put("lang", parametersHelper.getLang());
        nowGP.put("version", parametersHelper.getSdkVersion());
        nowGP.put("nonce_str", nonce);
        nowGP.put("env_id", parametersHelper.getEnvId());

        String sign = SignHelper.getInstance().sign(
                parametersHelper.getAppId()
                , parametersHelper.getChannelId()
                , parametersHelper.getLang()
                , nonce
                , "" + 1
                , parametersHelper.getSdkVersion()
                , LogConfigSettingHelper.getInstance().isDebug()
        ).toUpperCase();

        nowGP.put("sign",sign);

        // Clearing first makes the map hold exactly this call's values, with no keys left from an
        // earlier configure.
        if (globalParamsMap != null) {
            globalParamsMap.clear();
            globalParamsMap.putAll(nowGP);
        }

        try {
            // The client is initialized with the game id, not the app id used in the signed
            // parameters.
            String appId = parametersHelper.getGameId();
            AliLogerLocalParmsCenter.getInstance().initInteriorDycClient(context, appId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void refreshToken(final Context context) {
        Log.d("test", "=== refresh ===");
        /**
         * 用户信息预设参数
         */
        String x_llh_app_uid = AliLogerLocalParmsCenter.getInstance().getAppUid();
        String x_llh_app_token = AliLogerLocalParmsCenter.getInstance().getAppToken();
        String appId = ParametersHelper.getInstance().getAppId();
        HashMap<String, Object> map = new HashMap<>();
        SlsTokenHttpClient.getInstance().setRetry(true);
        // Both uid and token must be non-empty to use user credentials; otherwise the whole signed
        // global set from configure is sent.
        if (!TextUtils.isEmpty(x_llh_app_uid) && !TextUtils.isEmpty(x_llh_app_token)) {
            map.put("app_id", appId);
            map.put("app_uid", x_llh_app_uid);
            map.put("app_token", x_llh_app_token);
        } else {
            //全局参数
            if (globalParamsMap != null) {
                map.putAll(globalParamsMap);
            }
        }
        // env_id is added after the merge, so the value from ParametersHelper replaces any env_id
        // taken from the global map.
        map.put("env_id",ParametersHelper.getInstance().getEnvId());
        SlsTokenHttpClient.getInstance().requestToken(context, map, new HttpCallbackListener() {
            @Override
            public void initFail() {
                //刷新出错  状态置空
                AliLogerLocalParmsCenter.getInstance().setRefreshTokenRequesting(false);
                // Both callbacks set the unauthorized-state flag to true; the fail path also
                // clears the requesting flag here.
                AliLogerLocalParmsCenter.getInstance().setRefreshCountUnauthorizedState(true);
                System.out.println("=== slsCallbackInfo initFail ===");
            }

            @Override
            public void initSuccess(JSONObject jsonObject) {
                try {
                    System.out.println("=== slsCallbackInfo initSuccess ===");
                    AliLogerLocalParmsCenter.getInstance().setRefreshCountUnauthorizedState(true);
                    // The response JSON is converted back to text and parsed with Gson into
                    // SLSCallbackInfo before being handed on.
                    SLSCallbackInfo slsCallbackInfo = new Gson().fromJson(String.valueOf(jsonObject), SLSCallbackInfo.class);
                    AliLogerLocalParmsCenter.getInstance().refreshConfigToken(slsCallbackInfo);
                    // The install event is skipped when the cloud-game switch reads true; the
                    // switch defaults to false.
                    if (!LogUtils.readBooleanConfig(context, "lilith_sdk_switcher_cloudgame", false)) {
                        //云游戏不报lilith_install
                        System.out.println("=== normal report lilith_install ===");
                        //获取Sls-Token成功后 调用安装
                        AliLogTrackInteriorManager.getInstance().reportInstall(context);
                    } else {
                        System.out.println("=== cloud game not report lilith install ===");
                    }
                    AliLogerLocalParmsCenter.getInstance().setRefreshTokenSucceed(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //刷新成功  状态置空
                AliLogerLocalParmsCenter.getInstance().setRefreshTokenRequesting(false);
            }

        });
    }


}

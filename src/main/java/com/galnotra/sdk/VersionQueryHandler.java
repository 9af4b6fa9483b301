/*
 * Checks the app version by sending cmd 313. queryVersion builds the parameters from the runtime
 * config, app and device info, and passes the CMD_FILE_MAP entry for 313 as the request URL.
 * sendRequest posts the HTTPS call onto the proto thread. The reply returns through a
 * ProtoResponseCallback to onReceive, which notifies observers only for cmd 313.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionQueryHandler extends ProtoHandler {

    /**
     * An empty URL fails at once on the caller's thread with 10021002 and null params, without
     * posting anything.
     */
    private void sendRequest(final int cmd, final String url, final Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            onReceive(cmd, null, null, false, 10021002, null);
            return;
        }
        // 在 proto 线程中发起请求
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The inner ProtoResponseCallback routes the reply back to this handler's
                // onReceive with the same cmd and params.
                HttpRequest request = new HttpRequest((VersionQueryHandler.this).new ProtoResponseCallback(cmd, params), Constants.HttpsConstants.getPort(), Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params, false);
                SDKRuntime.getInstance().getHttpsEngine().executeRequest(url, params, null, request, 0, 2 * 1000, 2 * 1000, false);
            }
        });
    }

    public void queryVersion() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", SDKRuntime.getInstance().getConfigParmsInfo().getAppId());
        params.put("game_id", SDKRuntime.getInstance().getConfigParmsInfo().getGameId());
        params.put("env_id", SDKRuntime.getInstance().getParkWayEnvId());
        params.put("os_type", "android");
        // The game locale is converted with LocaleUtils.toLangCode and then to a string.
        params.put("lang", String.valueOf(LocaleUtils.toLangCode(SDKRuntime.getInstance().getGameLocale())));
        params.put("version", "" + AppUtils.getVersionCode(SDKRuntime.getInstance().getApplicationContext()));

        String gameChannelId = AppUtils.getChannelID(SDKRuntime.getInstance().getApplicationContext());
        // channel_id is sent only when the app reports a non-empty channel.
        if (!TextUtils.isEmpty(gameChannelId)) {
            params.put("channel_id", gameChannelId);
        }
        params.put("pack_name", SDKRuntime.getInstance().getConfigParmsInfo().getPackName());

        // cloud_platform is added only when the runtime reports a cloud game.
        if (SDKRuntime.getInstance().isCloudGame()) {
            params.put("cloud_platform", "nenly");
        }

        params.put("app_version", AppUtils.getVersionName(SDKRuntime.getInstance().getApplicationContext()));
        params.put("sdk_version", AppUtils.getSDKVersionName(SDKRuntime.getInstance().getApplicationContext()));
        params.put("os_version", DeviceUtils.getOSVersion());
        params.put("install_id", AppUtils.getInstallId());
        params.put("real_package_name", LilithSDK.getInstance().getApplication().getPackageName());

        // The same map entry serves as the URL here and as the file key inside sendRequest.
        String cmd_file_map = Constants.HttpsConstants.CMD_FILE_MAP.get(313);
        sendRequest(313, cmd_file_map, params);
    }

    @Override
    public void onReceive(int cmd, Map<String, String> params, Bundle bundle, boolean success, int errCode, JSONObject data) {
        LLog.d("VersionHandler", "onReceive: cmd 313, " + cmd);
        // Replies for any other cmd are dropped silently.
        switch (cmd) {
            case 313:
                this.notifyObservers(cmd, success, params, errCode, data);
                return;
        }
    }
}

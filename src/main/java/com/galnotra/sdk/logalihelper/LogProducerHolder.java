/*
 * A process-wide singleton that creates empty log-service Log objects and gathers the fields each
 * SDK log carries. getCommonParams builds a fresh map from ParametersHelper's current values on
 * every call, so a change there shows up in the next log. getCpuModel reads /proc/cpuinfo and
 * caches the result under the instance lock.
 */
package com.galnotra.sdk.logalihelper;

import android.os.Build;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the logs and the fields every SDK log carries.
 */
public class LogProducerHolder {

    private static final LogProducerHolder instance = new LogProducerHolder();

    private String cpuModel;

    public static LogProducerHolder getInstance() {
        return instance;
    }

    public Log newLog() {
        return new Log();
    }

    /**
     * The CPU's name from /proc/cpuinfo ("Hardware", else "model name"), else the build's hardware.
     */
    public synchronized String getCpuModel() {
        if (cpuModel == null) {
            String model = null;
            // Read failures are swallowed and leave model null, so the Build.HARDWARE fallback
            // applies.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int colon = line.indexOf(':');
                    String key = colon < 0 ? "" : line.substring(0, colon).trim();
                    // A "Hardware" line always wins and overwrites an earlier choice, while only
                    // the first "model name" is kept. For example, two "model name" lines followed
                    // by "Hardware: X" give X. A line with no colon gets an empty key and matches
                    // neither.
                    if (key.equals("Hardware") || (model == null && key.equals("model name"))) {
                        model = line.substring(colon + 1).trim();
                    }
                }
            } catch (Exception ignored) {
            }
            // An empty value after the colon also falls back. Once cpuModel is set, the file isn't
            // read again.
            cpuModel = TextUtils.isEmpty(model) ? Build.HARDWARE : model;
        }
        return cpuModel;
    }

    public Map<String, String> getCommonParams() {
        ParametersHelper p = ParametersHelper.getInstance();
        Map<String, String> params = new HashMap<>();
        put(params, "app_id", p.getAppId());
        put(params, "game_id", p.getGameId());
        put(params, "channel_id", p.getChannelId());
        put(params, "env_id", p.getEnvId());
        put(params, "sdk_version", p.getSdkVersion());
        put(params, "install_id", p.getInstallId());
        put(params, "package_name", p.getPackageName());
        put(params, "lang", p.getLang());
        put(params, "os_type", "1");
        put(params, "os_version", Build.VERSION.RELEASE);
        put(params, "device_model", Build.MODEL);
        put(params, "android_id", p.getAndroidId());
        put(params, "adid", p.getAdid());
        put(params, "afid", p.getAfid());
        put(params, "open_id", p.getOpenId());
        put(params, "role_id", p.getRoleId());
        put(params, "server_id", p.getServerId());
        // The uid goes in only when it is positive, so 0 or a negative uid is left out.
        if (p.getUserAppUid() > 0) {
            params.put("app_uid", String.valueOf(p.getUserAppUid()));
        }
        // Preset fields go in last, so each replaces any computed field that has the same key.
        Map<String, String> preset = p.getSlsCommonParams();
        if (preset != null) {
            params.putAll(preset);
        }
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        // Null or empty values are left out rather than sent as empty fields.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
}

/*
 * Describes the build's channel as a small JSON text through one shared instance.
 * getChannelInfoDetail reads the current config from SDKConfig on each call and returns
 * {"channel_id": ..., "pack_name": ...}, or an empty string if building the JSON throws.
 */
package com.galnotra.sdk.base.channel;

import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.model.ConfigParmsInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The distribution channel the game was built for, as its configuration names it.
 */
public class ChannelServiceFactory {

    private static final ChannelServiceFactory instance = new ChannelServiceFactory();

    public static ChannelServiceFactory getInstance() {
        return instance;
    }

    public String getChannelInfoDetail() {
        ConfigParmsInfo config = SDKConfig.getConfigParams();
        try {
            return new JSONObject().put("channel_id", config.getChannelId()).put("pack_name", config.getPackName()).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}

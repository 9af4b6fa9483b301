package com.galnotra.sdk.logalihelper.helper.bean;

/**
 * The player the logs are about: the game's open/role/server ids or the SDK's uid, with its token.
 */
public class UserInfo {

    private String openId = "";
    private String roleId = "";
    private String serverId = "";
    private String appToken = "";
    private long appUid;

    public void init(String openId, String roleId, String serverId, String appToken) {
        this.openId = openId;
        this.roleId = roleId;
        this.serverId = serverId;
        this.appToken = appToken;
    }

    public void init(long appUid, String appToken) {
        this.appUid = appUid;
        this.appToken = appToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getAppToken() {
        return appToken;
    }

    /**
     * The open id as the game's GM tools know it: the game's open id, else the SDK uid.
     */
    public String getGmOpenId() {
        return openId != null && !openId.isEmpty() ? openId : appUid > 0 ? String.valueOf(appUid) : "";
    }

    public long getAppUid() {
        return appUid;
    }
}

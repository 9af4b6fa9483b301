/*
 * Holds the data for one login option: a login type code, a shared-preferences key, a display
 * title and a provider name, all public and also reachable through getters and setters.
 */
package com.galnotra.sdk;

public class AccountItem {

    public String title;           // item标题
    public String spKey;           // 该账号的数据在sp中存储的key
    public int loginType;          // 账号登录方式
    public String provider;

    /**
     * Arguments run loginType, spKey, title, provider; the three strings share one type, so a
     * swapped order still compiles.
     */
    public AccountItem(int loginType, String spKey, String title, String provider) {
        this.loginType = loginType;
        this.spKey = spKey;
        this.title = title;
        this.provider = provider;
    }

    public String getSpKey() {
        return spKey;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setSpKey(String spKey) {
        this.spKey = spKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

}

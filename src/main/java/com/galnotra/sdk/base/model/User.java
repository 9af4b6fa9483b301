/*
 * Represents a signed-in account: its numeric id, its token, the login type used for this session
 * and a few account flags, with a UserInfo that records every login type bound to the account.
 * Both constructors register the session's login type in that UserInfo. isGuest reads the session
 * type together with the bound set to decide whether the account is only a guest.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class User implements Serializable {
    public static final long serialVersionUID = -8491933687190694850L;
    public long appUid;
    public String appToken;
    public LoginType loginType;
    public String name;
    public boolean isSafe = true;  //默认设置为true
    public int limitDeviceCount;
    /**
     * Final and created inline, so every User owns exactly one UserInfo for its lifetime; only its
     * contents change.
     */
    public final UserInfo userInfo = new UserInfo();
    public int accountCancelStatus;
    /**
     * 上次登录时间戳
     */
    public long lastLoginTime;
    /**
     * dA 有效期
     */
    public String dAValidityTime;

    public User(long appUid, String appToken, LoginType loginType) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
        // addBoundLoginType ignores null and TYPE_NONE, so a user built with TYPE_NONE starts with
        // no bound types.
        this.userInfo.addBoundLoginType(loginType);
    }

    public User(long appUid, String appToken, LoginType loginType, Map<String, String> userState) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
        // The state map is copied into UserInfo only when that login type has no entry yet.
        this.userInfo.addBoundLoginType(loginType, userState);
    }

    public int getAccountCancelStatus() {
        return this.accountCancelStatus;
    }

    public String getAppToken() {
        return this.appToken;
    }

    public long getAppUid() {
        return this.appUid;
    }

    public long getLastLoginTime() {
        return this.lastLoginTime;
    }

    public int getLimitDeviceCount() {
        return this.limitDeviceCount;
    }

    public LoginType getLoginType() {
        return this.loginType;
    }

    public String getName() {
        return this.name;
    }

    public String getdAValidityTime() {
        return this.dAValidityTime;
    }

    /**
     * Returns true only when the session type and every bound type are among TYPE_NONE,
     * TYPE_AUTO_LOGIN and TYPE_QUICK_LOGIN; a null session type returns false. For example,
     * TYPE_QUICK_LOGIN with TYPE_MOBILE_LOGIN bound returns false, because the bound mobile type
     * fails the second check.
     */
    public boolean isGuest() {
        if (this.loginType != LoginType.TYPE_NONE && this.loginType != LoginType.TYPE_AUTO_LOGIN && this.loginType != LoginType.TYPE_QUICK_LOGIN) {
            return false;
        }
        Set<LoginType> loginTypes = this.userInfo.getBoundLoginTypes();
        if (loginTypes != null) {
            for (LoginType type : loginTypes) {
                if (type != LoginType.TYPE_NONE && type != LoginType.TYPE_AUTO_LOGIN && type != LoginType.TYPE_QUICK_LOGIN) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSafe() {
        return isSafe;
    }

    public void setAccountCancelStatus(int accountCancelStatus) {
        this.accountCancelStatus = accountCancelStatus;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setAppUid(long appUid) {
        this.appUid = appUid;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setLimitDeviceCount(int limitDeviceCount) {
        this.limitDeviceCount = limitDeviceCount;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSafe(boolean safe) {
        this.isSafe = safe;
    }

    public void setdAValidityTime(String dAValidityTime) {
        this.dAValidityTime = dAValidityTime;
    }

    @Override
    public String toString() {
        // Leaves out accountCancelStatus, lastLoginTime and dAValidityTime.
        return "{appUid=" + this.appUid + ", appToken='" + this.appToken + '\'' + ", loginType=" + this.loginType +
                ", name='" + this.name + '\'' + ", isSafe=" + this.isSafe + ", limitDeviceCount=" + this.limitDeviceCount +
                ", userInfo=" + this.userInfo + '}';
    }
}

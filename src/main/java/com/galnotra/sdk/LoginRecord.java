/*
 * Holds one login as uid, display name, login type, token and timestamp, and can be serialized.
 * Equality and hashCode look only at uid, so two records with the same uid but different tokens or
 * names count as the same entry in sets and maps. isEmpty checks only name, uid and type.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Objects;

public class LoginRecord implements Serializable {
    /**
     * The fixed serialVersionUID keeps earlier serialized records readable as long as the field
     * changes stay compatible.
     */
    public static final long serialVersionUID = -8491931187190633850L;
    public long uid;
    public String name;
    public LoginType loginType;
    public String token;
    public long timestamp;

    public String getName() {
        return name;
    }
    public LoginRecord() {
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUid() {
        return uid;

    }
    public LoginRecord(long uid, String name, LoginType loginType, String token, long timestamp) {
        this.uid = uid;
        this.name = name;
        this.loginType = loginType;
        this.token = token;
        this.timestamp = timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getToken()  {
        return this.token;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        // Subclasses never compare equal, because the check uses the exact class. Example: records
        // (uid 7, token "a") and (uid 7, token "b") are equal.
        if(obj != null && LoginRecord.class == obj.getClass()) {
            LoginRecord other = (LoginRecord)obj;
            return this.uid != other.uid ? false : true;
        }

        return false;
    }

    public boolean isEmpty() {
        // TextUtils.isEmpty is true for both null and "". Token and timestamp are ignored, so a
        // record with only a token set still counts as empty.
        if(TextUtils.isEmpty(this.name) && this.uid == 0 && this.loginType == null) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the uid alone, to stay consistent with equals.
        return Objects.hash(new Object[]{Long.valueOf(this.uid)});
    }

}

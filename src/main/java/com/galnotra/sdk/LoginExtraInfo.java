package com.galnotra.sdk;

import com.galnotra.sdk.base.model.User;

import java.io.Serializable;

/**
 * The last login's result kept across runs: the user and the Lilith account's uid and token.
 */
public class LoginExtraInfo implements Serializable {
    public static final long serialVersionUID = 1L;

    public final User user;
    public long lilithUid;
    public String lilithToken;

    public LoginExtraInfo(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public long getLilithUid() {
        return lilithUid;
    }

    public void setLilithUid(long lilithUid) {
        this.lilithUid = lilithUid;
    }

    public String getLilithToken() {
        return lilithToken;
    }

    public void setLilithToken(String lilithToken) {
        this.lilithToken = lilithToken;
    }
}

/*
 * Process-wide holder of the current user and token, created lazily with double-checked locking on
 * a volatile field. getUser returns null until setUserId is first called.
 */
package sh.lilith.lilithchat.session;

import android.text.TextUtils;

import sh.lilith.lilithchat.pojo.UserInfo2;

public class UserSession {
    private String token;
    private UserInfo2 user;
    private static volatile UserSession instance;

    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    public static boolean hasToken() {
        return !TextUtils.isEmpty(getInstance().token);
    }

    public void setUserId(long userId) {
        // Replaces the user object, so any other fields it held start fresh.
        this.user = new UserInfo2();
        this.user.userId = userId;
    }

    public UserInfo2 getUser() { return user; }

    /**
     * 重置用户 ID 和 token 信息
     */
    public void clear() {
        if (user != null) {
            user.userId = 0;
        }
        // An empty token makes hasToken return false; the user object itself is kept, with id 0.
        token = "";
    }

    public void setToken(String token) {
        this.token = token;
    }
}

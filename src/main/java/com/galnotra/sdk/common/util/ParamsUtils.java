package com.galnotra.sdk.common.util;

/**
 * Checks on what a user types into the account screens.
 */
public class ParamsUtils {
    public static final String SPECIAL_CHARS = "!@#$%^&*()_+|~=`{}[]:\";'<>?,./-";

    /**
     * 6 to 20 characters, each a letter, a digit or one of SPECIAL_CHARS (the list the password
     * screens show).
     */
    public static boolean isValidPassword(String password) {
        if (password == null || password.length() < 6 || password.length() > 20) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!plain && SPECIAL_CHARS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}

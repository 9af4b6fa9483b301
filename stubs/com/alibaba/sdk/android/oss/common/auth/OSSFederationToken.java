// Stand-in for Alibaba OSS: an STS key (access key id/secret, security token) and when it expires, given as epoch seconds or as an ISO-8601 UTC time.
package com.alibaba.sdk.android.oss.common.auth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class OSSFederationToken {
    private final String tempAk;
    private final String tempSk;
    private final String securityToken;
    private final long expiration;

    public OSSFederationToken(String tempAk, String tempSk, String securityToken, String expiration) {
        this.tempAk = tempAk;
        this.tempSk = tempSk;
        this.securityToken = securityToken;
        this.expiration = parseExpiration(expiration);
    }

    private static long parseExpiration(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return iso.parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getTempAK() {
        return tempAk;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /** Epoch seconds; 0 when unknown. */
    public long getExpiration() {
        return expiration;
    }
}

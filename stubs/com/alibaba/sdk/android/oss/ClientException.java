// Stand-in for Alibaba OSS: a request failed on this side (file unreadable, endpoint unreachable).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

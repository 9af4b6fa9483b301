// Stand-in for Alibaba OSS: the endpoint refused a request (HTTP status and body).
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    public ServiceException(int statusCode, String message) {
        super(statusCode + " " + message);
    }
}

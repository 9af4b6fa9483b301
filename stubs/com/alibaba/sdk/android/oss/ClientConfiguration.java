// Stand-in for Alibaba OSS: the network settings an OSSClient uses (retries, concurrent requests, timeouts in ms).
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    int maxErrorRetry = 2;
    int maxConcurrentRequest = 5;
    int connectionTimeout = 60 * 1000;
    int socketTimeout = 60 * 1000;

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}

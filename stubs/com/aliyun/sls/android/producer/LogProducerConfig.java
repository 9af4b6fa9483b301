// Stand-in for the Aliyun SLS log producer: where a client sends its logs (endpoint URL, project, logstore) and the STS key it sends them with.
package com.aliyun.sls.android.producer;

public class LogProducerConfig {
    final String endpoint;
    final String project;
    final String logstore;
    volatile String accessKeyId;
    volatile String accessKeySecret;
    volatile String securityToken;

    public LogProducerConfig(String endpoint, String project, String logstore,
            String accessKeyId, String accessKeySecret, String securityToken) {
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        resetSecurityToken(accessKeyId, accessKeySecret, securityToken);
    }

    /** Swaps in a refreshed STS key; later sends use it. */
    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}

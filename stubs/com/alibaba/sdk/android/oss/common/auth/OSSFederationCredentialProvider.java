// Stand-in for Alibaba OSS: hands an OSSClient the STS key to send each request with.
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSFederationCredentialProvider {
    public abstract OSSFederationToken getFederationToken();
}

// Stand-in for Alibaba OSS: the answer to a stored object.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
}

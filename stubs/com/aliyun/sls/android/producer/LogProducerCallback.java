// Stand-in for the Aliyun SLS log producer: hears how sending one log ended (resultCode 0 = stored, an HTTP status when the endpoint refused it, -1 when it could not be reached).
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}

// Stand-in for Alibaba OSS: PUTs each object (okhttp) to <endpoint>/<bucket>/<objectKey> with the provider's STS key in headers, retrying network failures as configured, and reports success or failure to the callback.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.DateUtil;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSSClient {
    private final String endpoint;
    private final OSSFederationCredentialProvider credentialProvider;
    private final int maxErrorRetry;
    private final OkHttpClient http;

    public OSSClient(Context context, String endpoint, OSSFederationCredentialProvider credentialProvider,
            ClientConfiguration conf) {
        String base = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        this.endpoint = base.replaceAll("/+$", "");
        this.credentialProvider = credentialProvider;
        this.maxErrorRetry = conf.maxErrorRetry;
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(conf.maxConcurrentRequest);
        dispatcher.setMaxRequestsPerHost(conf.maxConcurrentRequest);
        this.http = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(conf.connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(conf.socketTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * This stub returns nothing, while the Alibaba SDK's asyncPutObject returns an OSSAsyncTask
     * that callers can wait on or cancel.
     */
    public void asyncPutObject(final PutObjectRequest put,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        File file = new File(put.getUploadFilePath());
        if (!file.isFile()) {
            callback.onFailure(put, new ClientException("cannot read " + file, null), null);
            return;
        }
        // This stub puts the bucket in the URL path, while the Alibaba SDK normally addresses the
        // bucket as a subdomain of the endpoint.
        Request.Builder request = new Request.Builder()
                .url(endpoint + "/" + put.getBucketName() + "/" + put.getObjectKey())
                .put(RequestBody.create(MediaType.get("application/octet-stream"), file));
        OSSFederationToken token = credentialProvider.getFederationToken();
        // This stub only copies the temporary key and token into headers. The Alibaba SDK instead
        // signs each request and sends the signature in an Authorization header.
        if (token != null) {
            request.header("x-oss-access-key-id", String.valueOf(token.getTempAK()));
            request.header("x-oss-security-token", String.valueOf(token.getSecurityToken()));
        }
        OSSLog.logDebug("PUT " + put.getBucketName() + "/" + put.getObjectKey());
        send(request.build(), put, callback, 0);
    }

    private void send(final Request request, final PutObjectRequest put,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback, final int attempt) {
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (attempt < maxErrorRetry) {
                    send(request, put, callback, attempt + 1);
                } else {
                    OSSLog.logDebug("PUT failed: " + e);
                    callback.onFailure(put, new ClientException(e.toString(), e), null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Date serverDate = response.headers().getDate("Date");
                if (serverDate != null) {
                    DateUtil.setServerTimeMillis(serverDate.getTime());
                }
                try {
                    if (response.isSuccessful()) {
                        callback.onSuccess(put, new PutObjectResult());
                    } else {
                        String body = response.body() != null ? response.body().string() : "";
                        OSSLog.logDebug("PUT refused: " + response.code() + " " + body);
                        callback.onFailure(put, null, new ServiceException(response.code(), body));
                    }
                } finally {
                    response.close();
                }
            }
        });
    }
}

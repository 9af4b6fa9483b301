package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.ConfigParmsInfo;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.ErrorConstants;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the SDK's requests to the account server. The server comes from the config's host list
 * (Constants.HttpsConstants.getHostList()); a host entry with a scheme ("http://127.0.0.1:8080")
 * is used as it is, a bare host gets "https://" and the request's port. Requests run on the
 * calling thread (ProtoHandler posts them to the proto thread) and each host is tried in turn
 * until one answers.
 */
public class HttpsEngine {

    public static final String TAG = "HttpsEngine";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8"),
            FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * 网络请求的回调
     */
    public interface HttpsResponseCallback {
        void onSuccess(int httpCode, String response, Bundle extend);

        void onFailure(int errorCode, Exception e, Bundle extend);
    }

    public final OkHttpClient client;

    public HttpsEngine() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Posts the params as a JSON object.
     */
    public void requestJson(String hostAddress, Map<String, String> params, Bundle extend, HttpRequest request) {
        execute(hostAddress, request.port, request.path, null, jsonBody(request), extend, request, true);
    }

    /**
     * Posts the params as a JSON object and also in the query of the url.
     */
    public void requestJsonUrl(String hostAddress, Map<String, String> params, Bundle extend, HttpRequest request) {
        execute(hostAddress, request.port, request.path, buildParams(request), jsonBody(request), extend, request, true);
    }

    /**
     * Posts the params as a form.
     */
    public void requestHttps(String hostAddress, Map<String, String> params, Bundle extend, HttpRequest request) {
        execute(hostAddress, request.port, request.path, null, formBody(request), extend, request, true);
    }

    public void request(String hostAddress, int port, String url, Map<String, String> params, HttpRequest request) {
        execute(hostAddress, port, url, null, formBody(request), null, request, true);
    }

    /**
     * Posts the request's params as a form to its path on the config's hosts (hostAddress is the
     * path, as callers pass it).
     */
    public void execute(String hostAddress, Map<String, String> params, HttpRequest request) {
        execute(hostAddress, request.port, request.path, null, formBody(request), null, request, true);
    }

    public void requestNoRetry(String hostAddress, int port, String url, Map<String, String> params, HttpRequest request) {
        execute(hostAddress, port, url, null, formBody(request), null, request, false);
    }

    private Map<String, String> requestParams(HttpRequest request) {
        Map<String, String> params = request.params == null ? new HashMap<>() : new HashMap<>(request.params);
        return request.withCommonParams ? SDKRuntime.getInstance().getHandlerHelper().processParams(params) : params;
    }

    private String buildParams(HttpRequest request) {
        return Constants.HttpsConstants.buildRequestParams(requestParams(request), false);
    }

    private RequestBody jsonBody(HttpRequest request) {
        return RequestBody.create(JSON, new JSONObject(requestParams(request)).toString());
    }

    private RequestBody formBody(HttpRequest request) {
        return RequestBody.create(FORM, buildParams(request));
    }

    /**
     * A hostAddress that is a path (callers pass the cmd's path there) or empty means the
     * config's hosts.
     */
    private List<String> resolveHosts(String hostAddress) {
        if (!TextUtils.isEmpty(hostAddress) && !hostAddress.startsWith("/")) {
            List<String> hosts = new ArrayList<>();
            hosts.add(hostAddress);
            return hosts;
        }
        return Constants.HttpsConstants.getHostList();
    }

    public static String buildUrl(String host, int port, String path, String query) {
        String base = host.contains("://") ? host : "https://" + host + ":" + port;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String url = base + (path == null ? "" : path);
        return TextUtils.isEmpty(query) ? url : url + "?" + query;
    }

    private void execute(String hostAddress, int port, String path, String query, RequestBody body,
                         Bundle extend, HttpRequest request, boolean retry) {
        execute(client, hostAddress, port, path, query, body, extend, request, retry);
    }

    private void execute(OkHttpClient client, String hostAddress, int port, String path, String query, RequestBody body,
                         Bundle extend, HttpRequest request, boolean retry) {
        HttpsResponseCallback callback = request.callback;
        List<String> hosts = resolveHosts(hostAddress);
        if (hosts == null || hosts.isEmpty()) {
            LLog.e(TAG, "no host for " + path);
            if (callback != null) {
                callback.onFailure(ErrorConstants.ERR_NETWORK, new IllegalStateException("no host configured"), extend);
            }
            return;
        }
        Exception lastError = null;
        int lastCode = ErrorConstants.ERR_NETWORK;
        int tries = retry ? hosts.size() : 1;
        String okContent = null;
        int okCode = 0;
        for (int i = 0; i < tries; i++) {
            String url = buildUrl(hosts.get(i), port, path, query);
            try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                String content = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful()) {
                    okContent = content;
                    okCode = response.code();
                    break;
                }
                lastCode = response.code();
                lastError = null;
                LLog.w(TAG, url + " answered " + lastCode);
            } catch (Exception e) {
                LLog.w(TAG, url + " failed", e);
                lastError = e;
            }
        }
        if (okContent != null) {
            if (callback != null) {
                callback.onSuccess(okCode, okContent, extend);
            }
            return;
        }
        if (callback != null) {
            callback.onFailure(lastCode, lastError, extend);
        }
    }

    /**
     * Like requestHttps, with its own timeouts (ms); retries beyond 0 try the next host, json
     * posts the params as a JSON object instead of a form.
     */
    public void executeRequest(String hostAddress, Map<String, String> params, Bundle extend, HttpRequest request,
                               int retries, int connectTimeout, int readTimeout, boolean json) {
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
        execute(timed, hostAddress, request.port, request.path, null, json ? jsonBody(request) : formBody(request),
                extend, request, retries > 0);
    }

    /**
     * The result of a request sent on the calling thread: the HTTP code and body of the answer.
     */
    public static class HttpResult implements HttpsResponseCallback {
        public int code;
        public String body;
        public boolean success;

        @Override
        public void onSuccess(int httpCode, String response, Bundle extend) {
            code = httpCode;
            body = response;
            success = true;
        }

        @Override
        public void onFailure(int errorCode, Exception e, Bundle extend) {
            code = errorCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Posts the params (with the common ones) as a form to a path of the account server and waits
     * for the answer.
     */
    public HttpResult sendRequest(String path, Map<String, String> params) {
        HttpResult result = new HttpResult();
        HttpRequest request = new HttpRequest(result, Constants.HttpsConstants.getPort(), path, params);
        execute(path, request.port, path, null, formBody(request), null, request, true);
        return result;
    }

    /**
     * Sends one request to a host outside the config's host list order: a GET of path (which may
     * carry a query), or a form POST when there is a body.
     */
    public void sendRequest(String host, int port, String path, String body, Bundle extend, HttpsResponseCallback callback) {
        Request.Builder builder = new Request.Builder().url(buildUrl(directBase(host, port), port, path, null));
        if (body != null) {
            builder.post(RequestBody.create(FORM, body));
        }
        String okContent = null;
        int okCode = 0;
        try (Response response = client.newCall(builder.build()).execute()) {
            String content = response.body() == null ? "" : response.body().string();
            if (response.isSuccessful()) {
                okContent = content;
                okCode = response.code();
            } else {
                callback.onFailure(response.code(), null, extend);
            }
        } catch (Exception e) {
            LLog.w(TAG, host + path + " failed", e);
            callback.onFailure(ErrorConstants.ERR_NETWORK, e, extend);
        }
        if (okContent != null) {
            callback.onSuccess(okCode, okContent, extend);
        }
    }

    public void requestDirect(String host, int port, String pathAndQuery, String body, Bundle extend, HttpsResponseCallback callback) {
        sendRequest(host, port, pathAndQuery, body, extend, callback);
    }

    /**
     * Callers strip the scheme from a url of the config (an account host, the captcha or IPv6
     * url) and name a port: such a host is reached the way the config names it, any other over
     * https on the port given.
     */
    private static String directBase(String host, int port) {
        ConfigParmsInfo config = SDKRuntime.getInstance().getConfigParmsInfo();
        List<String> urls = new ArrayList<>(config.getSdkHostList());
        urls.add(config.getCaptchaUrl());
        urls.add(config.getIpv6Url());
        for (String url : urls) {
            if (url != null && url.contains("://") && url.substring(url.indexOf("://") + 3).equals(host)) {
                return url;
            }
        }
        return host;
    }
}

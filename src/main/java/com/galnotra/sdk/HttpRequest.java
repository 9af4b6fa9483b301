package com.galnotra.sdk;

import java.util.Map;

/**
 * One request to the account server: where it goes (port, path), what it sends and who hears the
 * answer. withCommonParams false sends the params without the SDK's common ones.
 */
public class HttpRequest {

    public final HttpsEngine.HttpsResponseCallback callback;
    public final int port;
    public final String path;
    public final Map<String, String> params;
    public final boolean withCommonParams;

    public HttpRequest(HttpsEngine.HttpsResponseCallback callback, int port, String path, Map<String, String> params) {
        this(callback, port, path, params, true);
    }

    public HttpRequest(HttpsEngine.HttpsResponseCallback callback, int port, String path, Map<String, String> params, boolean withCommonParams) {
        this.callback = callback;
        this.port = port;
        this.path = path;
        this.params = params;
        this.withCommonParams = withCommonParams;
    }
}

package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.network.JsonResponse;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * This abstract class describes the request and reception methods of network requests
 * and the handling of Https related network requests.
 */
public abstract class ProtoHandler {

    /**
     * Log tag shared by this class and its response callback.
     */
    public static final String TAG = "BaseProtoHandler";


    /**
     * 处理服务器响应
     */
    public class ProtoResponseCallback implements HttpsEngine.HttpsResponseCallback {

        /**
         * The command number and request params are kept so every result, success or failure,
         * reaches handleReceive with the same cmd and params the request was sent with.
         */
        public int cmd;
        public Map<String, String> params;

        /**
         * 构造函数
         *
         * @param cmd    协议号
         * @param params 请求参数
         */
        public ProtoResponseCallback(int cmd, Map<String, String> params) {
            this.cmd = cmd;
            this.params = params;
        }

        /**
         * 网络请求失败
         *
         * @param errorCode 错误码
         * @param e         异常
         * @param extend    传入时携带的Bundle
         */
        @Override
        public void onFailure(int errorCode, Exception e, Bundle extend) {
            // Transport failures carry no data and no raw response; the engine's error code is
            // passed on unchanged.
            handleReceive(cmd, params, extend, false, errorCode, null, null);
        }

        /**
         * 网络请求成功
         *
         * @param errorCode 错误码
         * @param response  后台响应数据
         * @param extend    传入时携带的Bundle
         */
        @Override
        public void onSuccess(int errorCode, String response, Bundle extend) {
            // The response is parsed against the path mapped from cmd in CMD_FILE_MAP; a cmd with
            // no entry gives a null path.
            JsonResponse model = JsonResponse.parseData(Constants.HttpsConstants.CMD_FILE_MAP
                    .get(cmd), response);
            // A body that cannot be parsed is reported as a failure with the transport errorCode,
            // not a server code.
            if (model == null) {
                handleReceive(cmd, params, extend, false,
                        errorCode, null, null);
            } else {
                if (model.isSuccess()) {
                    // On success the error code is always 0, whatever errorCode the engine passed
                    // in.
                    handleReceive(cmd, params, extend, true, 0, model.getData(), model.getResult());
                } else {
                    LLog.re(TAG, "server error : " + response);
                    // The server's message is stored under its error code so later lookups show
                    // the server text; a repeated code overwrites the earlier message.
                    ErrorCodeMaps.messagesByCode.put(model.getErrCode(), model.getErrMsg());
                    // Only this branch is wrapped: exceptions from subclass handling of a server
                    // error are printed here and do not reach the engine's callback.
                    try {
                        handleReceive(cmd, params, extend, false, model.getErrCode(), model.getData(), model.getResult());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 发送Https JSON请求
     *
     * @param cmd         协议号
     * @param callback    返回
     * @param hostAddress URL
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsJsonRequest(final int cmd,
                                           final String hostAddress, final Map<String, String> params,
                                           final Bundle extend, final HttpsEngine.HttpsResponseCallback callback) {
        // An empty host drops the request: nothing is sent and the callback is never invoked.
        if (TextUtils.isEmpty(hostAddress)) {
            return;
        }
        // The request runs on the proto thread handler, so this method returns before any network
        // work and the callback fires later.
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // The request path comes from CMD_FILE_MAP by cmd and the port from
                        // HttpsConstants.
                        SDKRuntime.getInstance().getHttpsEngine().requestJson(
                                hostAddress,
                                params,
                                extend,
                                new HttpRequest(
                                        callback,
                                        Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd),
                                        params));
                    }
                });
    }

    /**
     * 发送Https JSON URL请求
     *
     * @param cmd         协议号
     * @param callback    返回
     * @param hostAddress URL
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsJsonUrlRequest(final int cmd,
                                              final String hostAddress, final Map<String, String> params,
                                              final Bundle extend, final HttpsEngine.HttpsResponseCallback callback) {
        if (TextUtils.isEmpty(hostAddress)) {
            return;
        }
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Same as sendHttpsJsonRequest, but sent through requestJsonUrl.
                        SDKRuntime.getInstance().getHttpsEngine().requestJsonUrl(
                                hostAddress,
                                params,
                                extend,
                                new HttpRequest(
                                        callback,
                                        Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd),
                                        params));
                    }
                });
    }

    /**
     * 发送Https JSON URL请求，和上述一样，但请求对象额外传入false
     *
     * @param cmd         协议号
     * @param callback    返回
     * @param hostAddress URL
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsJsonUrlNoParamsRequest(final int cmd,
                                                      final String hostAddress, final Map<String, String> params,
                                                      final Bundle extend, final HttpsEngine.HttpsResponseCallback callback) {
        if (TextUtils.isEmpty(hostAddress)) {
            return;
        }
        // Same as sendHttpsJsonUrlRequest except that the HttpRequest gets an extra false
        // argument.
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(() -> SDKRuntime.getInstance().getHttpsEngine().requestJsonUrl(
                        hostAddress, params, extend,
                        new HttpRequest(callback, Constants.HttpsConstants.getPort(),
                                Constants.HttpsConstants.CMD_FILE_MAP.get(cmd),
                                params, false)));
    }

    /**
     * 发送Https请求
     *
     * @param cmd         协议号
     * @param callback    返回
     * @param hostAddress URL
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsRequest(final int cmd,
                                       final String hostAddress, final Map<String, String> params,
                                       final Bundle extend, final HttpsEngine.HttpsResponseCallback callback) {
        if (TextUtils.isEmpty(hostAddress)) {
            return;
        }
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Results go to the caller's callback, not through ProtoResponseCallback,
                        // so onReceive is not called.
                        SDKRuntime.getInstance().getHttpsEngine().requestHttps(
                                hostAddress,
                                params,
                                extend,
                                new HttpRequest(
                                        callback,
                                        Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd),
                                        params));
                    }
                });
    }

    /**
     * 发送Https请求
     */
    private void sendHttpsRequest(final int cmd, final String hostAddress,
                                  final int port, final String url,
                                  final Map<String, String> params, final Bundle extend) {
        // This overload checks url, not hostAddress; an empty hostAddress is still posted.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Results go through ProtoResponseCallback and so end up in onReceive.
                        SDKRuntime.getInstance().getHttpsEngine().request(
                                hostAddress,
                                port,
                                url,
                                params,
                                new HttpRequest(
                                        new ProtoResponseCallback(cmd,
                                                params), Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params));
                    }
                });
    }

    /**
     * 发送Https请求
     *
     * @param cmd         协议号
     * @param hostAddress URL
     * @param params      请求参数
     * @param extend      扩展参数
     */
    private void sendHttpsRequest(final int cmd, final String hostAddress,
                                  final Map<String, String> params, final Bundle extend) {
        // Callers pass the path mapped from cmd as hostAddress, so a cmd with no mapping is
        // dropped here.
        if (TextUtils.isEmpty(hostAddress)) {
            return;
        }
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        SDKRuntime.getInstance().getHttpsEngine().requestHttps(
                                hostAddress,
                                params,
                                extend,
                                new HttpRequest(
                                        new ProtoResponseCallback(cmd,
                                                params), Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params));
                    }
                });
    }

    /**
     * 发送Https请求，封装网络请求的响应
     *
     * @param cmd         协议号
     * @param hostAddress URL
     * @param port        端口
     * @param url         接口地址
     * @param params      请求参数
     * @param extend      扩展参数
     */
    private void sendHttpsRequestNoRetry(final int cmd,
                                         final String hostAddress, final int port, final String url,
                                         final Map<String, String> params, final Bundle extend) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the engine's requestNoRetry entry instead of request().
                        SDKRuntime.getInstance().getHttpsEngine().requestNoRetry(
                                hostAddress,
                                port,
                                url,
                                params,
                                new HttpRequest(
                                        new ProtoResponseCallback(cmd,
                                                params), Constants.HttpsConstants.getPort(),
                                        Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params));
                    }
                });
    }

    /**
     * 不需要重试的网络请求
     *
     * @param cmd         协议号
     * @param hostAddress URL
     * @param port        端口
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsRequestNoRetry(int cmd,
                                              String hostAddress, int port, Map<String, String> params,
                                              Bundle extend) {
        // The url is the path mapped from cmd; an unmapped cmd makes the private overload return
        // without sending.
        sendHttpsRequestNoRetry(cmd, hostAddress, port, Constants.HttpsConstants.CMD_FILE_MAP
                .get(cmd), params, extend);
    }

    /**
     * 发送Https请求
     *
     * @param cmd    协议号
     * @param params 请求参数
     */
    public final void sendHttpsRequest(int cmd, Map<String, String> params) {
        // The path mapped from cmd is passed as hostAddress, with no extend Bundle.
        sendHttpsRequest(cmd, Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params, null);
    }

    /**
     * 发送Https请求
     *
     * @param cmd         协议号
     * @param hostAddress URL
     * @param port        端口
     * @param params      请求参数
     * @param extend      扩展参数
     */
    public final void sendHttpsRequest(int cmd, String hostAddress,
                                       int port, Map<String, String> params, Bundle extend) {
        // The url is the path mapped from cmd; an unmapped cmd is dropped by the private overload.
        sendHttpsRequest(cmd, hostAddress, port, Constants.HttpsConstants.CMD_FILE_MAP.get(cmd),
                params, extend);
    }

    /**
     * 发送Https请求，封装网络请求的响应
     *
     * @param cmd    协议号
     * @param params 请求参数
     * @param extend 扩展参数
     */
    public final void sendHttpsRequest(int cmd,
                                       Map<String, String> params, Bundle extend) {
        // The path mapped from cmd is passed as hostAddress.
        sendHttpsRequest(cmd, Constants.HttpsConstants.CMD_FILE_MAP.get(cmd), params,
                extend);
    }

    /**
     * 同步地把请求结果交给onReceive处理
     *
     * @param cmd         协议号
     * @param params      请求参数
     * @param extend      扩展参数
     * @param flag        响应结果，true，false
     * @param errorCode   错误码
     * @param data        返回的数据
     * @param rawResponse 返回数据的源
     */
    public final synchronized void handleReceive(int cmd,
                                                 Map<String, String> params, Bundle extend, boolean flag,
                                                 int errorCode, JSONObject data, JSONObject rawResponse) {
        // Synchronized on this handler, so onReceive calls on one instance never overlap, even
        // when responses arrive on different threads.
        onReceive(cmd, params, extend, flag, errorCode, data, rawResponse);
    }

    /**
     * 在key和value都不为空时，把信息添加到请求参数中
     *
     * @param params : 请求参数
     * @param key    : 添加的Info
     * @param value  : 添加的Value
     */
    public void putInfoToMap(Map<String, String> params, String key,
                             String value) {
        // A null map, or an empty key or value, leaves params unchanged, so an empty value never
        // overwrites an existing entry.
        if (params != null && !TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /**
     * 通知观察者
     *
     * @param cmd  CMD号
     * @param args 参数列表
     */
    public final void notifyObservers(int cmd, Object... args) {
        // Delegates to SDKRuntime; args are passed through as given.
        SDKRuntime.getInstance().notifyObservers(cmd, args);
    }

    /**
     * 抽象的处理返回结果方法，必须由继承该类的实现
     *
     * @param cmd       协议号
     * @param params    请求参数
     * @param extend    扩展参数
     * @param flag      响应结果，true，false
     * @param errorCode 错误码
     * @param data      返回的数据
     */
    public abstract void onReceive(int cmd, Map<String, String> params,
                                   Bundle extend, boolean flag, int errorCode, JSONObject data);


    /**
     * 处理返回结果的方法，由handleReceive调用
     *
     * @param cmd         协议号
     * @param params      请求参数
     * @param extend      扩展参数
     * @param flag        响应结果，true，false
     * @param errorCode   错误码
     * @param data        返回的数据
     * @param rawResponse 返回数据的源
     */
    public void onReceive(int cmd, Map<String, String> params,
                          Bundle extend, boolean flag, int errorCode, JSONObject data,
                          JSONObject rawResponse) {
        // rawResponse is dropped before the six-argument onReceive; a subclass that needs it must
        // override this method.
        LLog.d(TAG, "onReceive: " + cmd + ", success = " + flag + ", errCode = " + errorCode);
        // defined and used in subclass
        onReceive(cmd, params, extend, flag, errorCode, data);
    }
}

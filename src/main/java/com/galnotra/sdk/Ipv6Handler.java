/*
 * Looks up an IPv6 address and hands it to a callback as a string. requestIpv6 takes a path from
 * the command file map. resolveIpv6 checks that path and the configured URL, then moves the work
 * onto the proto thread. queryIpv6Ip sends an HTTPS request and reads data.ip from the JSON reply.
 * Every branch ends in exactly one callback.onResult, with "" standing for any failure. onReceive
 * ignores protocol messages.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.Map;

import org.json.JSONObject;

public class Ipv6Handler extends ProtoHandler {
    public final static String TAG = "IPv6Handler";

    @Override
    public void onReceive(int cmd, Map<String, String> param, Bundle userData, boolean sessionOut, int errorCode, JSONObject jData) {

    }

    private void resolveIpv6(final String filterIp, final FirebaseIdCallback callback){
        final String ipv6Url = SDKRuntime.getInstance().getConfigParmsInfo().getIpv6Url();
        // Either value missing answers "" right away on the caller's thread, with no network
        // request.
        if(TextUtils.isEmpty(ipv6Url) || TextUtils.isEmpty(filterIp)){
            callback.onResult("");
            return;
        }
        // Only the request runs on the proto thread; the result arrives later through the
        // HttpsEngine callback, not on the caller's thread.
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler().post(() -> queryIpv6Ip(ipv6Url ,filterIp,callback));
    }
    private void queryIpv6Ip(String ipv6Url,String filterIp,final FirebaseIdCallback callback) {
        try {
            HttpsEngine engine =SDKRuntime.getInstance().getHttpsEngine();

            ipv6Url = ipv6Url.replaceAll("https://","");
            ipv6Url = ipv6Url.replaceAll("http://","");
            engine.sendRequest(ipv6Url, 443, filterIp, null, null, new HttpsEngine.HttpsResponseCallback() {
                @Override
                public void onSuccess(int responseCode, String content, Bundle userData) {
                    LLog.d(TAG, "onSuccess: " + content);
                    try {
                        if(TextUtils.isEmpty(content)){
                            callback.onResult("");
                        }else {
                            JSONObject object = new JSONObject(content);
                            // The expected body is {"data":{"ip":"..."}}. A missing data object
                            // gives "", and a missing ip also gives "" through optString's
                            // default.
                            JSONObject result = object.optJSONObject("data");
                            if(result != null){
                                String ip = result.optString("ip");
                                callback.onResult(ip);
                            }else {
                                callback.onResult("");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        callback.onResult("");

                    }
                }

                @Override
                public void onFailure(int responseCode, Exception err, Bundle userData) {
                    LLog.re(TAG, "ipv6 failed error = " + responseCode);
                    callback.onResult("");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            callback.onResult("");
        }
    }

    public void requestIpv6(FirebaseIdCallback callback){
        // Key 324 selects the path; if it has no entry, the null path makes resolveIpv6 answer "".
        String filterIp = Constants.HttpsConstants.CMD_FILE_MAP.get(324);
        resolveIpv6(filterIp,callback);
    }
}

/*
 * Sends a captcha ticket and random string to the captcha server and reports the outcome to
 * observers under command 325. submitCaptcha builds the parameters, and dispatchCaptchaRequest
 * checks the configured URL prefix and the path for command 325, then posts the send onto the
 * protocol thread handler. sendCaptchaRequest calls the HTTPS engine directly, so every result,
 * including the captcha_id on success, is reported from the engine's callbacks rather than through
 * onReceive.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.util.LLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CaptchaRequester extends ProtoHandler {

    public static final String TAG = "lilith_captcha";

    /**
     * Empty: this class sends through the HTTPS engine itself and reports from that engine's
     * callbacks.
     */
    @Override
    public void onReceive(int cmd, Map<String, String> map, Bundle bundle, boolean requestResult, int errCode, JSONObject respBody) {
    }

    public void submitCaptcha(String ticket, String randStr) {
        Map<String, String> params = new HashMap<>();
        params.put("captcha_ticket", ticket);
        params.put("captcha_randstr", randStr);
        dispatchCaptchaRequest(Constants.HttpsConstants.CMD_FILE_MAP.get(325), params);
    }

    private void dispatchCaptchaRequest(String urlSuffix, Map<String, String> params) {
        String urlPrefix = SDKRuntime.getInstance().getConfigParmsInfo().getCaptchaUrl();
        // A missing prefix or path fails at once on the calling thread, with no request posted.
        if (TextUtils.isEmpty(urlPrefix) || TextUtils.isEmpty(urlSuffix)) {
            notifyObservers(325, false, 10990102, "");
            return;
        }
        // The network call runs later on the protocol thread, so submitCaptcha returns before any
        // result.
        SDKRuntime.getInstance().getThreadManager().getProtoThreadHandler().post(() -> sendCaptchaRequest(urlPrefix, urlSuffix, params));
    }

    private void sendCaptchaRequest(String urlPrefix, String urlSuffix, Map<String, String> params) {
        try {
            // Schemes are removed with regex replaceAll, which strips every occurrence, and the
            // rest of the prefix is passed with the shared port.
            SDKRuntime.getInstance().getHttpsEngine().sendRequest(
                    urlPrefix.replaceAll("https://", "")
                            .replaceAll("http://", ""),
                    Constants.HttpsConstants.getPort(),
                    urlSuffix,
                    Constants.HttpsConstants.buildRequestParams(params),
                    null, new HttpsEngine.HttpsResponseCallback() {
                        @Override
                        public void onFailure(int errorCode, Exception e, Bundle bundle) {
                            LLog.re(TAG, "server fail, errCode = " + errorCode);
                            notifyObservers(325, false, errorCode, "");
                        }

                        @Override
                        public void onSuccess(int httpCode, String respStr, Bundle bundle) {
                            LLog.reportTraceDebugLog(TAG, respStr);
                            if (TextUtils.isEmpty(respStr)) {
                                notifyObservers(325, false, 10990105, "");
                                return;
                            }
                            try {
                                JSONObject response = new JSONObject(respStr);
                                JSONObject dataJson = response.optJSONObject("data");
                                // A reply without a data object counts as failure but carries the
                                // HTTP status as its code.
                                if (dataJson == null) {
                                    notifyObservers(325, false, httpCode, "");
                                    return;
                                }
                                String captchaId = dataJson.optString("captcha_id");
                                // Success carries the HTTP status and captcha_id, which is empty
                                // text when the field is absent.
                                notifyObservers(325, true, httpCode, captchaId);
                            } catch (Exception e) {
                                notifyObservers(325, false, httpCode, "");
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception ex) {
            // Errors thrown while starting the request report code -1.
            notifyObservers(325, false, -1, "");
            ex.printStackTrace();
        }
    }

}

package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galnotra.sdk.BrowserPanel;
import com.galnotra.sdk.R;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.ConfigParmsInfo;

import org.json.JSONObject;

/**
 * The captcha screen CaptchaVerifier opens for result (extra "serviceType" "qq"). It shows the
 * captcha service's page (config captcha url, path /captcha, with the captcha app id) in a
 * BrowserPanel, whose error view offers a retry. The page hands its answer to the JS object
 * "captcha": onResult(json), where ret 0 with a ticket and randstr means solved; the screen then
 * closes with RESULT_VERIFY and the extras CaptchaVerifier reads. Back closes it unsolved.
 */
public class VerifyServiceActivity extends BaseActivity {

    public static final int RESULT_VERIFY = 10001;
    public static final String JS_OBJECT = "captcha", PAGE_PATH = "/captcha";

    public BrowserPanel panel;
    public String serviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_verify_service);
        serviceType = getIntent().getStringExtra("serviceType");
        panel = new BrowserPanel(this, findViewById(android.R.id.content));
        if (panel.getWebView() == null) {
            finishWith(false, 10990100, null, null);
            return;
        }
        panel.getWebView().addJavascriptInterface(new CaptchaBridge(), JS_OBJECT);
        ConfigParmsInfo config = SDKRuntime.getInstance().getConfigParmsInfo();
        if (TextUtils.isEmpty(config.getCaptchaUrl())) {
            finishWith(false, 10990102, null, null);
            return;
        }
        panel.loadUrl(Uri.parse(config.getCaptchaUrl() + PAGE_PATH).buildUpon()
                .appendQueryParameter("aid", config.getCaptchaAppId()).build().toString());
    }

    @Override
    public void onBackPressed() {
        finishWith(false, 10990101, null, null);
    }

    @Override
    protected void onDestroy() {
        if (panel != null) {
            panel.release();
        }
        super.onDestroy();
    }

    private void finishWith(boolean success, int errorCode, String ticket, String randstr) {
        Intent data = new Intent();
        data.putExtra("verify_state", success);
        data.putExtra("server_type", serviceType);
        data.putExtra("ticket", ticket);
        data.putExtra("randstr", randstr);
        if (!success) {
            data.putExtra("error_code", errorCode);
        }
        setResult(RESULT_VERIFY, data);
        finish();
    }

    /**
     * The page's side: its answer, {"ret":0,"ticket":..,"randstr":..} when solved, another ret
     * (and an "errorCode") when not.
     */
    public class CaptchaBridge {
        @JavascriptInterface
        public void onResult(String json) {
            runOnUiThread(() -> {
                try {
                    JSONObject answer = new JSONObject(json);
                    if (answer.optInt("ret", -1) == 0) {
                        finishWith(true, 0, answer.optString("ticket"), answer.optString("randstr"));
                    } else {
                        finishWith(false, answer.optInt("errorCode", 10990100), null, null);
                    }
                } catch (Exception e) {
                    finishWith(false, 10990100, null, null);
                }
            });
        }
    }
}

package com.galnotra.sdk.base.vip;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.R;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.web.BrowserView;

/**
 * VIP page: shows the URL it is started with ("url" extra), else the configured VIP web page.
 */
public class LilithVipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lilith_sdk_vip);
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = SDKRuntime.getInstance().getConfigParmsInfo().getVipWebViewUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            ((BrowserView) findViewById(R.id.lilith_sdk_vip_web)).llhLoadUrl(url);
        }
    }
}

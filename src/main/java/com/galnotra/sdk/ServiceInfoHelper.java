/*
 * Adds SDK and device fields to JSON strings. getGooglePlayServiceStatus asks an abroad proxy,
 * loaded by reflection, for the Play Services status, or returns -2. getGoogleServicesInfo joins
 * three package-installed flags and that status into one code string. addSdkInfo parses its input,
 * adds version, environment, session, source and, for foreign builds, that code, and returns the
 * input unchanged if it is not valid JSON.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfoHelper {
    private static final String TAG = "CustomerService";

    private static final String KEY_SOURCE = "source";

    /**
     * Loads the abroad proxy by reflection so this code runs even when that class is absent.
     * Returns -2 if the class is missing, is not a LilithSDKProxy, or fails to instantiate.
     */
    public static int getGooglePlayServiceStatus(Context context){
        try {
            Class<LilithSDKProxy> superClass = LilithSDKProxy.class;
            Class<?> aClass = Class.forName("com.galnotra.sdk.abroad.LilithSDKAbroadProxy");
            // Checks the type before the cast so that a wrong class falls through to -2 instead of
            // throwing.
            boolean assignableFrom = superClass.isAssignableFrom(aClass);
            if (assignableFrom) {
                // newInstance needs an accessible no-argument constructor; if it fails, the catch
                // below returns -2.
                return ((LilithSDKProxy) aClass.newInstance()).isGooglePlayServiceAvailable(context);
            }
        } catch (Exception ex) {
            LLog.w(TAG, "isGooglePlayServiceAvaliable ex:", ex);
        }
        //无法获取时返回-2
        return -2;
    }

    /**
     * 根据google包名安装情况 获取字段信息
     * com.google.android.gsf + com.google.android.gms + com.android.vending
     * 和包名 com.google.android.gms GooglePlay Service
     */
    public static String getGoogleServicesInfo() {
        boolean gsfInstalled = false,gmsInstalled = false,vendingInstalled = false;
        int googleplayService = getGooglePlayServiceStatus(LilithSDK.getInstance().getApplication());
        gsfInstalled = AppUtils.isPackageInstalled(LilithSDK.getInstance().getApplication(),"com.google.android.gsf");
        gmsInstalled = AppUtils.isPackageInstalled(LilithSDK.getInstance().getApplication(),"com.google.android.gms");
        vendingInstalled = AppUtils.isPackageInstalled(LilithSDK.getInstance().getApplication(),"com.android.vending");
        // String.valueOf makes the rest string concatenation rather than int addition. For
        // example, gsf and gms installed, vending missing and status 0 give "1100", and status -2
        // gives "110-2".
        return String.valueOf(gsfInstalled? 1: 0) + (gmsInstalled? 1: 0) + (vendingInstalled? 1: 0) + googleplayService;
    }

    /**
     * 添加sdk相关信息字段
     * @param url json字符串
     * @return 添加字段后的json字符串，解析失败时原样返回
     */
    public static String addSdkInfo(String url) {
        JSONObject json = null;
        try {
            // Despite its name, url must hold JSON object text.
            json = new JSONObject(url);
            json.put("device_parksdkversion",AppUtils.getSDKVersionName(LilithSDK.getInstance().getApplication()));
            json.put("device_parksdkenv", LilithSDK.getInstance().getParkEnvId());
            if(LilithSDK.getInstance().isForeign()){
                json.put("device_google", ServiceInfoHelper.getGoogleServicesInfo());
            }
            json.put("device_parksdksession", LilithSDK.getInstance().getLogSessionId());
            // For "close_account" the source is left as it is. Otherwise any source other than 2
            // becomes 1, so a missing source (optInt gives 0) or a source of 3 both become 1.
            if (!"close_account".equals(json.optString("action"))) {
                if (2!= json.optInt(KEY_SOURCE)) {
                    json.put(KEY_SOURCE, 1);
                }
            }
            LLog.d(TAG, "addSdkInfo: " + json);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns the original text when parsing or a put fails.
            return url;
        }
        return json.toString();
    }
}

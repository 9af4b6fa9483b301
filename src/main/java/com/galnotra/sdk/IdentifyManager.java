/*
 * Routes real-person identity checks. Domestic requests go to one shared IdentifyService after
 * null checks. Abroad requests are cast to AbroadIdentifyParams, logged, and submitted field by
 * field through a new VietnamIdentifyRequest.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Context;

import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.compliance.identify.bean.AbroadIdentifyParams;
import com.galnotra.sdk.compliance.identify.interfaces.IIdentifyParams;
import com.galnotra.sdk.compliance.identify.interfaces.IdentifyCallback;

/**
 * 统一代理真人认证
 */
public final class IdentifyManager {

    public static final IdentifyManager INSTANCE = new IdentifyManager();
    /**
     * Static and shared by every identifyDomestic call.
     */
    public static IdentifyService identifier = new IdentifyService();

    /**
     * 国内真人认证
     */
    public final void identifyDomestic(Activity activity, final IIdentifyParams params, IdentifyCallback identifyCallback) {
        // A null argument returns silently, so the callback is never told.
        if (activity == null || params == null || identifyCallback == null) {
            return;
        }

        identifier.identify(activity, params, identifyCallback);
    }

    /**
     * 海外真人认证
     */
    public final void identifyAbroad(Context context, IIdentifyParams params, IdentifyCallback identifyCallback) {
        // params must be an AbroadIdentifyParams, otherwise the cast below throws
        // ClassCastException. Null params or a null callback return without any report.
        if (params != null && identifyCallback != null) {
            AbroadIdentifyParams params1 = (AbroadIdentifyParams) params;
            LLog.reportTraceLog("TAG", "realNameForVietnam");

            // A new request object is built on each call, with the eight fields passed in this
            // order.
            new VietnamIdentifyRequest().submit(params1.getName(), params1.getBirth(), params1.getIdNumber(), params1.getSex(), params1.getIdNumber_place(), params1.getIdNumber_date(), params1.getEmail(), params1.getPhone(), identifyCallback);
        }
    }

}

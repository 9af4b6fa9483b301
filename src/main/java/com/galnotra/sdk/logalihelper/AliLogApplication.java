/*
 * Public entry point for the logging SDK, kept as one lazily created instance. Init passes the
 * context and parameters to SdkInitializer.configure, and uninit shuts down the shared thread
 * pools in LogThreadManager.
 */
package com.galnotra.sdk.logalihelper;

import android.content.Context;

import com.galnotra.sdk.logalihelper.helper.ParametersHelper;

public class AliLogApplication {
    /**
     * Volatile, so the double-checked null test in getInstance sees a fully built instance from
     * any thread.
     */
    public static volatile AliLogApplication instance;

    public static AliLogApplication getInstance() {
        if (instance == null) {
            synchronized (AliLogApplication.class) {
                if (instance == null) {
                    instance = new AliLogApplication();
                }
            }
        }
        return instance;
    }

    public void loggerSDKInit(final Context context, final ParametersHelper parametersHelper) {
        SdkInitializer.getInstance().configure(context, parametersHelper);
    }

    /**
     * After this, LogThreadManager drops rejected tasks until markRunning is called again, and the
     * executors are rebuilt only when next requested.
     */
    public void loggerUnInit() {
        //关闭线程池
        LogThreadManager.getInstance().shutdown();
    }
}

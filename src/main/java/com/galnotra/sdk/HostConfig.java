/*
 * Fixed host names and ports for the global, development, led, push and fallback endpoints, kept
 * as public constants.
 */
package com.galnotra.sdk;

public class HostConfig {
    public static final String globalHost = "app-global.sdk-vendor.example";
    public static final int globalPort = 443;
    public static final int globalSslPort = 443;

    public static final String devHost = "app-dev3.sdk-vendor.example";
    public static final int devPort = 8443;

    /**
     * A second development port, kept alongside devPort.
     */
    public static final int devAltPort = 8882;

    public static final String ledHost = "led.sdk-vendor.example";
    public static final int ledPort = 443;

    /**
     * A literal IP address rather than a host name, paired with fallbackPort.
     */
    public static final String fallbackIp = "203.0.113.10";
    public static final int fallbackPort = 4000;

    /**
     * Push 测试环境配置
     */
    public static final String pushTestHost = "gear-push-test.sdk-vendor.example";
    public static final int pushTestPort = 80;

    public static final String pushUsHost = "gear-push-us.sdk-vendor.example";
    public static final int pushUsPort = 443;

    public static final String pushHost = "gear-push.sdk-vendor.example";
    public static final int pushPort = 443;
}

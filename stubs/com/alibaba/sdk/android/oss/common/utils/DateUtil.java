// Stand-in for Alibaba OSS: this device's clock corrected by the skew to the server's clock (learnt from the Date header of each answer).
package com.alibaba.sdk.android.oss.common.utils;

public class DateUtil {
    private static volatile long skewMillis;

    public static long getFixedSkewedTimeMillis() {
        return System.currentTimeMillis() + skewMillis;
    }

    public static void setServerTimeMillis(long serverMillis) {
        skewMillis = serverMillis - System.currentTimeMillis();
    }
}

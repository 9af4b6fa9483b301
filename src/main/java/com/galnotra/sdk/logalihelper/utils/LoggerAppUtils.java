package com.galnotra.sdk.logalihelper.utils;

import android.text.TextUtils;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class LoggerAppUtils {

    private static final AtomicLong seqId = new AtomicLong();

    /**
     * The current time in UTC, e.g. "2024-05-01 12:00:00.000".
     */
    public static String getUTCTimeStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * An event name as the log store keys it: trimmed, inner blanks and dots as '_'.
     */
    public static String replaceChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.trim().replaceAll("[\\s.]+", "_");
    }

    public static String replaceCharSpaces(String text) {
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    /**
     * A number that grows with each log of this run, so the store can order logs of one second.
     */
    public static String getSLSLogSeqId() {
        return String.valueOf(seqId.incrementAndGet());
    }

    public static String hashMapToJson(HashMap<String, String> map) {
        return map == null ? "" : new JSONObject(map).toString();
    }
}

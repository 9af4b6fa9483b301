package com.galnotra.sdk;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The language code the SDK's servers take: the language alone ("en"), and for Chinese its
 * script ("zh-Hans", "zh-Hant"; traditional when the region is TW, HK or MO and no script is set).
 */
public class LocaleUtils {

    public static String toLangCode(Locale locale) {
        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (!"zh".equals(language)) {
            return language;
        }
        String script = locale.getScript();
        if (TextUtils.isEmpty(script)) {
            String country = locale.getCountry();
            script = "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "Hant" : "Hans";
        }
        return language + "-" + script;
    }
}

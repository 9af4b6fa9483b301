/*
 * Stores a chosen language and an optional region in the default SharedPreferences and applies
 * them to a Context's resources. The wrap methods resolve the values, save them through
 * saveLocale, and then build a new configuration context on Android O and later or update the
 * given context's resources in place on older versions. Both paths also change the JVM default
 * Locale. getSavedLocaleTag only reads what was saved.
 */
package sh.lilith.lilithchat.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {


    /**
     * Returns null when no language is saved; otherwise the language, plus an underscore and the
     * region when one is saved, so en and US give en_US, and en alone gives en.
     */
    public static String getSavedLocaleTag(Context context) {
        String language = getSavedLanguage(context, null);
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        String region = getSavedRegion(context, null);
        if (!TextUtils.isEmpty(region)) {
            return language + "_" + region;
        } else {
            return language;
        }
    }

    public static Context wrapWithSavedLocale(Context context) {
        // Falls back to the device default language only when none has been saved yet.
        return wrapWithLanguage(context, getSavedLanguage(context, Locale.getDefault().getLanguage()));
    }

    public static Context wrapWithLanguage(Context context, String lang) {
        // A saved language overrides lang, which is used only when nothing is saved; the region
        // falls back to the default Locale's country.
        String savedLanguage = getSavedLanguage(context, lang);
        String saveRegion = getSavedRegion(context, Locale.getDefault().getCountry());
        return wrapWithLocale(context, savedLanguage, saveRegion);
    }

    private static Context updateResourcesLocale(Context context, String language, String region) {

        Locale locale;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        // Changes the process-wide default Locale, which the fallbacks in wrapWithSavedLocale and
        // wrapWithLanguage read on later calls.
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // setLayoutDirection exists only from API 17, so layout direction follows the locale only
        // there on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Returns the same context with its resources updated, whereas the O and later path
        // returns a different Context.
        return context;
    }

    public static Context wrapWithLocale(Context context, String language, String region) {
        // Saved first, so the next wrapWithSavedLocale or wrapWithLanguage call reads these values
        // back.
        saveLocale(context, language, region);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createLocaleContext(context, language, region);
        } else {
            return updateResourcesLocale(context, language, region);
        }
    }

    private static Context createLocaleContext(Context context, String language, String region) {
        Locale locale;
        if (region != null && region.length() > 0) {
            locale = new Locale(language, region);
        } else {
            locale = new Locale(language);
        }
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // Callers must use the returned Context, since it is the one built with this
        // configuration.
        return context.createConfigurationContext(configuration);
    }

    private static String getSavedLanguage(Context context, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("Locale.Helper.Selected.Language", def);
    }

    private static String getSavedRegion(Context context, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("Locale.Helper.Selected.Region", def);
    }

    private static void saveLocale(Context context, String language, String region) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        // The old region is removed before the optional put, so a null or empty region clears a
        // previously saved one instead of leaving it.
        editor.remove("Locale.Helper.Selected.Region");
        if (region != null && region.length() > 0) {
            editor.putString("Locale.Helper.Selected.Region", region);
        }
        // apply writes to disk asynchronously; reads from the in-memory preferences see the new
        // values at once.
        editor.apply();
    }
}

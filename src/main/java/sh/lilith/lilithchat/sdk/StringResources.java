package sh.lilith.lilithchat.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Singleton holding localized UI strings parsed from a raw JSON resource chosen by locale and
 * region.
 */
public class StringResources {
    private static volatile StringResources instance;
    private JSONObject strings;
    private String locale;
    private String region;

    public StringResources() {
        this.strings = null;
        this.locale = null;
        this.region = null;
    }

    /**
     * Created lazily. The second null check inside the lock keeps two threads from each creating
     * an instance.
     */
    public static StringResources getInstance() {
        if (StringResources.instance == null) {
            synchronized (StringResources.class) {
                if (StringResources.instance == null) {
                    StringResources.instance = new StringResources();
                }
            }
        }
        return StringResources.instance;
    }

    public void loadLocale(String locale, String region) {
        // Returns early when the locale matches and the regions are equal or both null. The pair
        // is recorded before loading, so a repeated call skips loading even if the previous parse
        // failed.
        if (this.locale != null && this.locale.equals(locale) && (this.region == null || this.region.equals(region)) && (this.region != null || region == null)) {
            return;
        }
        // English is the fallback for any language without its own file.
        int resId = R.raw.strings_en;
        this.locale = locale;
        this.region = region;
        if ("ar".equals(locale)) {
            resId = R.raw.strings_ar;
        }
        else if ("de".equals(locale)) {
            resId = R.raw.strings_de;
        }
        else if ("es".equals(locale)) {
            resId = R.raw.strings_es;
        }
        else if ("fr".equals(locale)) {
            resId = R.raw.strings_fr;
        }
        else if ("hi".equals(locale)) {
            resId = R.raw.strings_hi;
        }
        else if ("id".equals(locale)) {
            resId = R.raw.strings_id;
        }
        else if ("it".equals(locale)) {
            resId = R.raw.strings_it;
        }
        else if ("ja".equals(locale)) {
            resId = R.raw.strings_ja;
        }
        else if ("ko".equals(locale)) {
            resId = R.raw.strings_ko;
        }
        else if ("pl".equals(locale)) {
            resId = R.raw.strings_pl;
        }
        else if ("pt".equals(locale)) {
            resId = R.raw.strings_pt;
        }
        else if ("ru".equals(locale)) {
            resId = R.raw.strings_ru;
        }
        else if ("th".equals(locale)) {
            resId = R.raw.strings_th;
        }
        else if ("tr".equals(locale)) {
            resId = R.raw.strings_tr;
        }
        else if ("vi".equals(locale)) {
            resId = R.raw.strings_vi;
        }
        else if ("ms".equals(locale)) {
            resId = R.raw.strings_ms;
        }
        else if ("zh".equals(locale)) {
            // zh with any region other than CN or TW falls back to English.
            if ("CN".equals(region)) {
                resId = R.raw.strings_zh_cn;
            }
            else if ("TW".equals(region)) {
                resId = R.raw.strings_zh_tw;
            }
        } else if ("ms".equals(locale)){
            resId = R.raw.strings_ms;
        }
        final String readRawResource = readRawResource(resId);
        try {
            this.strings = new JSONObject(readRawResource);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" for a missing key, and also when no strings are loaded, because the null
     * dereference is caught.
     */
    public static String getString(final String key) {
        try {
            return getInstance().strings.getString(key);
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns null when no context is available or reading fails. Decodes UTF-8 in 1024-char
     * chunks.
     */
    private static String readRawResource(final int resId) {
        final Context context = LilithChatInternal.getContext();
        if (context == null) {
            return null;
        }
        final InputStream openRawResource = context.getResources().openRawResource(resId);
        final StringWriter out = new StringWriter();
        final char[] cbuf = new char[1024];
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(openRawResource, "UTF-8"));
            while (true) {
                final int read = in.read(cbuf);
                if (read == -1) {
                    break;
                }
                out.write(cbuf, 0, read);
            }
            // The text is taken before the finally block closes the writer.
            return out.toString();
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            return null;
        }
        finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(openRawResource);
            IoUtils.closeQuietly(out);
        }
    }
}

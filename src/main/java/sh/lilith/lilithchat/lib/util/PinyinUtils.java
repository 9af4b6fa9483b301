package sh.lilith.lilithchat.lib.util;

import android.icu.text.Transliterator;

import java.util.Locale;

/** Pinyin of Chinese text (for sorting and searching names): lower case, without tone marks. */
public class PinyinUtils {
    private static Transliterator transliterator;

    /** Han characters become their pinyin syllables; other text is kept (accents dropped). Null gives "". */
    public static synchronized String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(text).toLowerCase(Locale.ROOT);
    }
}

/*
 * Turns HTML into display text. One path strips tags and a few entities with a regex. The other
 * parses with Html.fromHtml and swaps each link span for a ClickSpan that reports to a
 * caller-supplied listener, optionally tinting it.
 */
package sh.lilith.lilithchat.lib.util;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.lilith.lilithchat.lib.ui.ClickSpan;

public class HtmlUtils {

    /**
     * Tags and the entities &nbsp;, &lt; and &gt; are removed outright rather than decoded. For
     * example, "a&lt;b" becomes "ab".
     */
    private static final Pattern htmlTagPattern = Pattern.compile("</?[^<>]*>|&nbsp;|&lt;|&gt;");
    private static final Pattern htmlTagCodePattern = Pattern.compile("</?[^<>]*>|&nbsp;|&lt;|&gt;|</?[^<>]*>|&nbsp;|&lt;|&gt;|(?<=<style>|<script>|<title>)[^<>]*(?=</)");

    /**
     * 去除字符串中的HTML标签
     * @param content 原文本
     * @return 去除HTML标签之后的文本
     */
    public static String stripHtml(String content) {
        // Null or empty input gives "" rather than null.
        if(TextUtils.isEmpty(content))
            return "";

        final Matcher matcher = htmlTagPattern.matcher(content);
        return matcher.replaceAll("");
    }

    public static Spannable toClickableSpannable(String html, ClickSpan.OnClickListener onClickListener) {
        // -1 is the sentinel for no link colour.
        return toClickableSpannable(html, -1, onClickListener);
    }

    public static Spannable toClickableSpannable(String html, int linkColor, ClickSpan.OnClickListener onClickListener) {
        Spanned spanned = Html.fromHtml(html);
        SpannableString ss = new SpannableString(spanned);
        final int length = ss.length();
        // Spans are fetched into an array first, so removing and adding spans inside the loop
        // doesn't affect iteration.
        URLSpan[] urlSpans = ss.getSpans(0, length, URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            final int start = ss.getSpanStart(urlSpan);
            final int end = ss.getSpanEnd(urlSpan);
            final int flags = ss.getSpanFlags(urlSpan);
            ss.removeSpan(urlSpan);

            // The ClickSpan takes the link's URL and the same range and flags, so the clickable
            // text matches the original anchor.
            final ClickSpan clickSpan = new ClickSpan(urlSpan.getURL(), onClickListener);
            ss.setSpan(clickSpan, start, end, flags);
            // -1 equals opaque white (0xFFFFFFFF), so that colour can't be requested; passing it
            // leaves the link untinted.
            if (linkColor != -1) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(linkColor);
                ss.setSpan(colorSpan, start, end, flags);
            }
        }

        return ss;
    }
}

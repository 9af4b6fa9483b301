/*
 * Builds a SpannableString in which the first occurrence of linkText inside text is clickable; a
 * click shows specialChars in a long toast at the centre of the screen.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.galnotra.sdk.common.widget.CommonToast;

/**
 * The password hint: the part linkText of text is a link that shows which special characters a
 * password may hold.
 */
public class SpecialCharsLinkBuilder {
    private final String text;
    private final String linkText;
    private final String specialChars;

    public SpecialCharsLinkBuilder(String text, String linkText, String specialChars) {
        this.text = text;
        this.linkText = linkText;
        this.specialChars = specialChars;
    }

    public SpannableString build(final Context context) {
        SpannableString result = new SpannableString(text);
        // Only the first occurrence becomes a link; if linkText does not occur, the text is
        // returned with no span.
        int start = text.indexOf(linkText);
        if (start >= 0) {
            // The span keeps the Context passed to build and uses it for the toast on each click.
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    CommonToast.makeCommonText(context, specialChars, Toast.LENGTH_LONG).showAtCenter();
                }
            }, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}

package sh.lilith.lilithchat.lib.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable range of text that hands its data (a link, a mention, an ext_content string) to its
 * listener; drawn without underline unless asked, optionally bold.
 */
public class ClickSpan extends ClickableSpan {
    public interface OnClickListener {
        void onClick(String data);
    }

    private final String data;
    private final OnClickListener listener;
    private final boolean underline;
    private final boolean bold;

    public ClickSpan(String data, OnClickListener listener) {
        this.data = data;
        this.listener = listener;
        this.underline = false;
        this.bold = false;
    }

    public ClickSpan(boolean underline) {
        this(underline, false);
    }

    public ClickSpan(boolean underline, boolean bold) {
        this.data = null;
        this.listener = null;
        this.underline = underline;
        this.bold = bold;
    }

    public String getData() {
        return data;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) listener.onClick(data);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underline);
        ds.setFakeBoldText(bold);
    }
}

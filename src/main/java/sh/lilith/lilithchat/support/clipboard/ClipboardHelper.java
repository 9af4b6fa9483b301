/*
 * Copies text to the system clipboard through the ClipboardManager taken from the given context.
 * getInstance builds a new helper on every call, so nothing is kept between calls.
 */
package sh.lilith.lilithchat.support.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Copies plain text to the system clipboard. */
public class ClipboardHelper {
    private final ClipboardManager manager;

    private ClipboardHelper(Context context) {
        manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static ClipboardHelper getInstance(Context context) {
        return new ClipboardHelper(context);
    }

    public void copy(String text) {
        // The clip has a null label and replaces whatever primary clip was there.
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}

package sh.lilith.lilithchat.diagnose;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Short toasts from any thread, shown on the main thread in the chat's context. Empty texts are
 * not shown.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(final String text) {
        final Context context = LilithChatInternal.getContext();
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(String text) {
        show(text);
    }
}

package sh.lilith.lilithchat.pages.chat.voice;

import android.widget.TextView;

import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** How a voice row shows its message: the play button's state, the length and the bubble's width. */
public final class VoiceDisplayUtil {

    private static final int STATE_UNREAD = 1024;

    private VoiceDisplayUtil() {
    }

    /** Tags the button with the message's play state, keeping the state while the row shows the same message. */
    public static void setupPlayButton(PlayButton button, ChatMessage message, int duration) {
        Object tag = button.getTag();
        if (!(tag instanceof VoiceMessageState) || ((VoiceMessageState) tag).message != message) {
            button.setTag(new VoiceMessageState(message, duration));
        }
    }

    /** The length in seconds, written as 5". */
    public static void showDuration(TextView timeView, int duration) {
        timeView.setText(duration + "\"");
    }

    /** Longer clips give wider rows: the length view grows by 3dp a second up to 60 (1dp when compact). */
    public static void showDurationCompact(TextView timeView, int duration, boolean compact) {
        float density = timeView.getResources().getDisplayMetrics().density;
        int seconds = Math.max(0, Math.min(duration, 60));
        timeView.setMinWidth((int) ((24 + seconds * (compact ? 1 : 3)) * density));
    }

    /** An unread voice becomes read, in memory and in storage. */
    public static void markAsPlayed(ChatMessage message) {
        if (message.getMessageState() == STATE_UNREAD) {
            message.setMessageState(0);
            ChatMessageStorageManagerCompat.getInstance().updateMessage(message, null);
        }
    }
}

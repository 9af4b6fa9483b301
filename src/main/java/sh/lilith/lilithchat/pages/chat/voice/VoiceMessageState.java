package sh.lilith.lilithchat.pages.chat.voice;

import sh.lilith.lilithchat.pojo.ChatMessage;

/** The play state a voice row keeps in its PlayButton's tag. */
public class VoiceMessageState {
    public final ChatMessage message;
    /** Length in seconds, as the message's ext content gives it. */
    public final int duration;
    public String audioUrl;
    /** Set while the row plays because the one before it finished, not because it was tapped. */
    public boolean autoPlay;

    public VoiceMessageState(ChatMessage message, int duration) {
        this.message = message;
        this.duration = duration;
        this.audioUrl = message.content;
    }
}

/*
 * Receives the storage page around a conversation's last message id. It reports the key with the
 * page's last message, or null when the map already holds a known id that is not above that
 * message's server id.
 */
package sh.lilith.lilithchat.im;

import android.util.Pair;

import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.ChatMessage;

class LastMessageCallback implements IChatMessageStorageReadable.PageCallback {
    final ValueCallback2<Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>>> callback;
    final LastMessageLoader loader;

    LastMessageCallback(LastMessageLoader loader, ValueCallback2<Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>>> callback) {
        this.loader = loader;
        this.callback = callback;
    }

    /**
     * Individual messages are ignored; only the completion summary is used.
     */
    @Override // sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable.PageCallback
    public void onMessage(ChatMessage message) {
    }

    /** latest: the page's last message, null when the conversation has none from there on. */
    @Override // sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable.PageCallback
    public void onComplete(int count, ChatMessage first, ChatMessage latest, IChatMessageStorageReadable.ChatMessagePagePosition where) {
        if (latest != null) {
            // The loader's map is looked up by this conversation's key, and its value is read as a
            // Long.
            Long knownMsgId = (Long) this.loader.map.get(this.loader.key);
            // Example: a known id of 50 and a latest serverMsgId of 80 give null, while a known id
            // of 90 gives the pair.
            if (knownMsgId != null && knownMsgId > 0 && knownMsgId <= latest.serverMsgId) {
                this.callback.accept(null);
                return;
            }
        }
        // The second element is always null on this path.
        Pair<ChatMessage, ChatMessage> lastMsg = new Pair<>(latest, null);
        ValueCallback2<Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>>> resultCallback = this.callback;
        Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>> pair = new Pair<>(this.loader.key, lastMsg);
        resultCallback.accept(pair);
    }
}

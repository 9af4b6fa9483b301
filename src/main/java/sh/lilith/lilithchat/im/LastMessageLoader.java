/*
 * Loads a conversation's last message for one storage key. It looks up the conversation row, and
 * if that row has a positive lastMsgId, it queries storage by that id and lets LastMessageCallback
 * decide the result. Otherwise it reports the key with an empty pair.
 */
package sh.lilith.lilithchat.im;

import android.util.Pair;

import java.util.Map;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;

class LastMessageLoader implements Loader<Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>>> {
    final MsgStorageKey key;
    /**
     * A raw map that LastMessageCallback reads by key for an already known message id.
     */
    final Map map;

    LastMessageLoader(ChatMessageBroker broker, MsgStorageKey key, Map map) {
        this.key = key;
        this.map = map;
    }

    @Override // sh.lilith.lilithchat.functional.Loader
    public void load(ValueCallback2<Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>>> callback) {
        ConversationMessage conv = ConversationMessageDao.findConversation(this.key.msgType, this.key.targetId);
        // A missing conversation or a lastMsgId of 0 or less gives the key paired with (null,
        // null) directly.
        if (conv != null && conv.lastMsgId > 0) {
            ChatMessageStorageManagerCompat.getInstance().queryByTime(this.key, conv.lastMsgId, new LastMessageCallback(this, callback));
            return;
        }
        Pair<ChatMessage, ChatMessage> lastMsg = new Pair<>(null, null);
        Pair<MsgStorageKey, Pair<ChatMessage, ChatMessage>> pair = new Pair<>(this.key, lastMsg);
        callback.accept(pair);
    }
}

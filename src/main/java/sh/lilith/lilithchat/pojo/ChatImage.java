/*
 * ActiveAndroid model persisted in the chat_image table, one row per chat image. msg_type,
 * game_id, target_id and server_id share the IDX_chat_image index group. setMsgIndex and
 * getChatMessageIndex convert between the stored long and an IChatMessageIndex, and toWritableMap
 * exports the row to React Native.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.react.ReactMappable;
import sh.lilith.lilithchat.react.util.RNMapFactory;

@Table(name = "chat_image")
public class ChatImage extends Model implements ReactMappable {

    @Column(indexGroups = "IDX_chat_image", name = "msg_type")
    public int msgType;

    @Column(indexGroups = "IDX_chat_image", name = "game_id")
    public int gameId;

    @Column(name = "msg_index")
    public long msgIndex;

    @Column(indexGroups = "IDX_chat_image", name = "target_id")
    public long targetId;

    @Column(indexGroups = "IDX_chat_image", name = "server_id")
    public String serverId = "";

    @Column(name = "url")
    public String url;

    @Column(name = "timestamp")
    public long timestamp;

    @Column(name = "show_origin")
    public int showOrigin;

    /**
     * A null index leaves the previously stored value unchanged.
     */
    public void setMsgIndex(IChatMessageIndex msgIndex) {
        if (msgIndex == null)
            return;
        this.msgIndex = msgIndex.getIndexValue();
    }

    @Override
    public WritableMap toWritableMap() {
        // Callers must handle a null result when the factory gives no map.
        WritableMap map = RNMapFactory.createMap();

        if (map == null)
            return null;

        map.putInt("msgType", msgType);
        // WritableMap has no long type, so long fields go in as doubles, which stay exact only up
        // to 2^53. gameId and serverId are not exported.
        map.putDouble("targetId", targetId);
        map.putDouble("msgIndex", msgIndex);

        map.putString("url", url);
        map.putDouble("timestamp", timestamp);
        map.putInt("showOrigin", showOrigin);

        return map;
    }

    public IChatMessageIndex getChatMessageIndex() {
        // Rebuilds an index from the stored numeric value through the shared storage manager's
        // index factory.
        return ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromSequence(msgIndex, 1, 0);
    }
}

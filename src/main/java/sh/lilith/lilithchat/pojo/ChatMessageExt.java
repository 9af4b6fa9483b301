package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Extension JSON of one stored message (translation state and the like). One row per message
 * index: ChatMessageExtDao.saveExt replaces the row with the same key.
 */
@Table(name = "chat_msg_ext")
public class ChatMessageExt extends Model {

    @Column(name = "game_id", uniqueGroups = "UNX_chat_msg_ext")
    public int gameId;

    @Column(name = "server_id", uniqueGroups = "UNX_chat_msg_ext")
    public String serverId = "";

    @Column(name = "msg_type", uniqueGroups = "UNX_chat_msg_ext")
    public int msgType;

    @Column(name = "target_id", uniqueGroups = "UNX_chat_msg_ext")
    public long targetId;

    @Column(name = "msg_index", uniqueGroups = "UNX_chat_msg_ext")
    public long msgIndex;

    @Column(name = "ext_json")
    public String extJson;

    @Column(name = "timestamp")
    public long timestamp;
}

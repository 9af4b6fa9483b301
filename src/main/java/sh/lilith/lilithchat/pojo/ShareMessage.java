package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A shared (gift) message the game is told about by its id. */
@Table(name = "share_message")
public class ShareMessage extends Model {

    @Column(name = "share_message_id")
    public long shareMessageId;

    /** The user the gift is for. */
    @Column(name = "uid")
    public long uid;

    /** The chat (target id and chat type) the gift was shared in. */
    @Column(name = "target_id")
    public long targetId;

    @Column(name = "chat_type")
    public int chatType;

    /** 0 while the gift is not collected (GiftDbHelper.STATE_UNREAD). */
    @Column(name = "state")
    public int state;
}

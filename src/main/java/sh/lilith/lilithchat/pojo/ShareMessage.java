package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A shared (gift) message the game is told about by its id. */
@Table(name = "share_message")
public class ShareMessage extends Model {

    @Column(name = "share_message_id")
    public long shareMessageId;
}

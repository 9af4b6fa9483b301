/*
 * One registry row ties a conversation, given by msgType and targetId, to one partition's table
 * name, together with the message id bounds and a timestamp.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Registry row of one message partition table of a conversation (see ChatMessageTableInfoDao). */
@Table(name = "ChatMessageTableInfo")
public class ChatMessageTableInfo extends Model {

    /**
     * msg_type and target_id share a non-unique index group, so lookups by conversation are
     * indexed and several partition rows may hold the same pair.
     */
    @Column(name = "msg_type", indexGroups = "IDX_chat_msg_table_info")
    public int msgType;

    @Column(name = "target_id", indexGroups = "IDX_chat_msg_table_info")
    public long targetId;

    @Column(name = "partition_id")
    public int partitionId;

    @Column(name = "table_name")
    public String tableName;

    @Column(name = "min_msg_id")
    public long minMessageId;

    @Column(name = "max_msg_id")
    public long maxMessageId;

    @Column(name = "timestamp")
    public long timestamp;
}

package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Per-user settings row: the last common message id seen by the user. */
@Table(name = "MultiUserConfig")
public class MultiUserConfig extends Model {

    @Column(name = "userid")
    public long userId;

    @Column(name = "last_common_msg_id")
    public long lastCommonMsgId;
}

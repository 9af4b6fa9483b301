package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A member of a group and the nickname shown for it in that group. */
@Table(name = "group_member_info")
public class GroupMemberInfo extends Model {

    @Column(name = "group_id")
    public long groupId;

    @Column(name = "user_id")
    public long userId;

    @Column(name = "nickname")
    public String nickname;
}

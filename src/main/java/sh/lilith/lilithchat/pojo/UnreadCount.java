package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Unread counter of one item of one type; UnreadCountDao replaces the row with the same key. */
@Table(name = "unread_count")
public class UnreadCount extends Model {

    public enum UnreadType {
        NEW_FRIEND_REQUEST(1);

        private final int value;

        UnreadType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Column(name = "type", uniqueGroups = "UNX_unread_count")
    public int type;

    @Column(name = "item_id", uniqueGroups = "UNX_unread_count")
    public long itemId;

    @Column(name = "count_num")
    public int countNum;
}

/*
 * Two list queries go through ActiveAndroid's Select builder, and two counts go through raw SQL by
 * one private helper. Every method checks Cache.isInitialized before it touches the database.
 */
package sh.lilith.lilithchat.common.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.List;

import sh.lilith.lilithchat.pojo.ShareMessage;

/**
 * Reads the share (gift) messages of the share_message table: those in a state, all or in one chat,
 * and the count a user has not collected. Returns null or 0 while no database is open.
 */
public class GiftDbHelper {

    /**
     * The state that both count methods treat as not yet collected.
     */
    public static final int STATE_UNREAD = 0;

    public static List<ShareMessage> queryShareMessages(int state) {
        if (!Cache.isInitialized()) {
            return null;
        }
        return new Select().from(ShareMessage.class).where("state = ?", state).execute();
    }

    public static List<ShareMessage> queryShareMessagesForTarget(int state, long targetId, int chatType) {
        if (!Cache.isInitialized()) {
            return null;
        }
        return new Select().from(ShareMessage.class)
                .where("state = ? AND target_id = ? AND chat_type = ?", state, targetId, chatType).execute();
    }

    public static int getUnreadGiftCount(long uid) {
        // rawQuery binds only String arguments, so every number is passed through String.valueOf.
        return count("SELECT count(*) FROM share_message WHERE uid = ? AND state = ?",
                String.valueOf(uid), String.valueOf(STATE_UNREAD));
    }

    public static int getUnreadGiftCountInChannel(long uid, long channelId, int channelType) {
        return count("SELECT count(*) FROM share_message WHERE uid = ? AND state = ? AND target_id = ? AND chat_type = ?",
                String.valueOf(uid), String.valueOf(STATE_UNREAD), String.valueOf(channelId), String.valueOf(channelType));
    }

    private static int count(String sql, String... args) {
        if (!Cache.isInitialized()) {
            return 0;
        }
        // The query is a count(*) with no GROUP BY, so it yields a single row. The finally block
        // closes the cursor even when getInt throws.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}

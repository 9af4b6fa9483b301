package sh.lilith.lilithchat.common.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import sh.lilith.lilithchat.pojo.UnreadCount;

public class UnreadCountDao {

	public synchronized static int addUnreadCount(UnreadCount.UnreadType type, long targetId, int addStep) {
		if(!Cache.isInitialized()){
			return 0;
		}
		Cursor cursor = null;
		int countBuf = addStep;
		try {
			cursor = ActiveAndroid.getDatabase().rawQuery("SELECT count_num FROM unread_count WHERE type=? AND item_id=?",
					new String[] { String.valueOf(type.getValue()), String.valueOf(targetId) });
			if (cursor != null && cursor.moveToFirst()) {
				countBuf += cursor.getInt(0);
			}

			ActiveAndroid.execSQL("INSERT OR REPLACE INTO unread_count (type, item_id, count_num) VALUES (?, ?, ?)", new Object[] { type.getValue(),
					targetId, countBuf });
		} catch (Exception e) {
			e.printStackTrace();
			return countBuf;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return countBuf;
	}

	public synchronized static void setUnreadCount(UnreadCount.UnreadType type, long targetId, int setCount) {
		if(!Cache.isInitialized()){
			return;
		}
		try {
			ActiveAndroid.execSQL("INSERT OR REPLACE INTO unread_count (type, item_id, count_num) VALUES (?, ?, ?)",
					new Object[] { type.getValue(), targetId, setCount });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static int getUnreadCount(UnreadCount.UnreadType type, long targetId) {
		if(!Cache.isInitialized()){
			return 0;
		}
		Cursor cursor = null;
		try {
			if (targetId == 0) {
				cursor = ActiveAndroid.getDatabase().rawQuery("SELECT sum(count_num) FROM unread_count WHERE type=?",
						new String[] { String.valueOf(type.getValue()) });
			} else {
				cursor = ActiveAndroid.getDatabase().rawQuery("SELECT count_num FROM unread_count WHERE type=? AND item_id=?",
						new String[] { String.valueOf(type.getValue()), String.valueOf(targetId) });
			}
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return 0;
	}

	public synchronized static void clearUnreadCount(UnreadCount.UnreadType type, long targetId) {
		if(!Cache.isInitialized()){
			return;
		}
		try {
			if (targetId == 0) {
				ActiveAndroid.execSQL("UPDATE unread_count SET count_num=0 WHERE type=?", new Object[] { type.getValue() });
			} else {
				ActiveAndroid.execSQL("UPDATE unread_count SET count_num=0 WHERE type=? AND item_id=?", new Object[] { type.getValue(), targetId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

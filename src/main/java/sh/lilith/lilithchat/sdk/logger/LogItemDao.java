/*
 * Stores and reads log records of type 2 in the chat_logger table through ActiveAndroid. It
 * returns false or an empty list instead of throwing when the database is not initialized or a
 * query fails.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class LogItemDao {

	static boolean saveItem(long timeStamp, String text) {
		return LogItemDao.insertItem(2, timeStamp, text);
	}

	static List<LogItem> getNewestItems(int maxCount) {
		return LogItemDao.queryItems(2, maxCount, "DESC");
	}

	static List<LogItem> getOldestItems(int maxCount) {
		return LogItemDao.queryItems(2, maxCount, "ASC");
	}

	/**
	 * Returns false without writing when ActiveAndroid's cache is not initialized or text is
	 * empty; otherwise it saves one new row.
	 */
	static boolean insertItem(int type, long timeStamp, String text) {
		if (!Cache.isInitialized() || TextUtils.isEmpty(text))
			return false;

		LogItem logItem = new LogItem();
		logItem.setType(type);
		logItem.setTimeStamp(timeStamp);
		logItem.setText(text);
		logItem.save();
		
		return true;
	}

	/**
	 * @param orderBy ASC|DESC
	 */
	static List<LogItem> queryItems(int type, int maxCount, String orderBy) {
		List<LogItem> logItems = new ArrayList<LogItem>();
		if (Cache.isInitialized() && maxCount > 0) {
			try {
				// The order and the limit are joined into one clause; for example, DESC with 10
				// gives Id DESC LIMIT 10, so newest means highest row id. An exception leaves the
				// empty list.
				logItems = new Select().from(LogItem.class).where("type = ?", type).orderBy("Id " + orderBy + " LIMIT " + maxCount).execute();
			} catch (Exception e) {
			}
		}
		return logItems;
	}

	public static boolean deleteItems(Set<Long> keys) {
		if (keys != null && !keys.isEmpty()) {
			try {
				// All deletions share one transaction. An exception skips
				// setTransactionSuccessful, so endTransaction discards every deletion and false is
				// returned. Null or empty keys also return false.
				ActiveAndroid.beginTransaction();
				Iterator<Long> iterator = keys.iterator();
				while (iterator.hasNext()) {
					long key = iterator.next();
					Model.delete(LogItem.class, key);
				}
				ActiveAndroid.setTransactionSuccessful();
			} catch (Exception e) {
				return false;
			} finally {
				try {
					ActiveAndroid.endTransaction();
				} catch (Exception e2) {
				}
			}
		} else {
			return false;
		}
		return true;
	}
}

/*
 * Reads and writes extra JSON data for each chat message in the chat_msg_ext table, keyed by
 * message type, target id and message index. loadExtJsons runs a raw query over a range of indexes
 * and parses each stored string into a JSONObject. saveExt writes with INSERT OR REPLACE, so
 * SQLite replaces any row that conflicts with it on a unique constraint.
 */
package sh.lilith.lilithchat.common.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import sh.lilith.lilithchat.pojo.ChatMessageExt;

public class ChatMessageExtDao {

  /**
   * The index range is half-open: from=20 and size=10 reads indexes 20 to 29. Rows whose JSON
   * fails to parse are skipped. A query failure yields an empty or partial map, and null is
   * returned only when the cache is not initialized.
   */
  public static Map<Integer, JSONObject> loadExtJsons(int msgType, long targetId, int from, int size) {
    if (!Cache.isInitialized()) return null;
    Map<Integer, JSONObject> jsons = new HashMap<>();
    Cursor cursor = null;
    try {
      cursor = ActiveAndroid.getDatabase().rawQuery("SELECT msg_index, ext_json FROM chat_msg_ext WHERE msg_type=? AND target_id=? AND msg_index>=? AND msg_index<?",
          new String[]{String.valueOf(msgType), String.valueOf(targetId), String.valueOf(from), String.valueOf(from + size)});
      if (cursor != null) {
        while (cursor.moveToNext()) {
          Integer msgIndex = cursor.getInt(0);
          JSONObject json = null;
          try {
            json = new JSONObject(cursor.getString(1));
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (json == null) continue;
          jsons.put(msgIndex, json);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The cursor is closed here whether the loop finished or threw.
      if (cursor != null) cursor.close();
    }
    return jsons;
  }

  public static void deleteExts(int msgType, long targetId) {
    if (!Cache.isInitialized()) return;

    new Delete().from(ChatMessageExt.class)
        .where("msg_type=? AND target_id=?", msgType, targetId)
        .execute();
  }

  public static void saveExt(ChatMessageExt ext) {
    if (!Cache.isInitialized()) return;

    // All values except extJson and timestamp are bound as strings.
    ActiveAndroid.getDatabase().execSQL("INSERT OR REPLACE INTO chat_msg_ext (game_id, server_id, msg_type, target_id, msg_index, ext_json, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
        new Object[]{String.valueOf(ext.gameId), String.valueOf(ext.serverId), String.valueOf(ext.msgType), String.valueOf(ext.targetId), String.valueOf(ext.msgIndex), ext.extJson, ext.timestamp});
  }
}

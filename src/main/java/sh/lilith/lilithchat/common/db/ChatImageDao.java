/*
 * Stores and looks up one image record per chat message, keyed by message type, target id and
 * message index, using ActiveAndroid queries on ChatImage. Every method first checks that the
 * ActiveAndroid cache is initialized, and otherwise returns null or does nothing. saveChatImage
 * does its work on BackgroundExecutor: it reads any existing row with getChatImage, then either
 * updates that row or inserts a new one. The update methods and saveChatImage print and swallow
 * exceptions, while the select and delete calls let them reach the caller.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ChatImageDao {

  /**
   * Ordering by Id ascending means that when several rows share the key, the one with the lowest
   * Id is returned; the result is null when nothing matches.
   */
  public static ChatImage getChatImage(int msgType, long targetId, long msgIndex) {
    if (!Cache.isInitialized()) return null;

    List<ChatImage> result = new Select().from(ChatImage.class)
        .where("msg_type=? AND target_id=? AND msg_index=?",
            msgType, targetId, msgIndex)
        .orderBy("Id ASC")
        .execute();

    if (result == null || result.size() < 1) {
      return null;
    } else {
      return result.get(0);
    }
  }

  public static List<ChatImage> getChatImages(int msgType, long targetId) {
    if (!Cache.isInitialized()) return null;

    List<ChatImage> result = new Select().from(ChatImage.class)
        .where("msg_type=? AND target_id=?",
            msgType, targetId)
        .orderBy("Id ASC")
        .execute();
    return result;
  }

  /**
   * Only rows that already exist for the message's index value are changed, so calling this before
   * saveChatImage has stored a row leaves the table as it was.
   */
  public static void updateImageUrl(ChatMessage msg) {
    if (!Cache.isInitialized()) return;

    try {
      new Update(ChatImage.class)
          .set("url=?", msg.content)
          .where("msg_type=? AND target_id=? AND msg_index=?",
              msg.msgType,
              msg.targetId,
              msg.getMessageIndex().getIndexValue())
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void deleteChatImages(int msgType, long targetId) {
    if (!Cache.isInitialized()) return;

    new Delete().from(ChatImage.class)
        .where("msg_type=? AND target_id=?", msgType, targetId)
        .execute();
  }

  public static void saveChatImage(final ChatMessage msg) {
    if (!Cache.isInitialized()) return;

    // The lookup and the write run on the executor, so the row may not be present yet when this
    // method returns.
    BackgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          ChatImage chatImage = getChatImage(msg.msgType, msg.targetId, msg.getMessageIndex().getIndexValue());
          if (chatImage != null) {
            // An existing row keeps its key columns; only url, timestamp and show_origin are
            // overwritten, with the boolean stored as 1 or 0.
            new Update(ChatImage.class).set("url=?, timestamp=?, show_origin=? ",
                msg.content, msg.timestamp, msg.showOrigin? 1 : 0)
                .where("msg_type=? AND target_id=? AND msg_index=?",
                    msg.msgType, msg.targetId, msg.getMessageIndex().getIndexValue())
                .execute();
          } else {
            // The lookup above used the raw index value, but the new row gets its index through
            // setMsgIndex with the index object itself.
            chatImage = new ChatImage();
            chatImage.msgType = msg.msgType;
            chatImage.targetId = msg.targetId;
            chatImage.timestamp = msg.timestamp;
            chatImage.url = msg.content;
            chatImage.setMsgIndex(msg.getMessageIndex());
            chatImage.showOrigin = msg.showOrigin? 1 : 0;
            chatImage.save();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Like updateImageUrl, this changes nothing if no row exists yet for the key.
   */
  public static void updateShowOrigin(int msgType, long targetId, long msgIndex, boolean showOrigin) {
    if (!Cache.isInitialized()) return;

    try {
      new Update(ChatImage.class)
          .set("show_origin=?", showOrigin? 1 : 0)
          .where("msg_type=? AND target_id=? AND msg_index=?",
              msgType, targetId, msgIndex)
          .execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

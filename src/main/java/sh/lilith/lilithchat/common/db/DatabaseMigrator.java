package sh.lilith.lilithchat.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import java.util.Locale;

import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.MultiUserConfig;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.pojo.ShareMessageChannel;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.logger.LogItem;

/**Database migration helper class.
 */
public class DatabaseMigrator {

    /**
     * Any database already open is disposed first, so switching users reopens a different file.
     * For uid 42 and token "abcdef" the name is "42_abcd_lilithchat.db"; with a null, empty or
     * shorter token it is "42_lilithchat.db".
     */
    public static void initDatabase(Context context, long uid, String token){
        if(Cache.isInitialized()){
            Cache.dispose();
        }

        Configuration.Builder builder = createConfigurationBuilder(context);
        if (TextUtils.isEmpty(token) || token.length() < 4) {
            builder.setDatabaseName(String.format(Locale.getDefault(), "%2$d_%1$s", "lilithchat.db", uid));
        } else {
            String tag = token.substring(0, 4);
            builder.setDatabaseName(String.format(Locale.getDefault(), "%3$d_%2$s_%1$s", "lilithchat.db", tag, uid));
        }

        ActiveAndroid.initialize(builder.create());

        // These steps run after initialize because they need the open database. Each is skipped if
        // its column or index already exists, and the defaults fill the new column in existing
        // rows.
        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "uid", "long", "0");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "user_basic_info2", "sub_title_list", "TEXT", "''");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "user_basic_info2", "avatar_frame_url", "TEXT", "''");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "user_basic_info2", "bubble_configs_json", "TEXT", "''");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "user_basic_info2", "vip_level", "INTEGER", "0");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "user_basic_info2", "guild_json", "TEXT", "''");
        // Unique index on conversation_message (msg_type, sender_id)
        createUniqueIndex(ActiveAndroid.getDatabase(), "llc_unx_conversation_message", "conversation_message", new String[] {"msg_type", "sender_id"});
        addColumnIfMissing(ActiveAndroid.getDatabase(), "chat_image", "show_origin", "int", "0");

        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "last_msg_id", "long", "0");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "last_read_msg_id", "long", "0");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "available", "int", "1");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "notify_msg_index_list", "TEXT", "''");
        addColumnIfMissing(ActiveAndroid.getDatabase(), "conversation_message", "active_timestamp", "long", "0");
    }
    
    /**
     * Looks the name up in sqlite_master with bound arguments and returns true if at least one
     * table row matches. Query errors are logged and reported as false.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            String sql = "SELECT name FROM sqlite_master WHERE type=? AND name=?";
            cursor = db.rawQuery(sql, new String[] {"table", tableName});
            if (cursor == null) {
                return false;
            }
            else if (!cursor.moveToNext()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            String name;
            while (cursor.moveToNext()) {
                name = AppUtils2.getStringColumn(cursor, "name");
                if (columnName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The table, column, type and default are spliced into the SQL text, so the default must
     * already be a valid SQL literal, such as "''" or "0". Returns false when the column exists
     * and true otherwise, even if the ALTER throws and the error is only logged.
     */
    public static boolean addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) {
        // Query whether the column exists
        if (columnExists(db, tableName, columnName)) {
            return false;
        }
        try {
            if (defaultValue != null) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue);
            }
            else {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean indexExists(SQLiteDatabase db, String indexName) {
        Cursor cursor = db.rawQuery("PRAGMA index_info(" + indexName + ")", null);
        if (cursor == null) {
            return false;
        }
        boolean exist;
        try {
            exist = cursor.moveToNext();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            cursor.close();
        }
        return exist;
    }

    /**
     * Returns false if the index already exists or if creation throws. Creation throws, for
     * example, when the table already holds duplicate values in the listed columns.
     */
    public static boolean createUniqueIndex(SQLiteDatabase db, String indexName, String tableName, String[] columnList) {
        if (indexExists(db, indexName)) {
            return false;
        }
        try {
            String columns = TextUtils.join(", ", columnList);
            db.execSQL("CREATE UNIQUE INDEX " + indexName + " ON " + tableName + "(" + columns + ");");
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Declares schema version 31 and registers every model class whose table ActiveAndroid
     * manages. initDatabase adds the database name to this builder before it is built.
     */
    static public Configuration.Builder createConfigurationBuilder(Context context){
        return new Configuration.Builder(context)
                .setDatabaseVersion(31)
                .addModelClass(ConversationMessage.class)
                .addModelClass(ChatImage.class)
                .addModelClass(UnreadCount.class)
                .addModelClass(ChatMessageExt.class)
                .addModelClass(GroupMemberInfo.class)
                .addModelClass(UserBasicInfo.class)
                .addModelClass(ChatMessageTableInfo.class)
                .addModelClass(LogItem.class)
                .addModelClass(MultiUserConfig.class)
                .addModelClass(ShareMessage.class)
                .addModelClass(ShareMessageChannel.class);
    }
}

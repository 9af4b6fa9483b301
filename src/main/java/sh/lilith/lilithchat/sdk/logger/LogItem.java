/*
 * Defines the stored log record: an ActiveAndroid model mapped to the chat_logger table, holding a
 * type, a timestamp and the log text, which can also travel through a Parcel. The nested LogBatch
 * gathers records read from the table and turns them into one upload JSON object with device and
 * environment fields. It also returns the records' row ids, so they can be deleted after a
 * successful upload.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.DeviceInfo;

@Table(name = "chat_logger")
public class LogItem extends Model implements Parcelable {

    /**
     * Record category; LogItemDao writes and filters on type 2.
     */
    @Column(name = "type")
    private int type;

    /**
     * Milliseconds from System.currentTimeMillis when the record is saved through
     * LoggerManager.report.
     */
    @Column(name = "timestamp")
    private long timeStamp;

    /**
     * Expected to hold one JSON object as text; buildJson parses it and skips the record when
     * parsing fails.
     */
    @Column(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getType() {
        return type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order type, timeStamp, text must match the reads in the Parcel constructor;
     * changing one side alone garbles items read back. The database row id is not part of the
     * parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(timeStamp);
        dest.writeString(text);
    }

    /**
     * No-argument constructor, used by LogItemDao before it sets the fields.
     */
    public LogItem() {
        super();
    }

    public LogItem(int type, long timeStamp, String text) {
        super();
        this.type = type;
        this.timeStamp = timeStamp;
        this.text = text;
    }

    private LogItem(Parcel in) {
        type = in.readInt();
        timeStamp = in.readLong();
        text = in.readString();
    }

    public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>() {
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    /**
     * Holds the items for one upload. The item list is synchronized, and the context is held
     * weakly so a batch does not keep it alive.
     */
    public static class LogBatch {

        private WeakReference<Context> contextRef = null;

        private final List<LogItem> items;

        public LogBatch(Context context) {
            items = Collections.synchronizedList(new ArrayList<LogItem>());
            contextRef = new WeakReference<Context>(context);
        }

        /**
         * Appends rather than replaces; null or empty input is ignored, and the batch is returned
         * for chaining.
         */
        public LogBatch addItems(List<LogItem> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            return this;
        }

        /**
         * Returns null for an empty batch. extraParams entries are written first, so any fixed key
         * below with the same name overwrites them. The context-based fields are added only while
         * the weakly held context still exists.
         */
        public JSONObject buildJson(Map<String, String> extraParams) {
            if (items.isEmpty()) {
                return null;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                if (extraParams != null && !extraParams.isEmpty()) {
                    Set<String> keySet = extraParams.keySet();
                    for (String key : keySet) {
                        jsonObject.put(key, extraParams.get(key));
                    }
                }
                jsonObject.put("version", 1);
                jsonObject.put("game_id", "");
                jsonObject.put("idfa", "");
                jsonObject.put("os_type", "android");
                jsonObject.put("os_version", DeviceProfile.getOsVersion());
                jsonObject.put("device_model", DeviceProfile.getDeviceModel());
                jsonObject.put("client_type", "game");
                jsonObject.put("env_id", AccessManager.getInstance().getEnvId());
                jsonObject.put("access_type", AccessManager.getInstance().getAccessType());
                Context context = null;
                if (contextRef != null) {
                    context = contextRef.get();
                }
                if (context != null) {
                    jsonObject.put("package_name", context.getPackageName());
                    jsonObject.put("app_version", DeviceProfile.getAppVersion(context));
                    jsonObject.put("android_id", DeviceInfo.getAndroidId(context));
                    jsonObject.put("google_aid", LilithChatInternal.getGoogleAid());
                    jsonObject.put("lang", DeviceProfile.getLanguage(context));
                }
                // Each distinct non-empty text goes into content once, parsed as a JSON object.
                // Repeated texts and texts that fail to parse are skipped. Example: two identical
                // JSON texts plus one non-JSON string yield a content array of one element.
                JSONArray contentArray = new JSONArray();
                Set<String> sended = new HashSet<String>();
                for (LogItem item : items) {
                    if (item != null) {
                        String text = item.getText();
                        if (!TextUtils.isEmpty(text)) {
                            if (!sended.contains(text)) {
                                try {
                                    contentArray.put(new JSONObject(text));
                                    sended.add(text);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                jsonObject.put("content", contentArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Returns the ids of every non-null item, including those whose text buildJson skipped, so
         * a successful upload deletes them too. Returns null for an empty batch.
         */
        public Set<Long> getItemIds() {
            if (items.isEmpty()) {
                return null;
            }
            Set<Long> keys = new HashSet<Long>();
            for (LogItem item : items) {
                if (item != null) {
                    keys.add(item.getId());
                }
            }
            return keys;
        }
    }
}

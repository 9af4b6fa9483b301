/*
 * Declares the read side of a message store: counting, range, around-target and by-time queries,
 * each answering through a callback, together with a Parcelable, React-mappable page position
 * result.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.ReactMappable;
import sh.lilith.lilithchat.react.util.RNMapFactory;

public interface IChatMessageStorageReadable extends StorageRootListener {

    void countMessages(MsgStorageKey key, CountCallback callback);

    void queryRange(MsgStorageKey key, IChatMessageRange range, PageCallback callback);

    void queryAround(MsgStorageKey key, ChatMessage target, int preceding, boolean favored, PageCallback callback);

    void queryByTime(MsgStorageKey key, long timestamp, PageCallback callback);

    /**
     * A query calls onMessage once per message, then onComplete once; the compat manager reports
     * empty or failed queries as onComplete(0, null, null, null).
     */
    interface PageCallback {

        void onMessage(ChatMessage message);

        void onComplete(int messageCount, ChatMessage headMessage, ChatMessage tailMessage, ChatMessagePagePosition position);

    }

    /**
     * Page bounds returned with a query: whether the page reaches either end, whether neighbouring
     * messages are valid locally, and the messages at each end.
     */
    final class ChatMessagePagePosition implements Parcelable, ReactMappable {

        public boolean reachesHead;
        public boolean reachesTail;
        public boolean isPreviousValidInLocal;
        public boolean isPostValidInLocal;
        public ChatMessage headMessage;
        public ChatMessage tailMessage;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Booleans are written as ints 1 or 0; the order must match the Parcel constructor
            // below.
            parcel.writeInt(toInt(reachesHead));
            parcel.writeInt(toInt(reachesTail));
            parcel.writeInt(toInt(isPreviousValidInLocal));
            parcel.writeInt(toInt(isPostValidInLocal));
            parcel.writeParcelable(headMessage, 0);
            parcel.writeParcelable(tailMessage, 0);
        }

        /**
         * Fills the fields from a React map; head and tail messages are replaced only when their
         * keys hold a map, so earlier values otherwise stay.
         */
        public void build(ReadableMap map) {
            reachesHead = RNMapFactory.getBoolean(map, "reachesHead");
            reachesTail = RNMapFactory.getBoolean(map, "reachesTail");
            isPreviousValidInLocal = RNMapFactory.getBoolean(map, "isPreviousValidInLocal");
            isPostValidInLocal = RNMapFactory.getBoolean(map, "isPostValidInLocal");
            ReadableMap headMessageMap = RNMapFactory.getMap(map, "headMessage");
            if (headMessageMap != null) {
                headMessage = new ChatMessage();
                headMessage.build(headMessageMap);
            }
            ReadableMap tailMessageMap = RNMapFactory.getMap(map, "tailMessage");
            if (tailMessageMap != null) {
                tailMessage = new ChatMessage();
                tailMessage.build(tailMessageMap);
            }
        }

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = RNMapFactory.createMap();
            if (map == null) {
                return null;
            }

            map.putBoolean("reachesHead", reachesHead);
            map.putBoolean("reachesTail", reachesTail);
            map.putBoolean("isPreviousValidInLocal", isPreviousValidInLocal);
            map.putBoolean("isPostValidInLocal", isPostValidInLocal);

            // Null end messages are left out of the map.
            if (headMessage != null) map.putMap("headMessage", headMessage.toWritableMap());
            if (tailMessage != null) map.putMap("tailMessage", tailMessage.toWritableMap());

            return map;
        }

        public ChatMessagePagePosition() {
        }

        private ChatMessagePagePosition(Parcel parcel) {
            reachesHead = toBoolean(parcel.readInt());
            reachesTail = toBoolean(parcel.readInt());
            isPreviousValidInLocal = toBoolean(parcel.readInt());
            isPostValidInLocal = toBoolean(parcel.readInt());
            headMessage = parcel.readParcelable(ChatMessage.class.getClassLoader());
            tailMessage = parcel.readParcelable(ChatMessage.class.getClassLoader());
        }

        private static int toInt(boolean value) {
            return value ? 1 : 0;
        }

        private static boolean toBoolean(int value) {
            // Only 1 reads as true; any other int reads as false.
            return value == 1;
        }

        public static final Parcelable.Creator<ChatMessagePagePosition> CREATOR = new Parcelable.Creator<ChatMessagePagePosition>() {

            @Override
            public ChatMessagePagePosition createFromParcel(Parcel parcel) {
                return new ChatMessagePagePosition(parcel);
            }

            @Override
            public ChatMessagePagePosition[] newArray(int i) {
                return new ChatMessagePagePosition[i];
            }
        };
    }

}

/*
 * Routes chat message storage calls to one of two backends: a database store, created lazily,
 * while the SDK proto version code is 1, and otherwise a store built once in the constructor. The
 * singleton also hands out the index and range factories, whose ChatMessageIndex packs a type tag
 * above a 49-bit index inside one long. setStorageRoot records the context and user id so that a
 * database store created later is rooted as it is created. Clearing, closing and counting reach
 * both stores while the database is active, and queryRange rewrites type 1 indices to the active
 * store's type before choosing where to send the query.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.sdk.SdkSettings;

public class ChatMessageStorageManagerCompat implements ChatMessageStorage, MessageStorageContext {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built object.
     */
    private static volatile ChatMessageStorageManagerCompat instance;
    /**
     * Written last in setStorageRoot; getStorage reads it to decide whether a newly created
     * database store must be rooted at once.
     */
    private volatile boolean initialized = false;
    /**
     * Held weakly, so get() may return null once the context has been collected.
     */
    private WeakReference<Context> context;
    private long userId;
    private final ChatMessageIndexFactory indexFactory;
    private final ChatMessageRangeFactory rangeFactory;

    /**
     * Built in the constructor with this manager as its MessageStorageContext, and rooted by every
     * setStorageRoot call whichever store is active.
     */
    private final ChatMessageStorage fallbackStorage;
    /**
     * Created on first need in getStorage and published only after any rooting; volatile for the
     * unlocked first check.
     */
    private volatile ChatMessageStorage dbStorage;

    private ChatMessageStorageManagerCompat() {
        indexFactory = new IndexFactory();
        rangeFactory = new RangeFactory(indexFactory);
        fallbackStorage = new ChatMessageStorageManager(this);
    }

    /**
     * Double-checked locking: the unlocked check skips the monitor once the instance exists, and
     * the locked check stops two threads from each building one.
     */
    public static ChatMessageStorageManagerCompat getInstance() {
        if (instance == null) {
            synchronized (ChatMessageStorageManagerCompat.class) {
                if (instance == null) {
                    instance = new ChatMessageStorageManagerCompat();
                }
            }
        }
        return instance;
    }

    /**
     * The proto version code is read again on every call, so a change of that setting switches
     * later calls to the other store. With code 1 the database store is built once under this
     * object's lock; if setStorageRoot has already run, it is rooted with the saved context and
     * user id before other threads can see it.
     */
    private ChatMessageStorage getStorage() {
        if (SdkSettings.getInstance().getProtoVersionCode() == 1) {
            if (dbStorage == null) {
                synchronized (this) {
                    if (dbStorage == null) {
                        ChatMessageStorage created = new ChatMessageDbStorageManager(this);
                        if (this.initialized) created.setStorageRoot(context.get(), userId);
                        dbStorage = created;
                    }
                }
            }
            return dbStorage;
        } else {
            return fallbackStorage;
        }
    }

    // ChatMessageStorage interface

    @Override
    public ChatMessageIndexFactory getIndexFactory() {
        return indexFactory;
    }

    @Override
    public ChatMessageRangeFactory getRangeFactory() {
        return rangeFactory;
    }


    @Override
    public void updateMessage(final ChatMessage message, final ChatMessageStorageWriter.MessageCallback callback) {
        getStorage().updateMessage(message, callback);
    }

    @Override
    public void setStorageRoot(Context context, long userId) {

        // The file storage is always initialized, the database storage only when it is the active one.
        fallbackStorage.setStorageRoot(context, userId);

        // On a first setStorageRoot this call may create the database store; initialized is still
        // false here, so creation does not root it and the next line does.
        StorageRootListener storage = getStorage();
        // Identity comparison is how every method tells that the database store is the active one.
        if (storage == dbStorage) storage.setStorageRoot(context, userId);

        // Saved so a database store created later by getStorage can be rooted with the same
        // values; the flag is set after them so readers never pair it with stale ones.
        this.context = new WeakReference<>(context);
        this.userId = userId;
        this.initialized = true;

    }

    @Override
    public void markMessageUpdated(ChatMessage message) {
        getStorage().markMessageUpdated(message);
    }

    /**
     * The database store is cleared only while it is active, but the fallback store is always
     * cleared, so messages held in either are removed.
     */
    @Override
    public void clearMessages(MsgStorageKey key) {
        ChatMessageStorageWriter writer = getStorage();
        if (writer == dbStorage) writer.clearMessages(key);

        fallbackStorage.clearMessages(key);
    }

    /**
     * Builds one task per store, with the fallback count at index 0 and the database count at
     * index 1 only while the database is active, waits for all through Task2.all and reports the
     * sum. Example: fallback 3 and database 5 report 8; with the fallback store alone, its 3 is
     * reported as is.
     */
    @Override
    public void countMessages(final MsgStorageKey key, final CountCallback callback) {
        ChatMessageStorage storage = getStorage();
        Task2<Integer> tasks[];
        if (storage == dbStorage) {
            tasks = new Task2[2];
            tasks[1] = Task2.create(new Loader<Integer>() {
                @Override
                public void load(final ValueCallback2<Integer> callback) {
                    storage.countMessages(key, new CountCallback() {
                        @Override
                        public void onCount(int count) {
                            callback.accept(count);
                        }
                    });
                }
            });
        } else {
            tasks = new Task2[1];
        }
        tasks[0] = Task2.create(new Loader<Integer>() {
            @Override
            public void load(final ValueCallback2<Integer> callback) {
                fallbackStorage.countMessages(key, new CountCallback() {
                    @Override
                    public void onCount(int count) {
                        callback.accept(count);
                    }
                });
            }
        });

        // Sums the counts of all storages
        Task2.all(tasks).then(new ResultMapper<Object[]>() {
            @Override
            public Integer[] apply(Object[] values) {
                int result = 0;
                // A null or empty result array reports 0.
                if (values != null && values.length > 0) {
                    for (Object value : values) {
                        result += (Integer) value;
                    }
                }
                // A null callback is allowed; the counts are then summed and dropped.
                if (callback != null) callback.onCount(result);
                // The mapper's value is not used; the sum leaves only through the callback.
                return null;
            }
        });
    }

    /**
     * Indices of type 1 are changed in place on the caller's range objects to the active store's
     * type before dispatch. On the database path a count range goes to the store named by the
     * start index type (2 database, 0 fallback); a range between two indices goes there only when
     * both ends share a type, and a null end or mixed types complete at once with no messages. Any
     * exception thrown while routing, such as from a null start, is printed and also ends in an
     * empty completion.
     */
    @Override
    public void queryRange(MsgStorageKey key, IChatMessageRange range, final IChatMessageStorageReadable.PageCallback callback) {
        IChatMessageStorageReadable storage = getStorage();
        try {
            IChatMessageIndex start = range.getStart();
            IChatMessageIndex end = range.getEnd();

            if (storage == dbStorage) {

                // Type 1 indices are read as database indices (type 2)
                if (start != null && start.getType() == 1) {
                    start.setType(2);
                }
                if (end != null && end.getType() == 1) {
                    end.setType(2);
                }

                // Only this flag is tested; FLAG_PRESERVE_HEAD_WHEN_OVER_LIMIT is left for the
                // chosen store to act on.
                if ((range.getFlag() & IChatMessageRange.FLAG_COUNT_IS_SPECIFIED) == IChatMessageRange.FLAG_COUNT_IS_SPECIFIED) {
                    switch (start.getType()) {
                        case 2:
                            storage.queryRange(key, range, new IChatMessageStorageReadable.PageCallback() {

                                // Messages are buffered and replayed to the caller inside
                                // onComplete, so the caller gets them only once the database query
                                // has finished.
                                private final List<ChatMessage> messages = new ArrayList<>();

                                @Override
                                public void onMessage(ChatMessage message) {
                                    messages.add(message);
                                }

                                @Override
                                public void onComplete(int count, ChatMessage headMessage, ChatMessage tailMessage, IChatMessageStorageReadable.ChatMessagePagePosition position) {
                                    // With a null callback the database results are collected and
                                    // dropped.
                                    if (callback != null) {

                                        for (ChatMessage message : messages) {
                                            callback.onMessage(message);
                                        }

                                        callback.onComplete(count, headMessage, tailMessage, position);
                                    }
                                }
                            });
                            break;
                        case 0:
                            fallbackStorage.queryRange(key, range, callback);
                            break;
                    }
                }
                else if (end != null && start.getType() == end.getType()) {
                    switch (start.getType()) {
                        case 2:
                            // Sent to the database field directly; on this path it is the same
                            // object as storage.
                            dbStorage.queryRange(key, range, callback);
                            break;
                        case 0:
                            fallbackStorage.queryRange(key, range, callback);
                            break;
                    }
                } else {
                    // No result
                    if (callback != null) callback.onComplete(0, null, null, null);
                }
            } else {
                // Type 1 indices are read as file indices (type 0)
                if (start.getType() == 1) {
                    start.setType(0);
                }

                if (end != null && end.getType() == 1) {
                    end.setType(0);
                }

                storage.queryRange(key, range, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onComplete(0, null, null, null);
        }


    }

    @Override
    public void queryAround(MsgStorageKey key, ChatMessage target, int preceding, boolean favored, IChatMessageStorageReadable.PageCallback callback) {
        getStorage().queryAround(key, target, preceding, favored, callback);
    }

    @Override
    public void queryByTime(MsgStorageKey key, long timestamp, IChatMessageStorageReadable.PageCallback callback) {
        getStorage().queryByTime(key, timestamp, callback);
    }

    @Override
    public void insertMessage(ChatMessage message, ChatMessageStorageWriter.MessageCallback callback) {
        getStorage().insertMessage(message, callback);
    }

    @Override
    public void groupMessages(List<ChatMessage> list, ChatMessageStorageWriter.MessageListCallback callback) {
        getStorage().groupMessages(list, callback);
    }

    @Override
    public void updateMessageFlags(ChatMessage message) {
        getStorage().updateMessageFlags(message);
    }

    /**
     * Same pattern as clearMessages: the database store is closed only while active, the fallback
     * store always.
     */
    @Override
    public void closeStorage(MsgStorageKey key) {
        ChatMessageStorageWriter writer = getStorage();
        if (writer == dbStorage) writer.closeStorage(key);

        fallbackStorage.closeStorage(key);
    }

    @Override
    public void saveMessageExtra(MsgStorageKey key, IChatMessageIndex index, String field, long value) {
        getStorage().saveMessageExtra(key, index, field, value);
    }

    // ChatMessageIndex implementation

    private static class ChatMessageIndex implements IChatMessageIndex {
        /**
         * Bit set tested in compareTo: FLAG_IS_SPECIFIED (1) and FLAG_IS_HEAD (2).
         */
        private int flag;
        private int offset;
        /**
         * Packed value: bits 49 and up hold the type, the low 49 bits the index.
         */
        private long indexValue;

        /**
         * Takes an already packed value as is; used for sequences, maps and parcels.
         */
        private ChatMessageIndex(int flag, long indexValue, int offset) {
            this.flag = flag;
            this.offset = offset;
            this.indexValue = indexValue;
        }

        /**
         * Example: type 2 with index 5 gives 2 << 49 | 5 = 0x4000000000005, so getType returns 2
         * and getIndex 5; an index above 49 bits would spill into the type bits.
         */
        private ChatMessageIndex(int type, int flag, long indexValue, int offset) {
            this(flag, indexValue | (((long) type) << MESSAGE_INDEX_SHIFT), offset);
        }

        @Override
        public int getFlag() {
            return flag;
        }

        @Override
        public long getIndexValue() {
            return indexValue;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public int getType() {
            // Unsigned shift, so a set top bit does not sign-extend into the type.
            return (int) (indexValue >>> MESSAGE_INDEX_SHIFT);
        }

        @Override
        public long getIndex() {
            return indexValue & MESSAGE_INDEX_MASK;
        }

        @Override
        public void setType(int type) {
            // Keeps the low 49 bits and replaces the type; this changes equals and hashCode for an
            // index already stored in a hashed collection.
            this.indexValue = getIndex() | (((long) type) << MESSAGE_INDEX_SHIFT);
        }

        /**
         * Returns Integer.MAX_VALUE when either side has type 1 or the pair cannot be ordered.
         * Different types order by type. With equal flags, specified indices compare index plus
         * offset, and others compare offsets alone. With unequal flags, only the head/tail cases
         * below with offsets on the fitting side of zero give 1 or -1.
         */
        @Override
        public int compareTo(IChatMessageIndex other) {
            if (other == null) return 1;

            // Integer.MAX_VALUE is returned for indices that cannot be ordered
            if (this.getType() != 1 && other.getType() != 1) {

                if (this.getType() > other.getType()) {
                    return 1;
                }
                else if (this.getType() < other.getType()) {
                    return -1;
                }
                else {

                    if (this.getFlag() == other.getFlag()) {
                        // Flags are equal here, so testing only this side's flag covers both
                        // sides.
                        if ((this.flag & COMBINED_FLAG_SPECIFIED) == COMBINED_FLAG_SPECIFIED) {
                            // Example: index 10 with offset 2 against index 11 with offset 0 gives
                            // 12 against 11, so 1.
                            final long myOrder = this.getIndex() + this.getOffset();
                            final long otherOrder = other.getIndex() + other.getOffset();

                            if (myOrder > otherOrder) {
                                return 1;
                            } else if (myOrder < otherOrder) {
                                return -1;
                            } else {
                                return 0;
                            }
                        } else {
                            if (this.getOffset() > other.getOffset()) {
                                return 1;
                            } else if (this.getOffset() < other.getOffset()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    } else {
                        if ((this.flag & COMBINED_FLAG_SPECIFIED) == COMBINED_FLAG_SPECIFIED) {
                            // A specified index sorts after a head index whose offset is zero or
                            // below.
                            if ((other.getFlag() & FLAG_IS_HEAD) == FLAG_IS_HEAD) {
                                if (other.getOffset() <= 0) {
                                    return 1;
                                }
                            }
                            else if ((other.getFlag() & FLAG_IS_HEAD) == 0) {
                                // A specified index sorts before a tail index whose offset is zero
                                // or above.
                                if (other.getOffset() >= 0) {
                                    return -1;
                                }
                            }
                        } else {
                            if ((this.flag & FLAG_IS_HEAD) == 0) {
                                // Mirror of the cases above, seen from a tail or head index on
                                // this side.
                                if (this.offset >= 0) {
                                    return 1;
                                }
                            }
                            else if ((this.flag & FLAG_IS_HEAD) == FLAG_IS_HEAD) {
                                if (this.offset <= 0) {
                                    return -1;
                                }
                            }
                        }
                    }
                }

            }

            return Integer.MAX_VALUE;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Field order must match the Parcel constructor below.
            parcel.writeInt(flag);
            parcel.writeLong(indexValue);
            parcel.writeInt(offset);
        }

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = RNMapFactory.createMap();
            if (map == null) {
                return null;
            }

            map.putInt("flag", flag);
            // Stored as a double because React maps carry no long; values under 2^53, which
            // includes every type below 16 over a 49-bit index, survive the round trip exactly.
            map.putDouble("indexValue", indexValue);
            map.putInt("offset", offset);

            return map;
        }

        private ChatMessageIndex(Parcel parcel) {
            flag = parcel.readInt();
            indexValue = parcel.readLong();
            offset = parcel.readInt();
        }

        @Override
        public int hashCode() {
            // Low 32 bits of the packed value mixed with the offset and the flag; equal indices
            // always hash alike.
            return (int) indexValue ^ offset ^ flag;
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || (!(obj instanceof ChatMessageIndex))) return false;

            ChatMessageIndex other = (ChatMessageIndex) obj;
            return other.flag == this.flag
                    && other.indexValue == this.indexValue
                    && other.offset == this.offset;
        }

        public static final Creator<ChatMessageIndex> CREATOR = new Creator<ChatMessageIndex>() {
            @Override
            public ChatMessageIndex createFromParcel(Parcel parcel) {
                return new ChatMessageIndex(parcel);
            }

            @Override
            public ChatMessageIndex[] newArray(int i) {
                return new ChatMessageIndex[i];
            }
        };
    }


    /**
     * Maps each factory method to a type tag: positions get 0, values get 2 and offsets get 1.
     */
    private static class IndexFactory implements ChatMessageIndexFactory {

        @Override
        public IChatMessageIndex indexFromPosition(int position, int flag, int offset) {
            return new ChatMessageIndex(0, flag, position, offset);
        }

        @Override
        public IChatMessageIndex indexFromValue(long value, int flag, int offset) {
            return new ChatMessageIndex(2, flag, value, offset);
        }

        @Override
        public IChatMessageIndex indexFromOffset(long offset, int flag, int preservedOffset) {
            // The offset argument becomes the index part and preservedOffset becomes the index's
            // offset.
            return new ChatMessageIndex(1, flag, offset, preservedOffset);
        }

        @Override
        public IChatMessageIndex indexFromPositionAndValue(int type, long position, int flag, int offset) {
            return new ChatMessageIndex(type, flag, position, offset);
        }

        /**
         * The value must already carry its type bits; nothing is added.
         */
        @Override
        public IChatMessageIndex indexFromSequence(long indexValue, int flag, int offset) {
            return new ChatMessageIndex(flag, indexValue, offset);
        }

        /**
         * Reverses toWritableMap; the double read back is truncated to a long.
         */
        @Override
        public IChatMessageIndex indexFromMap(ReadableMap map) {
            if (map == null) {
                return null;
            }

            int flag = RNMapFactory.getInt(map, "flag");
            long indexValue = (long) RNMapFactory.getDouble(map, "indexValue");
            int offset = RNMapFactory.getInt(map, "offset");

            return new ChatMessageIndex(flag, indexValue, offset);
        }
    }


    // ChatMessageRange implementation

    private static class ChatMessageRange implements IChatMessageRange {
        /**
         * Null on count ranges, which have only a start.
         */
        private IChatMessageIndex start;
        private IChatMessageIndex end;
        /**
         * Meaningful only when flag carries FLAG_COUNT_IS_SPECIFIED; between ranges leave it 0.
         */
        private int count;
        private int flag;

        private ChatMessageRange(IChatMessageIndex start, IChatMessageIndex end, int count, int flag) {
            this.start = start;
            this.end = end;
            this.count = count;
            this.flag = flag;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public IChatMessageIndex getEnd() {
            return end;
        }

        @Override
        public int getFlag() {
            return flag;
        }

        @Override
        public IChatMessageIndex getStart() {
            return start;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Write order must match the Parcel constructor below.
            parcel.writeParcelable(start, i);
            parcel.writeParcelable(end, i);
            parcel.writeInt(count);
            parcel.writeInt(flag);
        }

        @Override
        public WritableMap toWritableMap() {
            WritableMap map = RNMapFactory.createMap();
            if (map == null) {
                return null;
            }

            // Null ends are left out of the map rather than written as empty entries.
            if (start != null) {
                map.putMap("start", start.toWritableMap());
            }
            if (end != null) {
                map.putMap("end", end.toWritableMap());
            }
            map.putInt("count", count);
            map.putInt("flag", flag);

            return map;
        }

        private ChatMessageRange(Parcel parcel) {
            start = parcel.readParcelable(ChatMessageRange.class.getClassLoader());
            end = parcel.readParcelable(ChatMessageRange.class.getClassLoader());
            count = parcel.readInt();
            flag = parcel.readInt();
        }

        /**
         * Count range: end stays null and FLAG_COUNT_IS_SPECIFIED is always set, which queryRange
         * uses to pick the count path.
         */
        private ChatMessageRange(IChatMessageIndex start, int count, boolean preserveHead) {
            this.start = start;
            this.count = count;
            this.flag = FLAG_COUNT_IS_SPECIFIED;
            if (preserveHead) this.flag |= FLAG_PRESERVE_HEAD_WHEN_OVER_LIMIT;
        }

        /**
         * Between range: count stays 0 and the count flag is cleared.
         */
        private ChatMessageRange(IChatMessageIndex start, IChatMessageIndex end, boolean preserveHead) {
            this.start = start;
            this.end = end;
            this.flag = 0;
            if (preserveHead) this.flag |= FLAG_PRESERVE_HEAD_WHEN_OVER_LIMIT;
        }

        public static final Creator<ChatMessageRange> CREATOR = new Creator<ChatMessageRange>() {
            @Override
            public ChatMessageRange createFromParcel(Parcel parcel) {
                return new ChatMessageRange(parcel);
            }

            @Override
            public ChatMessageRange[] newArray(int count) {
                return new ChatMessageRange[count];
            }
        };
    }


    private static class RangeFactory implements ChatMessageRangeFactory {

        private ChatMessageIndexFactory indexFactory;

        RangeFactory(ChatMessageIndexFactory indexFactory) {
            this.indexFactory = indexFactory;
        }

        @Override
        public IChatMessageRange rangeFromCount(IChatMessageIndex start, int count) {
            return new ChatMessageRange(start, count, false);
        }

        @Override
        public IChatMessageRange rangeBetween(IChatMessageIndex start, IChatMessageIndex end) {
            return new ChatMessageRange(start, end, false);
        }

        /**
         * headLeading sets FLAG_PRESERVE_HEAD_WHEN_OVER_LIMIT.
         */
        @Override
        public IChatMessageRange rangeFromCountWithFlag(IChatMessageIndex start, int count, boolean headLeading) {
            return new ChatMessageRange(start, count, headLeading);
        }

        /**
         * The flag is taken from the map as stored, so a count range keeps its count flag after a
         * round trip.
         */
        @Override
        public IChatMessageRange rangeFromMap(ReadableMap map) {
            if (map == null) {
                return null;
            }

            IChatMessageIndex start = indexFactory.indexFromMap(RNMapFactory.getMap(map, "start"));
            IChatMessageIndex end = indexFactory.indexFromMap(RNMapFactory.getMap(map, "end"));
            int count = RNMapFactory.getInt(map, "count");
            int flag = RNMapFactory.getInt(map, "flag");

            return new ChatMessageRange(start, end, count, flag);
        }
    }
}

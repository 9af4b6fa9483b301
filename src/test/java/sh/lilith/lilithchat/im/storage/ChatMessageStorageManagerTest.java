package sh.lilith.lilithchat.im.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;

/** The file store: history written in one run reads back by range in the next. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStorageManagerTest {
    private static final long UID = 30003L;
    private final MsgStorageKey key = MsgStorageKey.create(2, 40004L);

    @Before
    public void login() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(UID, "token");
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName(UID + "_lilithchat.db").addModelClass(ChatMessageExt.class).create());
    }

    @After
    public void close() {
        Cache.dispose();
    }

    private static List<ChatMessage> read(ChatMessageStorage storage, MessageStorageContext context, IChatMessageIndex start, int count)
            throws InterruptedException {
        final List<ChatMessage> read = new ArrayList<ChatMessage>();
        final CountDownLatch done = new CountDownLatch(1);
        storage.queryRange(MsgStorageKey.create(2, 40004L), context.getRangeFactory().rangeFromCount(start, count),
                new IChatMessageStorageReadable.PageCallback() {
            @Override
            public void onMessage(ChatMessage message) {
                read.add(message);
            }

            @Override
            public void onComplete(int n, ChatMessage head, ChatMessage tail, IChatMessageStorageReadable.ChatMessagePagePosition position) {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return read;
    }

    @Test
    public void historyReadsBackByRangeAfterRestartAndSkipsDamagedEntries() throws Exception {
        ChatMessageStorageManagerCompat compat = ChatMessageStorageManagerCompat.getInstance();
        final CountDownLatch written = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            ChatMessage message = ChatMessage.makeSentChatMessage(key, UID, 1, "text " + i, null);
            message.timestamp = 1000L + i;
            compat.insertMessage(message, new ChatMessageStorageWriter.MessageCallback() {
                @Override
                public void onMessage(ChatMessage m) {
                    written.countDown();
                }
            });
        }
        assertTrue(written.await(5, TimeUnit.SECONDS));
        final CountDownLatch flushed = new CountDownLatch(1);
        compat.countMessages(key, new sh.lilith.lilithchat.im.CountCallback() {
            @Override
            public void onCount(int count) {
                assertEquals(5, count);
                flushed.countDown();
            }
        });
        assertTrue(flushed.await(5, TimeUnit.SECONDS));

        // the next run: a new store over the same user's files
        ChatMessageStorageManager restarted = new ChatMessageStorageManager(compat);
        restarted.setStorageRoot(RuntimeEnvironment.getApplication(), UID);
        ChatMessageIndexFactory indexes = compat.getIndexFactory();
        List<ChatMessage> middle = read(restarted, compat, indexes.indexFromPosition(1, IChatMessageIndex.FLAG_IS_SPECIFIED, 0), 3);
        assertEquals(3, middle.size());
        assertEquals("text 1", middle.get(0).content);
        assertEquals("text 3", middle.get(2).content);
        assertEquals(1003L, middle.get(2).timestamp);
        assertEquals(3, middle.get(2).getMessageIndex().getIndex());

        // an index entry whose checksum no longer matches is left out of the page
        File idx = new File(new File(ImageLoader.getUserDir(RuntimeEnvironment.getApplication(), UID), "2"), "40004.idx");
        RandomAccessFile file = new RandomAccessFile(idx, "rw");
        file.seek(14 + 2 * 12 + 6);
        file.writeInt(7);
        file.close();
        ChatMessageStorageManager again = new ChatMessageStorageManager(compat);
        again.setStorageRoot(RuntimeEnvironment.getApplication(), UID);
        List<ChatMessage> all = read(again, compat, indexes.indexFromPosition(0, IChatMessageIndex.FLAG_IS_SPECIFIED, 0), 5);
        assertEquals(4, all.size());
        assertEquals("text 3", all.get(2).content);
    }

    @Test
    public void databaseRangeFromAnIndexNotStoredIsEmptyAndExtrasKeepToTheirPartition() throws Exception {
        ChatMessageStorageManagerCompat compat = ChatMessageStorageManagerCompat.getInstance();
        ChatMessageDbStorageManager db = new ChatMessageDbStorageManager(compat);
        db.setStorageRoot(RuntimeEnvironment.getApplication(), UID);
        final List<ChatMessage> stored = new ArrayList<ChatMessage>();
        final CountDownLatch written = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            ChatMessage message = ChatMessage.makeSentChatMessage(key, UID, 1, "db " + i, null);
            // the third message opens the next 30-day partition, at the same row as the first
            message.timestamp = 1000L + i * 1296000000L;
            db.insertMessage(message, new ChatMessageStorageWriter.MessageCallback() {
                @Override
                public void onMessage(ChatMessage m) {
                    stored.add(m);
                    written.countDown();
                }
            });
        }
        assertTrue(written.await(5, TimeUnit.SECONDS));
        long last = stored.get(2).getMessageIndex().getIndex();
        assertEquals(1, read(db, compat, compat.getIndexFactory().indexFromValue(last, IChatMessageIndex.FLAG_IS_SPECIFIED, 0), 2).size());
        // the row after the last one holds no message
        assertEquals(0, read(db, compat, compat.getIndexFactory().indexFromValue(last + 1, IChatMessageIndex.FLAG_IS_SPECIFIED, 0), 2).size());

        db.saveMessageExtra(key, stored.get(2).getMessageIndex(), "{\"translated\":\"hola\"}", 1L);
        List<ChatMessage> all = read(db, compat, stored.get(0).getMessageIndex(), 3);
        assertNull(all.get(0).extJson);
        assertEquals("{\"translated\":\"hola\"}", all.get(2).extJson);
    }
}

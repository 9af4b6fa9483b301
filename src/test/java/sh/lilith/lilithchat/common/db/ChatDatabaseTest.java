/*
 * Exercises the chat DAOs against an ActiveAndroid database opened for each test: the conversation
 * list (order, drafts, reset and re-insert), updates of rows that share a key, summed unread
 * counts, and the last common message id kept per user. Rows are keyed by message type and target
 * id, so (2, 7L) names the one-to-one chat with user 7. The MultiUserConfigDao saves go through
 * the db thread, which waitForDbThread drains before the test reads; the other DAO calls are read
 * back at once.
 */
package sh.lilith.lilithchat.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.MultiUserConfig;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    @Before
    public void openDatabase() {
        // Only the four model classes the tests touch are registered, in a database file of its
        // own name.
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("chat_test.db")
                .addModelClass(ConversationMessage.class)
                .addModelClass(UserBasicInfo.class)
                .addModelClass(UnreadCount.class)
                .addModelClass(MultiUserConfig.class)
                .create());
    }

    @After
    public void closeDatabase() {
        // Releases the database opened in openDatabase, so the next test's initialize does not run
        // on top of it.
        Cache.dispose();
    }

    /**
     * Builds an unsaved row whose key is (type, id); the name is the only other field set.
     */
    private static ConversationMessage conversation(int type, long id, String name) {
        ConversationMessage m = new ConversationMessage();
        m.msgType = type;
        m.senderId = id;
        m.senderName = name;
        return m;
    }

    @Test
    public void conversationListIsStoredOrderedAndDeleted() {
        ConversationMessageDao.saveOrUpdateSender(conversation(2, 7L, "ann"));
        ConversationMessageDao.saveOrUpdateSender(conversation(1, 8L, "guild"));
        ConversationMessageDao.saveOrUpdateSender(conversation(5, 9L, "channel"));
        // Ann gets time 3000 and the guild 2000; the channel gets no time but is stuck, so the
        // expected order is channel 9, ann 7, guild 8.
        ConversationMessageDao.updateTimestamp(2, 7L, 3000L);
        ConversationMessageDao.updateTimestamp(1, 8L, 2000L);
        ConversationMessageDao.updateStickyByKey(5, 9L, true);
        ConversationMessageDao.updateStateAndDraft(2, 7L, 1, "see you");

        List<ConversationMessage> list = ConversationMessageDao.loadAvailableMessages();
        assertEquals(3, list.size());
        assertEquals(9L, list.get(0).senderId); // sticky first
        assertEquals(7L, list.get(1).senderId); // then the newest
        assertEquals("see you", ConversationMessageDao.findConversation(2, 7L).draft);

        // Resetting ann's conversation takes it out of the available list (3 rows down to 2);
        // insertIfAbsent then brings it back with the new name, so a reset row counts as absent.
        ConversationMessageDao.resetConversation(list.get(1));
        assertEquals(2, ConversationMessageDao.loadAvailableMessages().size());
        ConversationMessageDao.insertIfAbsent(conversation(2, 7L, "ann again"));
        assertEquals("ann again", ConversationMessageDao.findConversation(2, 7L).senderName);
        assertEquals(3, ConversationMessageDao.loadAvailableMessages().size());
    }

    @Test
    public void rowsWithTheSameKeyAreUpdatedNotAdded() {
        ConversationMessageDao.saveOrUpdateSender(conversation(2, 7L, "ann"));
        // A second save under the same key (2, 7L) replaces the name instead of adding a row.
        ConversationMessageDao.saveOrUpdateSender(conversation(2, 7L, "anna"));
        assertEquals(1, ConversationMessageDao.loadAvailableMessages().size());
        assertEquals("anna", ConversationMessageDao.findConversation(2, 7L).senderName);

        UserBasicInfo user = new UserBasicInfo();
        user.userId = 42L;
        user.nickname = "old";
        UserBasicInfoDao.saveUserBasicInfo(user);
        user.nickname = "new";
        // The subtitles are stored as a JSON array, which getSubTitles reads into a map by each
        // entry's "key".
        user.subTitleList = "[{\"key\":\"rank\",\"content\":\"Knight\",\"bg_url\":\"http://127.0.0.1/bg.png\"}]";
        UserBasicInfoDao.saveUserBasicInfo(user);
        assertEquals(1, UserBasicInfoDao.loadAllUserBasicInfo().size());
        UserBasicInfo loaded = UserBasicInfoDao.loadUserBasicInfo(42L);
        assertEquals("new", loaded.nickname);
        assertNotNull(loaded.getSubTitles().get("rank"));
        assertEquals("Knight", loaded.getSubTitles().get("rank").content);

        // Counts for the same type and id add up: 1 + 2 gives 3.
        UnreadCountDao.addUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 5L, 1);
        UnreadCountDao.addUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 5L, 2);
        assertEquals(3, UnreadCountDao.getUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 5L));
    }

    @Test
    public void lastCommonMessageIdIsKeptPerUser() throws Exception {
        // A user with nothing stored reads as -1.
        assertEquals(-1, MultiUserConfigDao.getLastCommonMsgId(7L));
        MultiUserConfigDao.saveLastCommonMsgId(7L, 100L);
        // The save runs on the db thread, so the test waits for it before saving 200 over it.
        waitForDbThread();
        MultiUserConfigDao.saveLastCommonMsgId(7L, 200L);
        MultiUserConfigDao.saveLastCommonMsgId(8L, 300L);
        waitForDbThread();
        assertEquals(200L, MultiUserConfigDao.getLastCommonMsgId(7L));
        assertEquals(300L, MultiUserConfigDao.getLastCommonMsgId(8L));
    }

    /**
     * Queues a latch release on the db thread and blocks until it runs, so saves queued there
     * before it are expected to have run when this returns.
     */
    private static void waitForDbThread() throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        BackgroundExecutor.runInDbThread(done::countDown);
        done.await();
    }
}

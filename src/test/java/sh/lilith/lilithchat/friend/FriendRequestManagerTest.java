package sh.lilith.lilithchat.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.pojo.ReceiveFriendRequest;
import sh.lilith.lilithchat.pojo.SendFriendRequest;
import sh.lilith.lilithchat.pojo.UnreadCount;

/** Friend requests to and from the user, as the chat server lists them. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestManagerTest {
    private final ChatPages pages = new ChatPages();
    private final List<Message2.MessageType> events = new ArrayList<Message2.MessageType>();
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onReceiveMessage(Message2 msg) {
            events.add(msg.type);
        }
    };

    @Before
    public void open() throws Exception {
        pages.start(10001L, "Me", "game-login-token").open();
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST, listener);
    }

    @After
    public void stop() {
        MessageDispatcher.getInstance().unregisterAllListeners(listener);
        pages.stop();
    }

    @Test
    public void requestsAreListedAndOfflineOnesCountAsUnread() throws Exception {
        pages.server.addUser(20002L, "Ann");
        pages.server.addUser(30003L, "Bo");
        pages.server.requestFriend(20002L, 10001L);
        pages.server.requestFriend(10001L, 30003L);
        final List<List<?>> loaded = new ArrayList<List<?>>();

        FriendRequestManager.getInstance().loadFriendRequests(new FriendRequestManager.FriendRequestCallback() {
            @Override
            public void onFriendRequestsLoaded(List<ReceiveFriendRequest> receiveList, List<SendFriendRequest> sendList) {
                loaded.add(receiveList);
                loaded.add(sendList);
            }
        });

        ChatPages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !loaded.isEmpty() && events.contains(Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST);
            }
        });
        ReceiveFriendRequest received = (ReceiveFriendRequest) loaded.get(0).get(0);
        assertEquals(20002L, received.getTargetId());
        assertEquals("Ann", received.getNickname());
        assertEquals(30003L, ((SendFriendRequest) loaded.get(1).get(0)).getTargetId());
        assertEquals(1, UnreadCountDao.getUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 20002L));
        assertEquals(0, UnreadCountDao.getUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, 30003L));
    }
}

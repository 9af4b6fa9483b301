package sh.lilith.lilithchat.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.pojo.ConversationMessage;

/**
 * Messages pushed by the chat server count as unread unless the user wrote them or has their chat open; the chat jumps to the first.
 * The list shows each conversation's newest message and names a group or channel it lists from a push; the game hears of them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadJumpTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        host.server.addUser(BOB, "Bob");
        chat = host.open();
        // no chat is open yet (the broker outlives the pages of earlier tests)
        ChatMessageBroker.getInstance().setCurrentStorageKey(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Pushes messages of the one-to-one chat with target, from the given senders, as the chat server does. */
    private static void push(long target, long... senders) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < senders.length; i++) {
            list.put(new JSONObject().put("msg_type", 2).put("target_id", target).put("uid", senders[i])
                    .put("nickname", senders[i] == ME ? "Ann" : "Bob").put("content_type", 1).put("content", "m" + i)
                    .put("msg_id", i + 1).put("timestamp", 1000L + i));
        }
        ChatPages.push(list);
    }

    @Test
    public void unreadMessagesAreListedAndTheChatJumpsToTheFirst() throws Exception {
        // the user's own message (sent from elsewhere) comes first, then 13 from Bob
        long[] senders = new long[14];
        Arrays.fill(senders, BOB);
        senders[0] = ME;
        push(BOB, senders);
        final ListView conversations = (ListView) host.top().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        waitFor(() -> texts(conversations).contains("[Bob]") && texts(conversations).contains("[13]"));

        int row = conversations.getHeaderViewsCount();
        conversations.performItemClick(conversations.getAdapter().getView(row, null, conversations), row, 0);
        final ChatPage page = (ChatPage) host.top();
        final TextView banner = (TextView) page.getView().findViewById(R.id.lilithchat_sdk_tv_unread_msg_count);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.lilithchat_sdk_n_unread_messages, 13), banner.getText().toString());
        waitFor(() -> ConversationMessageDao.findConversation(2, BOB).unreadCount == 0);

        final ListView history = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
        waitFor(() -> texts(history).contains("[m13]"));
        banner.performClick();
        host.top();
        String selected = texts(history.getAdapter().getView(history.getSelectedItemPosition(), null, history));
        assertTrue(selected, selected.contains("[m1]"));
    }

    @Test
    public void messagesToTheOpenChatAreNotUnread() throws Exception {
        final List<Integer> counts = new CopyOnWriteArrayList<Integer>();
        MessageListener listener = message -> counts.add(((ConversationMessage) message.data).unreadCount);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, listener);
        host.openChat(BOB, "Bob");
        host.top();
        push(BOB, BOB, BOB);
        waitFor(() -> !counts.isEmpty());
        MessageDispatcher.getInstance().unregisterAllListeners(listener);
        assertEquals(Arrays.asList(0), counts);
    }

    @Test
    public void messagesFromOthersReachTheGameWithTheUnreadTotal() throws Exception {
        final List<String> game = new CopyOnWriteArrayList<String>();
        ChatCoreNative.setGameListener((code, data) -> game.add(code + " " + new String(data)));
        try {
            push(BOB, ME, BOB, BOB);
            waitFor(() -> game.contains("2 {\"unread_count\":2}"), game::toString);
        } finally {
            ChatCoreNative.setGameListener(null);
        }
        List<String> received = new java.util.ArrayList<String>();
        for (String event : game) {
            if (!event.startsWith("1 ")) continue;
            JSONObject message = new JSONObject(event.substring(2));
            received.add(message.getLong("sender_uid") + " " + message.getString("name") + " " + message.getString("content"));
        }
        assertEquals(Arrays.asList("8 Bob m1", "8 Bob m2"), received);
    }

    @Test
    public void theListShowsTheNewestMessageOfAConversation() throws Exception {
        final ListView conversations = (ListView) host.top().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        ChatPages.pushAndWait(ChatPages.messages(BOB, "Bob", 1, 1));
        waitFor(() -> texts(conversations).contains("[m1]"));
        ChatPages.pushAndWait(ChatPages.messages(BOB, "Bob", 2, 2));
        waitFor(() -> texts(conversations).contains("[m2]"), () -> texts(conversations));
        assertEquals("m2", ConversationMessageDao.findConversation(2, BOB).content);

        // the user's own message, sent from the chat, then back to the list
        ChatPage page = host.openChat(BOB, "Bob");
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
        input.setText("mine");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        page.hide(false);
        waitFor(() -> texts(conversations).contains("[mine]"), () -> texts(conversations));
    }

    @Test
    public void aGroupAndAChannelListedFromAPushAreNamed() throws Exception {
        host.server.addGroup(30001L, "Guild hall");
        long channel = host.server.addChannel("Raid", ME, BOB);
        JSONArray list = new JSONArray();
        for (long[] target : new long[][]{{1, 30001L}, {5, channel}}) {
            list.put(new JSONObject().put("msg_type", target[0]).put("target_id", target[1]).put("uid", BOB)
                    .put("nickname", "Bob").put("content_type", 1).put("content", "hi").put("msg_id", 1).put("timestamp", 1000L));
        }
        ChatPages.push(list);
        final ListView conversations = (ListView) host.top().getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        waitFor(() -> texts(conversations).contains("[Guild hall]") && texts(conversations).contains("[Raid]"), () -> texts(conversations));
    }
}

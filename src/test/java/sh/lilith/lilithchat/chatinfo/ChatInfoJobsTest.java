package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat info page's jobs beyond mute, stick and block, against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoJobsTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(BOB, "Bob");
        chat = host.open();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ChatInfoPage openInfo(int msgType, long targetId) throws Exception {
        final ChatInfoPage info = ChatInfoPage.newInstance(chat, msgType, targetId);
        info.show(false);
        waitFor(() -> info.getView().findViewById(R.id.lilithchat_sdk_cb_sticky_on_top).isEnabled());
        return info;
    }

    private void confirm() {
        host.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.top();
    }

    private int storedMessages(int msgType, long targetId) throws Exception {
        final AtomicInteger count = new AtomicInteger(-1);
        ChatMessageStorageManagerCompat.getInstance().countMessages(MsgStorageKey.create(msgType, targetId),
                new CountCallback() {
                    @Override
                    public void onCount(int n) {
                        count.set(n);
                    }
                });
        waitFor(() -> count.get() >= 0);
        return count.get();
    }

    @Test
    public void clearHistoryRemovesTheStoredMessages() throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject().put("msg_type", 2).put("target_id", BOB).put("uid", BOB)
                .put("nickname", "Bob").put("content_type", 1).put("content", "hi").put("msg_id", 1).put("timestamp", 1000L));
        JSONObject push = new JSONObject().put("SEQ", 0).put("ACTIONID", ChatMessageBroker.ACTION_NEW_MESSAGES)
                .put("DATA", new JSONObject().put("msg_list", list));
        LilithChatInternal.onPacketReceived(ChatCoreNative.seal(push.toString().getBytes("UTF-8"), ""));
        waitFor(() -> storedMessages(2, BOB) == 1);

        ChatInfoPage info = openInfo(2, BOB);
        info.getView().findViewById(R.id.lilithchat_sdk_tv_clear_chat_history).performClick();
        confirm();
        assertEquals(0, storedMessages(2, BOB));
    }

    @Test
    public void addFriendFromAStrangersInfoSendsTheRequest() throws Exception {
        final View add = openInfo(2, BOB).getView().findViewById(R.id.lilithchat_sdk_btn_add_friend);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        waitFor(() -> server.friendRequests().size() == 1);
        assertEquals(BOB, server.friendRequests().get(0).getLong("target_uid"));
        assertEquals(ME, server.friendRequests().get(0).getLong("uid"));
    }
}

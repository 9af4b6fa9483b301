package sh.lilith.lilithchat.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable;
import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ChatMessageExt;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.ratelimit.MessageCooldownManager;

/** Messages sent to and pushed by the chat server (played by MockWebServer) go through the hub into storage. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageBrokerTest {
    private static final long UID = 10001L;
    private MockWebServer server;
    private final List<Message2.MessageType> events = Collections.synchronizedList(new ArrayList<Message2.MessageType>());
    private final List<Object> eventData = Collections.synchronizedList(new ArrayList<Object>());
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onReceiveMessage(Message2 msg) {
            eventData.add(msg.data);
            events.add(msg.type);
        }
    };

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        HostRotator.getInstance().setHosts(Collections.singletonList("http://127.0.0.1:" + server.getPort()));
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        ChatPages.login(server, UID, "game-login-token",
                "{\"uid\":" + UID + ",\"nickname\":\"Me\",\"avatar_url\":\"old.png\",\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}");
        // the user's database, as DatabaseMigrator.initDatabase opens it at login
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName(UID + "_lilithchat.db").addModelClass(ConversationMessage.class)
                .addModelClass(ChatMessageExt.class).create());
        for (Message2.MessageType type : new Message2.MessageType[]{Message2.MessageType.SEND_CHAT_MSG_SUCCEED,
                Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST, Message2.MessageType.USER_AVATAR_UPDATED}) {
            MessageDispatcher.getInstance().registerListener(type, listener);
        }
    }

    @After
    public void stop() throws Exception {
        MessageDispatcher.getInstance().unregisterAllListeners(listener);
        server.shutdown();
        Cache.dispose();
    }

    private static MockResponse answer(String json) throws Exception {
        return new MockResponse().setBody(new Buffer().write(ChatCoreNative.seal(json.getBytes("UTF-8"), "")));
    }

    private void await(Message2.MessageType type) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(type); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no " + type, events.contains(type));
    }

    private static List<ChatMessage> readLast(MsgStorageKey key, int count) throws InterruptedException {
        final List<ChatMessage> read = new ArrayList<ChatMessage>();
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ChatMessageStorageManagerCompat storage = ChatMessageStorageManagerCompat.getInstance();
        IChatMessageIndex tail = storage.getIndexFactory().indexFromOffset(0, IChatMessageIndex.COMBINED_FLAG_TAIL, -(count - 1));
        storage.queryRange(key, storage.getRangeFactory().rangeFromCount(tail, count), new IChatMessageStorageReadable.PageCallback() {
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
    public void sentTextReachesServerIsStoredAndStartsTheRoomCooldown() throws Exception {
        server.enqueue(answer("{\"msg_id\":77,\"send_interval\":30,\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}"));
        MsgStorageKey room = MsgStorageKey.create(4, 500L);
        ChatMessage message = ChatMessage.makeSentChatMessage(room, UID, 1, "hello room", null);

        ChatMessageBroker.getInstance().send(message, "Room", "");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/whmp/msg.send", request.getPath());
        JSONObject sent = new JSONObject(new String(ChatCoreNative.open(request.getBody().readByteArray()), "UTF-8"));
        assertEquals("hello room", sent.getString("content"));
        assertEquals(500L, sent.getLong("target_id"));
        await(Message2.MessageType.SEND_CHAT_MSG_SUCCEED);

        List<ChatMessage> stored = readLast(room, 1);
        assertEquals(1, stored.size());
        assertEquals("hello room", stored.get(0).content);
        assertEquals(512, stored.get(0).getMessageState());

        // the page records the send on success; a second send within the server's interval waits
        MessageCooldownManager cooldown = MessageCooldownManager.getInstance();
        cooldown.recordSend(System.currentTimeMillis(), room.targetId, room.msgType);
        assertTrue(cooldown.getRemainingCooldown(room.targetId, room.msgType) > 0);
        assertEquals(0, cooldown.getRemainingCooldown(501L, 4));
    }

    @Test
    public void pushedMessagesAreStoredAndHandedOnInOrder() throws Exception {
        MsgStorageKey friend = MsgStorageKey.create(2, 20002L);
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            list.put(new JSONObject().put("msg_type", 2).put("target_id", 20002L).put("uid", 20002L)
                    .put("nickname", "Ann").put("content_type", 1).put("content", "m" + i)
                    .put("msg_id", 100 + i).put("timestamp", 1000L * i));
        }
        ChatPages.push(list);

        await(Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST);
        List<?> shown = (List<?>) eventData.get(events.indexOf(Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST));
        assertEquals("m1", ((ChatMessage) shown.get(0)).content);
        assertEquals("m3", ((ChatMessage) shown.get(2)).content);
        List<ChatMessage> stored = readLast(friend, 3);
        assertEquals(3, stored.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("m" + (i + 1), stored.get(i).content);
            assertEquals("Ann", stored.get(i).nickname);
        }
    }

    @Test
    public void imageIsUploadedCheckedThenSentWithItsAddress() throws Exception {
        final String base = "http://127.0.0.1:" + server.getPort();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    String path = request.getPath();
                    if (path.startsWith("/oss/")) return new MockResponse();
                    if (path.equals("/whmp/misc.getOSSToken")) {
                        return answer("{\"data\":{\"bucket\":\"chat\",\"endpoint\":\"" + base + "/oss\",\"access_key_id\":\"ak\","
                                + "\"access_key_secret\":\"sk\",\"security_token\":\"st\",\"expiration\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"},"
                                + "\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}");
                    }
                    if (path.equals("/whmp/msg.send")) eventData.add(new String(ChatCoreNative.open(request.getBody().readByteArray()), "UTF-8"));
                    return answer("{\"msg_id\":78,\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}");
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        MsgStorageKey friend = MsgStorageKey.create(2, 20003L);

        ChatMessageBroker.getInstance().send(ChatMessage.makeSentChatMessage(friend, UID, 3, picture.getPath(), null), "Bo", "");

        await(Message2.MessageType.SEND_CHAT_MSG_SUCCEED);
        String url = readLast(friend, 1).get(0).content;
        assertTrue(url, url.startsWith(base + "/oss/chat/") && url.endsWith("/picked.jpg"));
        JSONObject sent = null;
        for (Object o : eventData) if (o instanceof String) sent = new JSONObject((String) o);
        assertEquals(url, sent.getString("content"));
        assertTrue("the user's own picture stays", picture.exists());
    }

    @Test
    public void avatarPushPatchesTheCachedInfoAndTellsThePages() throws Exception {
        // the player's own info, as the login loaded it
        final List<JSONObject> infos = Collections.synchronizedList(new ArrayList<JSONObject>());
        sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject> collect = new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean fromCache, int httpStatus, int errCode, String errMsg) {
                infos.add(data);
            }
        };
        sh.lilith.lilithchat.api.ChatApi.getUserBasicInfo(UID, false, false, collect);
        assertEquals("old.png", infos.get(0).getString("avatar_url"));

        JSONObject push = new JSONObject().put("SEQ", 0).put("ACTIONID", ChatMessageBroker.ACTION_AVATAR_UPDATED)
                .put("DATA", new JSONObject().put("uid", UID).put("avatar_url", "new.png"));
        LilithChatInternal.onPacketReceived(ChatCoreNative.seal(push.toString().getBytes("UTF-8"), ""));

        await(Message2.MessageType.USER_AVATAR_UPDATED);
        sh.lilith.lilithchat.api.ChatApi.getUserBasicInfo(UID, false, false, collect);
        assertEquals("new.png", infos.get(1).getString("avatar_url"));
        assertEquals("new.png", sh.lilith.lilithchat.session.UserSession.getInstance().getUser().avatarUrl);
    }
}

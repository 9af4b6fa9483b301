package sh.lilith.lilithchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The game's side of the chat pages' tests: a user logged in on the chat-server stand-in and the chat's host Activity. */
public class ChatPages {
    public final ChatServerStandIn server = new ChatServerStandIn();
    public LilithChatActivity chat;
    private long me;
    private String token;

    /** Starts the stand-in (the chat host setting points at it) and opens the user's session there. */
    public ChatPages start(long me, String name, String token) throws Exception {
        this.me = me;
        this.token = token;
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        server.openSession(me, name, token);
        return this;
    }

    /** The game's part: init, login, start the chat's host Activity. */
    public LilithChatActivity open() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(me, token);
        return chat = Robolectric.buildActivity(LilithChatActivity.class, new Intent()).setup().get();
    }

    /**
     * The game's login against a MockWebServer playing the chat server: the two requests the login makes (the
     * player's own info, answered with ownInfo, and the UI config, not found) are answered whenever they come and
     * are taken; the test's own answers queue (enqueue) for its other requests.
     */
    public static void login(MockWebServer server, final long uid, String token, final String ownInfo) throws Exception {
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if ("/whmp/config.infoUI".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                byte[] asked = ChatCoreNative.open(request.getBody().clone().readByteArray());
                if (!"/whmp/user.basicInfo".equals(request.getPath()) || !new String(asked).matches(".*\"uid\":" + uid + "\\b.*")) {
                    return super.dispatch(request);
                }
                return new MockResponse().setBody(new Buffer().write(ChatCoreNative.seal(ownInfo.getBytes(java.nio.charset.StandardCharsets.UTF_8), "")));
            }
        });
        LilithChatInternal.login(uid, token);
        for (int i = 0; i < 2; i++) server.takeRequest(30, TimeUnit.SECONDS);
    }

    /** The game's env config: the config host setting points at the stand-in, which holds the env; waits until it is applied. */
    public void env(String envId, String protoVersion) throws Exception {
        SdkSettings.DEFAULT_HOSTS.clear();
        SdkSettings.DEFAULT_HOSTS.add(server.startEnv());
        server.addEnv(envId, envId, "prod", protoVersion, 1L, 1);
        EnvConfigManager.initEnv(envId);
        CountDownLatch applied = new CountDownLatch(1);
        EnvConfigManager.runAfterLoad(applied::countDown);
        assertTrue(applied.await(30, TimeUnit.SECONDS));
    }

    public void stop() {
        server.stop();
    }

    /** Opens the one-to-one chat with the user, as the conversation list opens it. */
    public ChatPage openChat(long userId, String name) {
        ChatPage page = ChatPage.newInstance(chat, MsgStorageKey.create(2, userId), name, "", null);
        page.show(false);
        return page;
    }

    public Page top() {
        shadowOf(Looper.getMainLooper()).idle();
        return chat.getPageManager().getTopPage();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, () -> "timed out");
    }

    /** Waits for the condition; shown tells what there was when it never came. */
    public static void waitFor(Callable<Boolean> condition, Callable<String> shown) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue(shown.call(), condition.call());
    }

    /** The one-to-one messages m{first}..m{last} of the sender (msg_id i, sent at 1000 * i), as the server lists them. */
    public static JSONArray messages(long sender, String nickname, int first, int last) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = first; i <= last; i++) {
            list.put(new JSONObject().put("msg_type", 2).put("target_id", sender).put("uid", sender).put("nickname", nickname)
                    .put("content_type", 1).put("content", "m" + i).put("msg_id", i).put("timestamp", 1000L * i));
        }
        return list;
    }

    /** The chat server pushes the messages through the core's socket. */
    public static void push(JSONArray messages) throws Exception {
        push(ChatMessageBroker.ACTION_NEW_MESSAGES, new JSONObject().put("msg_list", messages));
    }

    /** The chat server pushes an action (SEQ 0) through the core's socket. */
    public static void push(int action, JSONObject data) throws Exception {
        JSONObject push = new JSONObject().put("SEQ", 0).put("ACTIONID", action).put("DATA", data);
        LilithChatInternal.onPacketReceived(ChatCoreNative.seal(push.toString().getBytes("UTF-8"), ""));
    }

    /** Pushes the messages and waits until the chat has stored them and handed them on. */
    public static void pushAndWait(JSONArray messages) throws Exception {
        final List<Object> received = new CopyOnWriteArrayList<Object>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onReceiveMessage(Message2 message) {
                received.add(message.data);
            }
        };
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RECEIVE_NEW_MESSAGE_LIST, listener);
        push(messages);
        waitFor(() -> !received.isEmpty());
        MessageDispatcher.getInstance().unregisterAllListeners(listener);
    }

    /** The visible texts of a view tree, list rows included. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

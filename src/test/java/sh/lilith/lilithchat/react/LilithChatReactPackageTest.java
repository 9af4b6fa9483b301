/*
 * Tests the React instance that the chat Activity hosts, against the test chat server. openChat
 * seeds a session and a chat, initializes and logs in, launches LilithChatActivity, and polls
 * until ReactViewManager exposes a current ReactContext. The tests call native modules from that
 * context with PromiseImpl objects and read the results through answer, which polls while idling
 * the main looper. The first test loads the chat list directly and through the cached module, then
 * checks that a back-press emit reaches a device event listener. The second accepts one friend
 * request, rejects another, and loads a profile and a config value.
 */
package sh.lilith.lilithchat.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.common.ViewEventEmitter;
import sh.lilith.lilithchat.react.network.RNHttpCacheDataClientWrapper;
import sh.lilith.lilithchat.react.network.RNHttpDataClientWrapper;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat Activity hosts the React instance; its package's modules answer JS from the chat server. */
@RunWith(RobolectricTestRunner.class)
public class LilithChatReactPackageTest {
    /**
     * Stopped in tearDown after each test.
     */
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game's part (session, init, login, the chat's host Activity); the React context the host starts. */
    private ReactContext openChat() throws Exception {
        // start returns the server's base URL, and it becomes the only host.
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        server.openSession(7L, "Ann", "t-7");
        // Seeds a chat-list entry for user 7, which the list assertions later expect to read back
        // by name.
        server.addChat(7L, "user_list", 8L, "Bob");
        // init receives a plain Activity built through create, start and resume.
        LilithChatInternal.init(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        LilithChatInternal.login(7L, "t-7");
        // setup runs create, start and resume on the chat Activity, which starts the React host.
        Robolectric.buildActivity(LilithChatActivity.class).setup();

        // The host starts the bundle loader, which hands its builder back; the host registers the chat's package.
        for (int i = 0; i < 500 && (ReactViewManager.getInstance().getReactInstanceManager() == null
                || ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext() == null); i++) {
            // Polls up to 500 times at 10 ms, about 5 s. The manager is checked for null before
            // its context, and each pass idles the main looper so setup posted there can proceed.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext();
    }

    /** What the promise JS was handed resolves with. */
    private static ReadableMap answer(PromiseImpl promise) throws Exception {
        // Polls up to 5 s, idling the main looper so resolutions posted to it are delivered.
        for (int i = 0; i < 500 && !promise.isSettled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A rejected promise, or one still unsettled after the wait, fails here.
        assertTrue(promise.isResolved());
        return (ReadableMap) promise.getValue();
    }

    @Test
    public void reactMethodResolvesWithChatServerDataAndEmittersReachJs() throws Exception {
        ReactContext context = openChat();
        JavaOnlyMap body = new JavaOnlyMap();
        // uid 7 is the user logged in by openChat.
        body.putInt("uid", 7);
        PromiseImpl promise = new PromiseImpl();
        context.getNativeModule(RNHttpDataClientWrapper.class).sendRequest("/whmp/user.getChatList", body, promise);
        ReadableMap answer = answer(promise);
        assertEquals(0, answer.getInt("code"));
        // The first entry of data.user_list must be the chat seeded in openChat.
        assertEquals("Bob", answer.getMap("data").getArray("user_list").getMap(0).getString("name"));

        // the cached API's module: the chat list through ChatApi's cache
        PromiseImpl cached = new PromiseImpl();
        context.getNativeModule(RNHttpCacheDataClientWrapper.class).loadChatList(7, true, cached);
        ReadableMap cachedAnswer = answer(cached);
        assertEquals(0, cachedAnswer.getInt("code"));
        assertEquals("Bob", cachedAnswer.getMap("data").getArray("user_list").getMap(0).getString("name"));

        final List<String> events = new ArrayList<>();
        // The listener is installed only after both requests, so it sees just the events from
        // emitBackPressed.
        context.setEventListener(new RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                events.add(eventName);
            }
        });
        // emitBackPressed must report true and send exactly one event, LLCBackPressed.
        assertTrue(ViewEventEmitter.getInstance().emitBackPressed());
        assertEquals(Collections.singletonList("LLCBackPressed"), events);
    }

    @Test
    public void jsAnswersFriendRequestsAndLoadsAProfileAndTheUsersConfig() throws Exception {
        ReactContext context = openChat();
        server.addUser(8L, "Bob");
        server.addUser(9L, "Cat");
        server.requestFriend(8L, 7L);
        // Two requests to user 7, from 8 and from 9, which the request list numbers 1 and 2.
        server.requestFriend(9L, 7L);
        RNHttpDataClientWrapper client = context.getNativeModule(RNHttpDataClientWrapper.class);
        // JS hands the request ids (1 and 2, as the request list gave them) as strings
        JavaOnlyMap accept = new JavaOnlyMap();
        accept.putString("request_id", "1");
        PromiseImpl accepted = new PromiseImpl();
        client.sendRequest("/whmp/friend.acceptRequest", accept, accepted);
        assertEquals(0, answer(accepted).getInt("code"));
        JavaOnlyMap reject = new JavaOnlyMap();
        reject.putString("request_id", "2");
        PromiseImpl rejected = new PromiseImpl();
        client.sendRequest("/whmp/friend.rejectRequest", reject, rejected);
        assertEquals(0, answer(rejected).getInt("code"));
        // Accepting adds the friendship in both directions; rejecting adds none.
        assertEquals(Collections.singleton(8L), server.friendsOf(7L));
        assertEquals(Collections.singleton(7L), server.friendsOf(8L));
        // Requests are kept in order: the accepted one has status 1 and the rejected one status 2.
        assertEquals(1, server.friendRequests().get(0).getInt("status"));
        assertEquals(2, server.friendRequests().get(1).getInt("status"));

        RNHttpCacheDataClientWrapper cache = context.getNativeModule(RNHttpCacheDataClientWrapper.class);
        PromiseImpl profile = new PromiseImpl();
        cache.loadPersonalPageBasic(8, 7, true, profile);
        assertEquals("Bob", answer(profile).getMap("data").getString("nickname"));
        // The config is set on the server before it is loaded, so the value can only come from the
        // server.
        server.setConfig("config.get", 7L, "language", "de");
        PromiseImpl config = new PromiseImpl();
        cache.loadUserConfig(7, true, config);
        assertEquals("de", answer(config).getMap("data").getString("language"));
    }
}

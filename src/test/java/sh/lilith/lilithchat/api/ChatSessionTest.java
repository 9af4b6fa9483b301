/*
 * Checks the chat's request path against a local chat server. Without a login, a raw request must
 * come back with code 553, and so must ChatApi's cached getChatList; after login the same request
 * returns the server's chat list. Setup points the host rotator at the server, inits the SDK with
 * the application, clears any session left in the singleton and seeds user 7 with token t-7 and a
 * chat with user 8. Callbacks record into arrays that are read after the call; the cached call is
 * awaited by polling the main looper.
 */
package sh.lilith.lilithchat.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.server.ChatServerStandIn;
import sh.lilith.lilithchat.session.UserSession;

/** The chat's requests to the chat server: refused without a session, answered after login. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {
    private final ChatServerStandIn server = new ChatServerStandIn();

    @Before
    public void setUp() throws Exception {
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        // UserSession is a singleton that outlives a test; clearing it makes every test start
        // logged out.
        UserSession.getInstance().clear();
        server.openSession(7L, "Ann", "t-7");
        server.addChat(7L, "user_list", 8L, "Bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestWithoutSessionIsRefused() throws Exception {
        final Object[] got = new Object[1];
        // got[0] is read right after the call with no wait, so the test relies on the callback
        // having run before sendCommonRequest returns.
        PacketRequester.sendCommonRequest(6, "/whmp/user.getChatList", "{\"uid\":7}", false, new ResponseCallback2(got));
        assertEquals(553, got[0]);
        // The cached path must report the same refusal code.
        assertEquals(553, cachedChatList()[1]);
    }

    @Test
    public void afterLoginChatListAnswers() throws Exception {
        LilithChatInternal.login(7L, "t-7");
        // Two slots: the callback stores the code in got[0] and, because the length is above 1,
        // the JSON body in got[1].
        final Object[] got = new Object[2];
        PacketRequester.sendCommonRequest(6, "/whmp/user.getChatList", "{\"uid\":7}", false, new ResponseCallback2(got));
        assertEquals(0, got[0]);
        assertEquals("Bob", ((JSONObject) got[1]).optJSONArray("user_list").optJSONObject(0).optString("name"));

        // After login the cached request answers with code 0 too, and its first user_list entry
        // carries id 8.
        Object[] cached = cachedChatList();
        assertEquals(0, cached[1]);
        assertEquals(8L, ((JSONObject) cached[0]).optJSONArray("user_list").optJSONObject(0).optLong("id"));
    }

    @Test
    public void aCallbackThatThrowsIsAnsweredOnce() throws Exception {
        LilithChatInternal.login(7L, "t-7");
        final List<Integer> codes = new ArrayList<>();
        // This callback records its code and then throws.
        PacketRequester.sendCommonRequest(6, "/whmp/user.getChatList", "{\"uid\":7}", false, new sh.lilith.lilithchat.api.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json, int code, String message) {
                codes.add(code);
                throw new IllegalStateException("page already closed");
            }
        });
        // Exactly one code, 0, must be recorded: the exception must not cause onResponse to be
        // called a second time.
        assertEquals("[0]", codes.toString());
    }

    /** ChatApi's cached request; waits for its answer on the main thread: {data, code}. */
    private static Object[] cachedChatList() throws InterruptedException {
        final Object[] got = new Object[2];
        ChatApi.getChatList(7L, true, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean fromCache, int expiresAt, int code, String message) {
                got[0] = data;
                got[1] = code;
            }
        });
        // Polls up to 500 × 10 ms, idling the main looper each time because the result is
        // delivered there. The code slot is checked because it becomes non-null once onResult has
        // run.
        for (int i = 0; i < 500 && got[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here when no answer came within the wait.
        assertTrue(got[1] != null);
        return got;
    }

    /**
     * Implements the api package's ResponseCallback and writes into the caller's array; it is
     * written with the full package name because the imported ResponseCallback is the net.cache
     * one.
     */
    private static class ResponseCallback2 implements sh.lilith.lilithchat.api.ResponseCallback {
        private final Object[] got;

        ResponseCallback2(Object[] got) {
            this.got = got;
        }

        @Override
        public void onResponse(JSONObject json, int code, String message) {
            // The code always goes into slot 0; callers that pass a one-slot array want only the
            // code.
            got[0] = code;
            if (got.length > 1) got[1] = json;
        }
    }
}

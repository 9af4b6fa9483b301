/*
 * Checks what login does to storage: logging in through ChatPages against a local MockWebServer
 * opens a database named after the user, in which chat images are kept, and a second login
 * switches to the other user's database. It also checks that user info is fetched from the server
 * once, then served from the memory cache, and after clearCache from the database with no second
 * request. HostRotator is pointed at the server before init, so the chat's requests go there.
 */
package sh.lilith.lilithchat.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

/** The per-user database opened at login, and what the chat keeps in it. */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private MockWebServer server;

    @Before
    public void login() throws Exception {
        server = new MockWebServer();
        // Binds to loopback on port 0, so the system picks a free port, read back with getPort.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        HostRotator.getInstance().setHosts(Collections.singletonList("http://127.0.0.1:" + server.getPort()));
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        // The last argument is the login answer for uid 42, with error code 0.
        ChatPages.login(server, 42L, "abcdef", "{\"uid\":42,\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}");
    }

    @After
    public void logout() throws Exception {
        // Releases the database the login opened, so the next test's login opens one again.
        Cache.dispose();
        server.shutdown();
    }

    @Test
    public void loginOpensTheUsersOwnDatabaseWhereImagesAreKept() throws Exception {
        // The file name joins the uid, the token's first four characters ("abcdef" gives "abcd")
        // and a fixed suffix.
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("42_abcd_lilithchat.db"));
        ChatMessage message = ChatMessage.makeSentChatMessage(MsgStorageKey.create(2, 7L), 42L, 3, "http://127.0.0.1/a.png", null);
        // A fixed message index gives the image a numeric key to look it up by.
        message.setMessageIndex(ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromValue(5, 1, 0));
        long index = message.getMessageIndex().getIndexValue();
        ChatImageDao.saveChatImage(message);
        ChatImage image = null;
        // The image is saved off the test thread, so this polls up to 100 times at 20 ms, two
        // seconds in all.
        for (int i = 0; i < 100 && image == null; i++) {
            Thread.sleep(20);
            image = ChatImageDao.getChatImage(2, 7L, index);
        }
        assertNotNull(image);
        assertEquals("http://127.0.0.1/a.png", image.url);
        assertEquals(message.getMessageIndex(), image.getChatMessageIndex());

        ChatPages.login(server, 43L, "zyxwvu", "{\"uid\":43,\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}");
        // After logging in as 43 the same lookup reads that user's database, where the image is
        // absent.
        assertNull(ChatImageDao.getChatImage(2, 7L, index));
    }

    @Test
    public void userInfoComesFromServerThenMemoryThenDatabase() throws Exception {
        // Requests the login already made are counted, so only this test's fetch is compared at
        // the end.
        int asked = server.getRequestCount();
        // The answer body is sealed with ChatCoreNative.seal, the form in which the client reads
        // server answers.
        server.enqueue(new MockResponse().setBody(new Buffer().write(ChatCoreNative.seal(
                ("{\"uid\":77,\"nickname\":\"ann\",\"avatar_url\":\"http://127.0.0.1/ann.png\","
                        + "\"RESULT\":{\"err_code\":0,\"err_msg\":\"\"}}").getBytes("UTF-8"), ""))));
        final AtomicReference<UserBasicInfo> fetched = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        UserBasicInfoCache.getInstance().loadUserInfo(77L, new UserBasicInfoCache.UserInfoCallback() {
            @Override
            public void onResult(UserBasicInfo user) {
                fetched.set(user);
                done.countDown();
            }
        });
        // the answer is handed on through the main thread
        for (int i = 0; i < 250 && !done.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("ann", fetched.get().nickname);

        // A second lookup returns the very object fetched, from memory.
        assertSame(fetched.get(), UserBasicInfoCache.getInstance().getUserBasicInfo(77L));
        UserBasicInfoCache.getInstance().clearCache();
        // With memory cleared the avatar still comes back, now from the database, and the request
        // count below shows no second fetch.
        assertEquals("http://127.0.0.1/ann.png", UserBasicInfoCache.getInstance().getUserBasicInfo(77L).avatarUrl);
        assertEquals(asked + 1, server.getRequestCount());
    }
}

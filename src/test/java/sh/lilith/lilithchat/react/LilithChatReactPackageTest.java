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
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reactMethodResolvesWithChatServerDataAndEmittersReachJs() throws Exception {
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        server.openSession(7L, "Ann", "t-7");
        server.addChat(7L, "user_list", 8L, "Bob");
        LilithChatInternal.init(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        LilithChatInternal.login(7L, "t-7");
        Robolectric.buildActivity(LilithChatActivity.class).setup();

        // The host starts the bundle loader, which hands its builder back; the host registers the chat's package.
        for (int i = 0; i < 500 && (ReactViewManager.getInstance().getReactInstanceManager() == null
                || ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReactContext context = ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext();

        JavaOnlyMap body = new JavaOnlyMap();
        body.putInt("uid", 7);
        PromiseImpl promise = new PromiseImpl();
        context.getNativeModule(RNHttpDataClientWrapper.class).sendRequest("/whmp/user.getChatList", body, promise);
        for (int i = 0; i < 500 && !promise.isSettled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(promise.isResolved());
        ReadableMap answer = (ReadableMap) promise.getValue();
        assertEquals(0, answer.getInt("code"));
        assertEquals("Bob", answer.getMap("data").getArray("user_list").getMap(0).getString("name"));

        // the cached API's module: the chat list through ChatApi's cache
        PromiseImpl cached = new PromiseImpl();
        context.getNativeModule(RNHttpCacheDataClientWrapper.class).loadChatList(7, true, cached);
        for (int i = 0; i < 500 && !cached.isSettled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReadableMap cachedAnswer = (ReadableMap) cached.getValue();
        assertEquals(0, cachedAnswer.getInt("code"));
        assertEquals("Bob", cachedAnswer.getMap("data").getArray("user_list").getMap(0).getString("name"));

        final List<String> events = new ArrayList<>();
        context.setEventListener(new RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                events.add(eventName);
            }
        });
        assertTrue(ViewEventEmitter.getInstance().emitBackPressed());
        assertEquals(Collections.singletonList("LLCBackPressed"), events);
    }
}

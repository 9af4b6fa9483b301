/*
 * Checks that MsgQueueEventEmitter drops events while no React context is set. Once
 * RNBaseEventEmitter holds one, it must emit a single LLCMsgQCallEvent whose map carries the type
 * code and the payload. The context is static, so tearDown sets it back to null for later tests.
 */
package sh.lilith.lilithchat.react.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.im.message.Message2;

@RunWith(RobolectricTestRunner.class)
public class MsgQueueEventEmitterTest {

    @After
    public void tearDown() {
        RNBaseEventEmitter.setReactContext(null);
    }

    /** Queue messages reach JS as LLCMsgQCallEvent once the React context is handed over; none before. */
    @Test
    public void queueMessageReachesJsWithItsCodeOnceContextIsSet() {
        final List<Object[]> events = new ArrayList<>();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setEventListener(new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                events.add(new Object[]{eventName, data});
            }
        });
        // No context has been set yet, so this emit must produce no event at all.
        MsgQueueEventEmitter.getInstance().emitMessageEvent(Message2.MessageType.RECEIVE_NEW_MESSAGE, "early");
        assertTrue(events.isEmpty());

        RNBaseEventEmitter.setReactContext(context);
        MsgQueueEventEmitter.getInstance().emitMessageEvent(Message2.MessageType.RECEIVE_NEW_MESSAGE, 42L);

        assertEquals(1, events.size());
        assertEquals("LLCMsgQCallEvent", events.get(0)[0]);
        ReadableMap data = (ReadableMap) events.get(0)[1];
        // The type is sent as EventTypes' int value, not as the Message2 enum.
        assertEquals(EventTypes.RECEIVE_NEW_MESSAGE.intValue(), data.getInt("type"));
        // The long 42 is read back from the map as the double 42.0; a delta of 0 requires an exact
        // match.
        assertEquals(42.0, data.getDouble("data"), 0);
    }
}

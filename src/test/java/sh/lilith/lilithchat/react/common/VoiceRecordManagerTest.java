/*
 * Drives VoiceRecordManager the way JS would. It grants RECORD_AUDIO, marks external storage as
 * mounted, and sets a React context whose listener collects each event's map. It then starts a
 * recording, waits for a type 2 event, holds for about 1.8 s, ends the recording, and waits for a
 * type 4 event whose data holds a path and a duration. tearDown clears the static context and
 * stops the manager's action queue so later tests start fresh.
 */
package sh.lilith.lilithchat.react.common;

import static com.galnotra.sdk.PayGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;

/** JS records a voice message: with the microphone allowed, the clip's file and length come back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordManagerTest {

    @After
    public void tearDown() {
        RNBaseEventEmitter.setReactContext(null);
        VoiceRecordManager.getInstance().stopActionQueue();
    }

    @Test
    public void recordingReachesJsWithItsFileAndSeconds() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LilithChatInternal.init(activity);
        final List<ReadableMap> events = new CopyOnWriteArrayList<>();
        ReactApplicationContext js = new ReactApplicationContext(activity.getApplication());
        // The listener casts every event's data to ReadableMap, so each event the manager emits
        // here must carry a map.
        js.setEventListener((name, data) -> events.add((ReadableMap) data));
        RNBaseEventEmitter.setReactContext(js);

        VoiceRecordManager manager = VoiceRecordManager.getInstance();
        manager.init(activity);
        manager.startRecord();
        // Waits for an event of type 2 before timing the press.
        await("the recorder's start", () -> events.stream().anyMatch(e -> e.getInt("type") == 2));
        // the press is timed from when the recorder has started (on the main thread)
        Thread.sleep(300);
        // Runs work posted to the main looper, between two sleeps that total 1.8 s.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        manager.endRecord(true);
        await("the recording", () -> events.stream().anyMatch(e -> e.getInt("type") == 4));

        ReadableMap done = events.stream().filter(e -> e.getInt("type") == 4).findFirst().get().getMap("data");
        assertEquals(2, done.getInt("duration"));
        // 8000 * 2 * 3 / 2 = 24000 bytes, the minimum size of the recorded file.
        assertTrue(new File(done.getString("path")).length() > 8000 * 2 * 3 / 2);
    }
}

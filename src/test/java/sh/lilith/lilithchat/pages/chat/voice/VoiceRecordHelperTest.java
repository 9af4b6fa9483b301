/*
 * An end-to-end test of press-to-speak. It starts the test chat server, points HostRotator at it
 * and logs in, then drives a ContinuousButton wired to a VoiceRecordHelper with down and up events
 * 1.6 s apart, waiting until the listener receives the uploaded clip's URL and duration. It then
 * deletes the local copy so the message row has to fetch it again, builds a SentVoiceItem from a
 * message carrying that URL, checks the length label, clicks play, and checks that playback starts
 * and then stops once the main looper is advanced.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import static com.galnotra.sdk.PayGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.im.message2.MessageItem;
import sh.lilith.lilithchat.im.message2.SentVoiceItem;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.pages.chat.voice.ui.ContinuousButton;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordView;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** Press to speak records the microphone, uploads the clip, and its row fetches and plays it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordHelperTest {
    /**
     * Started inside the test and stopped in tearDown, even when an assertion fails.
     */
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void heldButtonRecordsAClipThatItsRowPlays() throws Exception {
        String base = server.start();
        // With a single host, every request the chat code makes goes to the local server.
        HostRotator.getInstance().setHosts(Collections.singletonList(base));
        server.openSession(7L, "Ann", "t-7");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.init(activity.getApplication());
        LilithChatInternal.login(7L, "t-7");
        // the image caches the chat's host starts (the row shows the player's avatar frame, loaded at login)
        BitmapHelper.init(activity.getApplicationContext());

        // The same pair, 2 and 8L, is later passed to MsgStorageKey.create, so the recording and
        // the row refer to the same conversation.
        VoiceRecordHelper helper = new VoiceRecordHelper(activity, new VoiceRecordView(new FrameLayout(activity)), 2, 8L);
        // Slot 0 receives the URL and slot 1 the boxed int duration, which is cast back and
        // compared below.
        final Object[] sent = new Object[2];
        helper.setVoiceRecordListener(new VoiceRecordHelper.VoiceRecordListener() {
            @Override
            public void onRecordFinish(String voiceUrl, int duration) {
                sent[0] = voiceUrl;
                sent[1] = duration;
            }
        });
        ContinuousButton speak = new ContinuousButton(activity);
        // Layout gives the button bounds of 200×60, so the touches at (20, 20) land inside it.
        speak.layout(0, 0, 200, 60);
        speak.setTouchListener(helper);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The button is held for 1.6 s; the test expects this hold to be reported as 2 seconds.
        Thread.sleep(1600);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        await("the clip's upload", () -> sent[0] != null);
        String url = (String) sent[0];
        // The upload path includes the logged-in uid 7.
        assertTrue(url, url.startsWith(base + "/oss/chat/default/7/"));
        assertEquals(2, sent[1]);

        // the row fetches the clip from its URL, plays it and shows its length
        final String path = VoiceDownloader.getLocalPath(activity, url);
        // delete returning true shows the clip was stored locally; removing it forces the row to
        // download it again.
        assertTrue(new File(path).delete());
        // The provider runs when the player is given a source, which happens after the row has
        // fetched the file again, so the duration is read from the downloaded clip.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(VoicePlayHelper.getInstance().getVoiceDuration(path), 0));
        // The proxy answers getContext2 with the activity and every other method with null, so the
        // row may only rely on getContext2 or on methods whose return type is an object.
        ChatItemProvider rows = (ChatItemProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ChatItemProvider.class},
                (proxy, method, args) -> method.getName().equals("getContext2") ? activity : null);
        ChatMessage message = ChatMessage.makeSentChatMessage(MsgStorageKey.create(2, 8L), 7L, 2, url,
                new JSONObject().put("duration", sent[1]));
        SentVoiceItem row = new SentVoiceItem(rows, message);
        View view = row.createView();
        row.bind((MessageItem.ViewHolder) view.getTag());
        // The label is the duration followed by a double quote, so a duration of 2 shows as 2".
        assertEquals("2\"", ((TextView) view.findViewById(R.id.lilithchat_sdk_tv_time)).getText().toString());

        final PlayButton play = (PlayButton) view.findViewById(R.id.pb_control);
        play.performClick();
        await("the clip's playback", play::isPlaying);
        // 8000 * 2 * 3 / 2 = 24000 bytes, the minimum size the downloaded clip must have.
        assertTrue(new File(path).length() > 8000 * 2 * 3 / 2);
        // Advances the main looper's clock by 2.1 s, past the 2 s clip, so playback should have
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(play.isPlaying());
        helper.release();
    }
}

/*
 * Checks voice input on the chat page end to end: the ChatPages helper logs in as user 7 and opens
 * a one-to-one chat (type 2) with user 8, and the test switches the input bar to voice and holds
 * the press-to-speak button for about 1.6 seconds. It then waits until host.server has recorded
 * one sent message, and checks its target, that its content carries a path under the sender's id
 * 7, and that the clip's duration is 2.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;

/** Press to speak in the chat screen sends the recorded clip as a voice message. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageVoiceTest {
    private final ChatPages host = new ChatPages();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void heldPressToSpeakSendsAVoiceMessage() throws Exception {
        host.start(7L, "Ann", "t-7");
        host.server.addUser(8L, "Bob");
        ChatPage page = ChatPage.newInstance(host.open(), MsgStorageKey.create(2, 8L), "Bob", "", null);
        page.show(false);
        // Recording needs the audio permission, so it is granted before the press that starts the
        // recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        page.getView().findViewById(R.id.lilithchat_sdk_iv_switch_to_voice_or_text).performClick();
        final View speak = page.getView().findViewById(R.id.lilithchat_sdk_btn_press_and_speak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        host.top();
        // Without a layout pass the button has zero size; bounds of 200 by 60 put the touch point
        // at (20, 20) inside it.
        speak.layout(0, 0, 200, 60);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A hold of 1600 ms is expected to be reported as a duration of 2, as the last assertion
        // checks.
        Thread.sleep(1600);
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));

        waitFor(() -> host.server.sentMessages().size() == 1);
        JSONObject sent = host.server.sentMessages().get(0);
        assertEquals(8L, sent.getLong("target_id"));
        assertTrue(sent.toString(), sent.getString("content").contains("/oss/chat/default/7/"));
        assertTrue(sent.toString(), sent.toString().contains("\"duration\":2"));
    }
}

/*
 * Robolectric test of the chat page's emotion panel, run against a local chat server. setUp logs
 * in as user 7, adds user 8, opens the chat activity and waits until the emotion manager holds two
 * packs, since the later steps index into both. The one test first puts an emoji into the input
 * and removes it with the grid's delete cell. It then switches to the second tab, sends a big
 * emoticon, and checks both the JSON the server received and the row the history list draws for
 * it.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat screen's emotion panel: emoji into the input, big emoticons sent as messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageEmotionTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(BOB, "Bob");
        host.open();
        // the built-in packs load in the background from the chat's start
        waitFor(() -> EmotionManager.getInstance().getPacks().size() == 2);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anEmojiIsTypedAsItsImageAndDeletedWholeABigEmoticonIsSentAndShown() throws Exception {
        ChatPage page = host.openChat(BOB, "Bob");
        // Clicking the emotion icon shows the selector. The casts below rely on its layout: child
        // 0 is the item grid, and child 1 wraps the strip of pack tabs.
        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        ViewGroup selector = (ViewGroup) page.getView().findViewById(R.id.lilithchat_sdk_emotion_selector);
        GridView grid = (GridView) selector.getChildAt(0);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) selector.getChildAt(1)).getChildAt(0);

        // Cell 0 of the first pack inserts the code "[smile]" with one ImageSpan over it, so the
        // text keeps the code while the view shows the picture.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
        assertEquals("[smile]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        // the pack's delete cell, after its items, takes the emoji away whole
        input.append("[smile]");
        // The text is now "[smile][smile]". The delete cell sits after the pack's items at count -
        // 1 and removes the last code as one unit, leaving "[smile]" rather than "[smile][smile"
        // with only a bracket gone.
        int delete = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(delete, null, grid), delete, delete);
        assertEquals("[smile]", input.getText().toString());

        // The second tab's left compound drawable must already be a bitmap, which shows the pack's
        // icon has loaded.
        assertTrue(((TextView) tabs.getChildAt(1)).getCompoundDrawables()[0] instanceof BitmapDrawable);
        tabs.getChildAt(1).performClick();
        // In the second pack a click on cell 1 sends at once, with no trip through the input. The
        // server records content type 6, code "[heart]" and an ext_content id of 1.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        waitFor(() -> server.sentMessages().size() == 1);
        JSONObject sent = server.sentMessages().get(0);
        assertEquals(6, sent.getInt("content_type"));
        assertEquals("[heart]", sent.getString("content"));
        assertEquals(1, sent.getJSONObject("ext_content").getInt("id"));

        ListView rows = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        // The last adapter position holds the newest row. Its image view must hold a bitmap 16
        // pixels wide.
        View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        ImageView image = (ImageView) row.findViewById(R.id.lilithchat_sdk_iv_content_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}

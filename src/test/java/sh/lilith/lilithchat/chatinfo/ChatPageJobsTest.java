/*
 * Robolectric tests of the chat page's other jobs: the row menu (copy, report), a room's send
 * interval, subtitles placed by UI configs, resend after a failure, drafts, long-text splitting
 * and loading older history. Each test logs in as user 7, adds user 8 and opens the activity. It
 * then drives the page's views directly through editor actions, item clicks and listener calls. It
 * waits on the requests the server recorded or on the rows the history list renders. The small
 * helpers find the input, the history list, and a row by its text.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat screen's other jobs: row menu, resend, drafts, emotions, long text, older pages, first unread. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageJobsTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;
    /**
     * The activity from host.open(). It supplies the clipboard service and is the context for
     * pages built directly with ChatPage.newInstance.
     */
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(BOB, "Bob");
        chat = host.open();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static EditText input(ChatPage page) {
        return (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
    }

    private static OverScrollListView history(ChatPage page) {
        return (OverScrollListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
    }

    private void send(ChatPage page, String text) {
        // Sends the way the keyboard's send key would: the text is set first, then IME_ACTION_SEND
        // makes the page read the input and send it.
        input(page).setText(text);
        input(page).onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The list row showing text, as its position in the list (headers included). */
    private static int rowOf(ListView list, String text) {
        // Builds a view for every adapter position and matches the text inside brackets, the way
        // texts() renders each text in the asserts, so only a row holding exactly that text
        // matches. Returns -1 while no row has it, which lets waitFor poll until the row appears.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) return i;
        }
        return -1;
    }

    @Test
    public void longPressOnARowOffersCopyWhichCopiesTheText() throws Exception {
        ChatPage page = host.openChat(BOB, "Bob");
        send(page, "copy me");
        final ListView list = history(page);
        waitFor(() -> rowOf(list, "copy me") >= 0);
        int row = rowOf(list, "copy me");
        // The long-press listener is called by hand with a freshly built row view. The position
        // counts header rows, as rowOf returns it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        OptionMenuPage menu = (OptionMenuPage) host.top();
        LinearLayout items = (LinearLayout) menu.getView().findViewById(R.id.lilithchat_sdk_layout_option_menu_items);
        // Copy is the menu's first item. Clicking it puts the row's text on the clipboard and
        // closes the menu, which leaves the chat page on top again.
        assertTrue(texts(items).startsWith("[Copy]"));
        items.getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(host.top() instanceof ChatPage);
    }

    @Test
    public void reportingAReceivedRowSendsTheReport() throws Exception {
        // One message, "m1", from Bob is pushed and stored before the chat opens, so it shows as a
        // received row.
        ChatPages.pushAndWait(ChatPages.messages(BOB, "Bob", 1, 1));
        final ListView list = history(host.openChat(BOB, "Bob"));
        waitFor(() -> rowOf(list, "m1") >= 0);
        int row = rowOf(list, "m1");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        LinearLayout items = (LinearLayout) host.top().getView().findViewById(R.id.lilithchat_sdk_layout_option_menu_items);
        // Report is the menu's last item. It opens a confirmation dialog, and only that dialog's
        // positive button sends the report.
        items.getChildAt(items.getChildCount() - 1).performClick();
        host.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Report received.".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the report with Bob as target_uid and the row's text as content.
        assertEquals(BOB, server.reports().get(0).getLong("target_uid"));
        assertEquals("m1", server.reports().get(0).getString("content"));
    }

    @Test
    public void aRoomsSendIntervalHoldsTheNextMessageBack() throws Exception {
        // Room 700 gets a 30-second send interval. The page below opens it under a storage key of
        // type 4 with that id.
        server.setSendInterval(700L, 30);
        ChatPage room = ChatPage.newInstance(chat, MsgStorageKey.create(4, 700L), "Hall", "", null);
        room.show(false);
        send(room, "one");
        // After the first send the input's hint shows the wait. A second send inside the interval
        // is refused on the device with a notice row, so the server still holds only one message.
        waitFor(() -> String.valueOf(input(room).getHint()).startsWith("Wait 30 seconds"));
        send(room, "two");
        waitFor(() -> texts(history(room)).contains("[You are sending messages too fast]"));
        assertEquals(1, server.sentMessages().size());
    }

    @Test
    public void rowsShowTheSubtitlesTheUiConfigsPlace() throws Exception {
        // players not met in other tests, so no info of theirs is cached yet
        server.addUser(41L, "Eve");
        // Eve's "rank" subtitle is placed at position1 by the global info UI config, which has no
        // group id (0).
        server.addSubTitle(41L, "rank", "Knight");
        server.setConfig("config.infoUI", 0, "position1", "rank");
        ChatPages.pushAndWait(ChatPages.messages(41L, "Eve", 1, 1));
        // the (empty) UI config the login loaded is kept for hours: the server's new one is taken once that is dropped
        HttpCacheManager.getCache().invalidate(ChatApi.configInfoUI.build(), false);
        final ListView chatList = history(host.openChat(41L, "Eve"));
        // The second lambda supplies the rendered texts as the failure message if the wait runs
        // out.
        waitFor(() -> texts(chatList).contains("[Knight]"), () -> texts(chatList));

        server.addUser(42L, "Fay");
        server.addSubTitle(42L, "guild", "Wardens");
        // For a group, the placement comes from group 600's own config, which puts "guild" at
        // position2. The pushed message is turned into a group message (msg_type 1, target 600)
        // before it is stored.
        server.setConfig("group.config", 600L, "position2", "guild");
        JSONArray groupMessage = ChatPages.messages(42L, "Fay", 2, 2);
        groupMessage.getJSONObject(0).put("msg_type", 1).put("target_id", 600L);
        ChatPages.pushAndWait(groupMessage);
        ChatPage group = ChatPage.newInstance(chat, MsgStorageKey.create(1, 600L), "Guild", "", null);
        group.show(false);
        waitFor(() -> texts(history(group)).contains("[Wardens]"), () -> texts(history(group)));
    }

    @Test
    public void aFailedMessageIsSentAgainByItsResendButton() throws Exception {
        ChatPage page = host.openChat(BOB, "Bob");
        // With the server stopped, the send fails and the row shows its resend button. Nothing has
        // reached the server yet.
        server.stop();
        send(page, "try again");
        final ListView list = history(page);
        waitFor(() -> rowOf(list, "try again") >= 0
                && list.getAdapter().getView(rowOf(list, "try again"), null, list)
                .findViewById(R.id.lilithchat_sdk_ib_trigger_resend_options).getVisibility() == View.VISIBLE);
        assertTrue(server.sentMessages().isEmpty());

        // server.start() returns the new address, which becomes the only host. The row's resend
        // button then sends the same text again.
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        int position = rowOf(list, "try again");
        list.getAdapter().getView(position, null, list).findViewById(R.id.lilithchat_sdk_ib_trigger_resend_options).performClick();
        waitFor(() -> server.sentMessages().size() == 1);
        assertEquals("try again", server.sentMessages().get(0).getString("content"));
    }

    @Test
    public void textLeftInTheInputIsKeptAsTheConversationsDraft() throws Exception {
        // A conversation row for Bob's private chat (type 2) has to exist, because that row is
        // where the draft is stored.
        ConversationMessage conversation = new ConversationMessage();
        conversation.msgType = 2;
        conversation.senderId = BOB;
        conversation.senderName = "Bob";
        ConversationMessageDao.insertIfAbsent(conversation);
        ChatPage page = host.openChat(BOB, "Bob");
        // The draft is saved when the page hides, and saved trimmed: "see you " is stored as "see
        // you". Reopening the chat fills the input from the stored draft.
        input(page).setText("see you ");
        page.hide(false);
        waitFor(() -> "see you".equals(ConversationMessageDao.findConversation(2, BOB).draft));

        assertEquals("see you", input(host.openChat(BOB, "Bob")).getText().toString());
    }

    @Test
    public void longTextGoesOutInThousandCharacterParts() throws Exception {
        StringBuilder text = new StringBuilder();
        // 2500 letters cycling from a to z are split into parts of 1000, 1000 and 500 characters,
        // so three messages go out.
        for (int i = 0; i < 2500; i++) text.append((char) ('a' + i % 26));
        send(host.openChat(BOB, "Bob"), text.toString());
        waitFor(() -> server.sentMessages().size() == 3);
        // the parts go out one request each, so they may reach the server in any order
        java.util.Set<String> parts = new java.util.HashSet<String>();
        for (JSONObject sent : server.sentMessages()) parts.add(sent.getString("content"));
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(text.substring(0, 1000),
                text.substring(1000, 2000), text.substring(2000))), parts);
    }

    @Test
    public void pullingTheHistoryLoadsTheOlderPage() throws Exception {
        // 25 messages, m1 to m25. The first page shown holds m25 but not m5.
        ChatPages.pushAndWait(ChatPages.messages(BOB, "Bob", 1, 25));
        final OverScrollListView list = history(host.openChat(BOB, "Bob"));
        waitFor(() -> texts(list).contains("[m25]"));
        assertFalse(texts(list).contains("[m5]"));
        // startRefresh(null) runs the pull-to-load by hand. The older page is added above, keeping
        // m5 before m6 before m25.
        list.startRefresh(null);
        waitFor(() -> texts(list).contains("[m1]"));
        String shown = texts(list);
        assertTrue(shown, shown.indexOf("[m5]") < shown.indexOf("[m6]") && shown.indexOf("[m6]") < shown.indexOf("[m25]"));
    }
}

/*
 * Robolectric tests of the main chat flows: reading stored history, sending text with its blank
 * and length checks, sending an album picture, @-mentions in channels and groups, forwarding to a
 * chosen conversation, and the info page's mute, sticky and blacklist switches. Each test logs in
 * as user 7, adds user 8 and opens the activity. The chat is driven through its views, and the
 * test waits on what the server recorded or on local database rows. The helpers mentionTheMember,
 * press and conversationWithBob share the steps several tests repeat.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat screen, its info page and forwarding, against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;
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

    @Test
    public void openingAChatReadsItsHistory() throws Exception {
        // Bob's messages, pushed by the server, are stored before the chat opens
        ChatPages.pushAndWait(ChatPages.messages(BOB, "Bob", 1, 3));

        final ListView history = (ListView) host.openChat(BOB, "Bob").getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
        waitFor(() -> texts(history).contains("[m3]"));
        String shown = texts(history);
        // The history must list m1, m2 and m3 in that order, oldest first.
        assertTrue(shown, shown.indexOf("[m1]") >= 0 && shown.indexOf("[m1]") < shown.indexOf("[m2]")
                && shown.indexOf("[m2]") < shown.indexOf("[m3]"));
    }

    @Test
    public void sentTextReachesTheServerBlankAndOverlongAreRefused() throws Exception {
        EditText input = (EditText) host.openChat(BOB, "Bob").getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
        // Input holding only spaces counts as empty and is refused with a toast, so nothing is
        // sent.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.top();
        assertEquals("The message can't be empty", ShadowToast.getTextOfLatestToast());

        StringBuilder tooLong = new StringBuilder("x");
        // "x" plus 2500 copies of " x" makes 5001 characters, one over the 5000 limit, so it is
        // refused rather than split.
        for (int i = 0; i < 2500; i++) tooLong.append(" x");
        input.setText(tooLong);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        host.top();
        assertEquals("The message is longer than 5000 characters", ShadowToast.getTextOfLatestToast());

        input.setText("hello Bob");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> server.sentMessages().size() == 1);
        JSONObject sent = server.sentMessages().get(0);
        assertEquals("hello Bob", sent.getString("content"));
        assertEquals(BOB, sent.getLong("target_id"));
        assertEquals(2, sent.getInt("msg_type"));
        // After a successful send the input is cleared.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void aPictureFromTheAlbumIsUploadedAndSent() throws Exception {
        ChatPage page = host.openChat(BOB, "Bob");
        // Storage permission is granted up front so the album entry starts the picker at once
        // instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils2.getStoragePermission());
        page.getView().findViewById(R.id.lilithchat_sdk_iv_extension).performClick();
        GridView menu = (GridView) page.getView().findViewById(R.id.lilithchat_sdk_gridView);
        // Cell 0 of the extension grid is the album entry. It starts the picker with request code
        // 1.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        host.top();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);

        File picture = new File(chat.getFilesDir(), "picked.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(picture.getPath()));
        // The picker's result lists one file path under "result_selected_images", pointing to a
        // three-byte file. The page uploads it and sends content type 3, whose content ends in the
        // file's name.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_selected_images", picked));
        waitFor(() -> server.sentMessages().size() == 1);
        assertEquals(3, server.sentMessages().get(0).getInt("content_type"));
        assertTrue(server.sentMessages().get(0).getString("content").endsWith("/picked.jpg"));
    }

    /** Types "hi @" in the chat, picks the picker's one member and sends; the message as the server got it. */
    private JSONObject mentionTheMember(int msgType, long targetId) throws Exception {
        // msgType and targetId make the storage key. Appending "@" after "hi " opens the member
        // picker on top. The test waits for its two rows, picks the one at position 1, and returns
        // the first message the server recorded.
        ChatPage page = ChatPage.newInstance(chat, MsgStorageKey.create(msgType, targetId), "Crew", "", null);
        page.show(false);
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
        input.append("hi ");
        input.append("@");
        final AtGroupMemberPage members = (AtGroupMemberPage) host.top();
        final ListView list = (ListView) members.getView().findViewById(R.id.lilithchat_sdk_lv_select_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> server.sentMessages().size() == 1);
        return server.sentMessages().get(0);
    }

    @Test
    public void anAtInAChannelPicksTheMemberTheMessageNotifies() throws Exception {
        // a player whose info is not cached yet: the picker takes his name from the server's basic infos
        server.addUser(41003L, "Dan");
        // A type-5 channel holding user 7 and Dan. addChannel returns the channel's id, which
        // becomes the target.
        JSONObject sent = mentionTheMember(5, server.addChannel("Crew", ME, 41003L));
        assertTrue(sent.getString("content"), sent.getString("content").startsWith("hi @Dan"));
        // The message's ext_content lists Dan's uid as the one to notify.
        assertEquals(41003L, sent.getJSONObject("ext_content").getJSONArray("at_sign_notify_uid_list").getLong(0));
    }

    @Test
    public void anAtInAGroupOffersItsMembers() throws Exception {
        // Group 600 holds user 7 and Bob, so the picker offers Bob.
        server.addGroup(600L, "Guild", ME, BOB);
        JSONObject sent = mentionTheMember(1, 600L);
        assertTrue(sent.getString("content"), sent.getString("content").startsWith("hi @Bob"));
    }

    @Test
    public void forwardsToTheChosenConversationAndOpensIt() throws Exception {
        // Bob's conversation row has to exist for the forward list to show him as its only target.
        ConversationMessageDao.insertIfAbsent(conversationWithBob());
        // Forwards content type 1 with the text "look at this" and an empty ext object.
        ChatTargetSelectPage select = ChatTargetSelectPage.create(chat, 1, "look at this", new JSONObject());
        select.show(false);
        final ListView targets = (ListView) select.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        waitFor(() -> targets.getAdapter() != null && targets.getAdapter().getCount() == 1);
        assertTrue(texts(targets).contains("[Bob]"));

        // Choosing the target sends the text to Bob and opens his chat on top.
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        waitFor(() -> server.sentMessages().size() == 1);
        assertEquals("look at this", server.sentMessages().get(0).getString("content"));
        assertEquals(BOB, server.sentMessages().get(0).getLong("target_id"));
        assertTrue(host.top() instanceof ChatPage);
    }

    @Test
    public void chatInfoMutesSticksAndBlocks() throws Exception {
        ConversationMessageDao.insertIfAbsent(conversationWithBob());
        ChatInfoPage info = ChatInfoPage.newInstance(chat, 2, BOB);
        info.show(false);
        final CheckBox mute = (CheckBox) info.getView().findViewById(R.id.lilithchat_sdk_cb_mute_notifications);
        final CheckBox stick = (CheckBox) info.getView().findViewById(R.id.lilithchat_sdk_cb_sticky_on_top);
        final CheckBox block = (CheckBox) info.getView().findViewById(R.id.lilithchat_sdk_cb_add_blacklist);
        // The switches are enabled once the page has loaded their current settings.
        waitFor(() -> mute.isEnabled() && block.isEnabled());

        press(mute);
        // Muting sets the server's receive setting between user 7 and Bob to 1.
        waitFor(() -> server.recvSettingOf(ME, BOB) == 1);

        press(stick);
        // Sticky is only stored locally in the conversation row, so it is checked right away
        // without waiting.
        assertTrue(ConversationMessageDao.findConversation(2, BOB).isSticky);

        // Blocking asks for confirmation first. The second press unblocks with no dialog, as the
        // test goes straight to waiting on the blacklist.
        press(block);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.blacklistOf(ME).contains(BOB));
        press(block);
        waitFor(() -> !server.blacklistOf(ME).contains(BOB));
    }

    /** A user's tap: the page acts only on pressed boxes. */
    private void press(CheckBox box) {
        // Setting pressed around the click makes performClick count as a user's tap. A click with
        // the box unpressed would be ignored by the page.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        host.top();
    }

    private static ConversationMessage conversationWithBob() {
        ConversationMessage conversation = new ConversationMessage();
        conversation.msgType = 2;
        conversation.senderId = BOB;
        conversation.senderName = "Bob";
        return conversation;
    }
}

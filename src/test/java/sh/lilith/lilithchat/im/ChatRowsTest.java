package sh.lilith.lilithchat.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.b.filter.SensitiveWordFilter;
import sh.lilith.lilithchat.im.message2.*;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** Chat rows built for messages, shown in the chat's host Activity. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {
    private LilithChatActivity chat;
    /** What ChatPage hands the rows: its Activity and the row listeners. */
    private final ChatItemProvider page = new ChatItemProvider() {
        public View.OnClickListener getAvatarClickListener() { return null; }
        public JSONObject toJson(IChatMessageIndex item) { return null; }
        public View.OnClickListener getItemClickListener() { return null; }
        public View.OnClickListener getResendClickListener() { return null; }
        public View.OnLongClickListener getItemLongClickListener() { return null; }
        public ClickSpan.OnClickListener getLinkClickListener() { return null; }
        public View.OnLongClickListener getAvatarLongClickListener() { return null; }
        public Context getContext2() { return chat; }
        public View.OnClickListener getRetryClickListener() { return null; }
    };

    private final ChatPages pages = new ChatPages();

    @Before
    public void openChat() throws Exception {
        chat = pages.start(10001L, "Me", "game-login-token").open();
    }

    @After
    public void stop() {
        pages.stop();
    }

    private static ChatMessage received(int contentType, String content, JSONObject ext) {
        ChatMessage message = new ChatMessage();
        message.msgType = 1;
        message.targetId = 500L;
        message.uid = 20002L;
        message.nickname = "Ann";
        message.content = content;
        message.extContent = ext;
        message.setFlags(contentType);
        return message;
    }

    private static View show(MessageItem row) {
        View view = row.createView();
        row.bind((MessageItem.ViewHolder) view.getTag());
        return view;
    }

    @Test
    public void receivedTextShowsMaskedTextAndCommandSpans() throws Exception {
        // ChatPage sends masked text as it is, and an unmasked one with its command spans
        String masked = SensitiveWordFilter.getInstance().maskSensitiveWords("hello badword");
        View view = show(new TextItem(page, received(1, masked, null)));
        TextView content = view.findViewById(R.id.lilithchat_sdk_tv_message_content);
        assertEquals("hello ***", content.getText().toString());
        assertEquals("Ann", ((TextView) view.findViewById(R.id.lilithchat_sdk_tv_sender_name)).getText().toString());

        JSONObject ext = new JSONObject().put("chat_select_command",
                new JSONArray().put(new JSONObject().put("keyword", "/roll").put("id", "dice").put("start", 3).put("end", 12)));
        view = show(new TextItem(page, received(1, "go /roll dice", ext)));
        Spanned shown = (Spanned) ((TextView) view.findViewById(R.id.lilithchat_sdk_tv_message_content)).getText();
        ClickSpan[] spans = shown.getSpans(0, shown.length(), ClickSpan.class);
        assertEquals(1, spans.length);
        assertEquals("/roll dice", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void recycledBattleCardTapsItsOwnMessage() throws Exception {
        View view = show(new BattleVideoItem(page, received(9, "x", new JSONObject().put("ext_content", "replay 1"))));
        ChatMessage plain = received(9, "x", null);
        new BattleVideoItem(page, plain).bind((MessageItem.ViewHolder) view.getTag());
        assertSame(plain, view.findViewById(R.id.lilithchat_sdk_battle_play_btn).getTag());
    }

    @Test
    public void factoryPicksTheRowOfEachContentType() throws Exception {
        Class<?>[] received = {UnknownItem.class, TextItem.class, VoiceItem.class, ImageItem.class, TextItem.class,
                NotificationItem.class, EmotionItem.class, ExtEmotionItem.class, ShareLocationItem.class,
                BattleVideoItem.class, GameShareCardItem.class, ExtEmotionItem.class, UnknownItem.class};
        Class<?>[] sent = {SentUnknownItem.class, SentTextItem.class, SentVoiceItem.class, SentImageItem.class,
                SentTextItem.class, null, SentEmotionItem.class, SentExtEmotionItem.class, SentShareLocationItem.class,
                SentBattleVideoItem.class, SentGameShareCardItem.class, SentExtEmotionItem.class, SentUnknownItem.class};
        for (int type = 0; type < received.length; type++) {
            MessageItem row = ChatItemFactory.createItem(page, received(type, "x", new JSONObject()));
            assertEquals("received type " + type, received[type], row.getClass());
            show(row);
            if (sent[type] == null) continue;
            row = ChatItemFactory.createItem(page, ChatMessage.makeSentChatMessage(MsgStorageKey.create(1, 500L), 10001L, type, "x", new JSONObject()));
            assertEquals("sent type " + type, sent[type], row.getClass());
            show(row);
        }
    }
}

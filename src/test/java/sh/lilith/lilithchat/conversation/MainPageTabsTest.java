/*
 * Tests the chat's main page against its own ChatServerStandIn object: setUp logs in as user 7,
 * stores two conversations, Bob (8) with 3 unread and a muted guild with 5, and builds a
 * LilithChatActivity whose top page is the MainPage. Tests wait for the conversation list, act on
 * its rows through click and the long-press menu, and check the rows' names and order, the stored
 * DAO rows, the unread totals posted through MessageDispatcher, the game events and what the
 * server recorded. The profile tests switch to tab 1 and set an avatar from a picked file.
 */
package sh.lilith.lilithchat.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.neevek.android.lib.paginize.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.net.NetworkChangeReceiver;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.profile.ProfilePage;
import sh.lilith.lilithchat.server.ChatServerStandIn;
import sh.lilith.lilithchat.session.UserSession;

/** The chat's main page: its conversation list (tab 0) with its network notice, and the profile (tab 1), against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTabsTest {
    private static final long ME = 7L;
    private final ChatServerStandIn server = new ChatServerStandIn();
    /**
     * Each SET_MESSAGE_UNREAD_COUNT post adds its total here; the copy-on-write list lets the
     * waits read it while the listener appends.
     */
    private final List<Integer> unreadTotals = new CopyOnWriteArrayList<Integer>();
    private final MessageListener unreadListener = new MessageListener() {
        @Override
        public void onReceiveMessage(Message2 msg) {
            unreadTotals.add((Integer) msg.data);
        }
    };
    private LilithChatActivity chat;
    private MainPage main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The server's start() gives the base address that becomes the only host.
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        // The session is opened on the server first, with the same uid and token t-7 the login
        // then uses.
        server.openSession(ME, "Ann", "t-7");
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(ME, "t-7");
        // Bob wrote last with 3 unread; the guild is muted (its 5 unread are not counted)
        conversation(2, 8L, "Bob", 2000, 3, 0);
        // Times 2000 and 1000 put Bob above the guild; the last argument 1 mutes the guild.
        conversation(1, 30001L, "Guild hall", 1000, 5, 1);
        // Registered before the activity is built, so the totals of the first loads are caught.
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.SET_MESSAGE_UNREAD_COUNT, unreadListener);
        // setup() runs the activity through its lifecycle; the page on top afterwards is the main
        // page.
        chat = Robolectric.buildActivity(LilithChatActivity.class, new Intent()).setup().get();
        main = (MainPage) chat.getPageManager().getTopPage();
    }

    /**
     * The conversation tab once its list shows the stored conversations, loaded again after the chat server's chat
     * list came (a change made between the two loads would be undone): each load tells the unread total.
     */
    private void showList() throws Exception {
        list = (ListView) main.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        waitFor(() -> unreadTotals.size() >= 2 && rows().equals("Bob,Guild hall"), () -> rows() + unreadTotals);
    }

    @After
    public void tearDown() {
        // The dispatcher and the native game listener outlive the test, so both are cleared before
        // the next one.
        MessageDispatcher.getInstance().unregisterAllListeners(unreadListener);
        ChatCoreNative.setGameListener(null);
        LilithChatInternal.getInstance().close();
        server.stop();
    }

    @Test
    public void openConversationShowsItsChat() throws Exception {
        showList();
        final List<String> gameEvents = new CopyOnWriteArrayList<String>();
        ChatCoreNative.setGameListener((code, data) -> gameEvents.add(code + " " + new String(data)));
        // A type 3 entry with no name and time 100 sorts last, so rows() ends with an empty name.
        conversation(3, 10000L, "", 100, 0, 0);
        MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        waitFor(() -> rows().equals("Bob,Guild hall,"));

        // the support entry opens no chat: the game is told (event 3), the entry is named and moves up
        click(2);
        assertTrue(top() instanceof MainPage);
        // The listener got code 3 with data "{}", read as a string.
        assertEquals("[3 {}]", gameEvents.toString());
        // Now named "Support" and first in the list, so Bob is row 1 below.
        waitFor(() -> rows().equals("Support,Bob,Guild hall"));

        click(1);
        Page top = top();
        assertTrue(top instanceof ChatPage);
        // The chat page's bundle carries the clicked row's storage key, type 2 and target 8.
        MsgStorageKey key = top.getBundle().getParcelable("param_msg_storage_key");
        assertEquals(2, key.msgType);
        assertEquals(8L, key.targetId);
    }

    @Test
    public void stickAndUnstickAConversation() throws Exception {
        showList();
        // Row 1 is the guild; menu item 0 sticks it, which puts it above Bob.
        menu(1, 0);
        waitFor(() -> rows().equals("Guild hall,Bob"));
        assertTrue(ConversationMessageDao.findConversation(1, 30001L).isSticky);

        // sticking made it the newest, so unstuck it stays first
        menu(0, 0);
        // The shown row is checked as soon as the menu's action has run; the stored flag is waited
        // for separately below.
        assertFalse(((ConversationMessage) list.getItemAtPosition(list.getHeaderViewsCount())).isSticky);
        waitFor(() -> !ConversationMessageDao.findConversation(1, 30001L).isSticky);
    }

    @Test
    public void deleteAConversation() throws Exception {
        showList();
        // Row 0 is Bob; item 1 deletes his conversation.
        menu(0, 1);
        waitFor(() -> rows().equals("Guild hall"));
        // The stored row stays, marked unavailable with 0, rather than being removed.
        waitFor(() -> ConversationMessageDao.findConversation(2, 8L).available == 0);
        // With Bob gone only the muted guild is left, and its unread do not count, so a total of 0
        // is posted.
        waitFor(() -> unreadTotals.contains(0));
    }

    @Test
    public void unreadTotalCountsUnmutedConversations() throws Exception {
        showList();
        // Bob's 3, plus nothing from the muted guild's 5.
        waitFor(() -> unreadTotals.contains(3));
        // Zeroing Bob's count drops the total to 0 and writes 0 to his stored row.
        MessageDispatcher.getInstance().post(Message2.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, MsgStorageKey.create(2, 8L));
        waitFor(() -> unreadTotals.contains(0));
        waitFor(() -> ConversationMessageDao.findConversation(2, 8L).unreadCount == 0);
    }

    @Test
    public void theNetworkNoticeShowsWhileTheNetworkIsGone() throws Exception {
        showList();
        final View notice = main.getView().findViewById(R.id.lilithchat_sdk_layout_network_notice);
        assertEquals(View.GONE, notice.getVisibility());
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the device look offline; the old info is kept to
        // restore it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the system's broadcast (the chat registers its receiver once per process, in an earlier test's application)
        new NetworkChangeReceiver().onReceive(chat, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        new NetworkChangeReceiver().onReceive(chat, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> notice.getVisibility() == View.GONE);
    }

    @Test
    public void refreshTakesNamesFromTheServer() throws Exception {
        showList();
        server.addUser(9L, "Cyrus");
        server.addGroup(30009L, "Great hall");
        // The channel's id comes from the server, with members 7 and 9.
        long channel = server.addChannel("Raid", ME, 9L);
        // The stored names Cy, Hall and an empty one differ from the server's, so a change shows
        // the refresh took them from the server.
        conversation(2, 9L, "Cy", 900, 0, 0);
        conversation(1, 30009L, "Hall", 800, 0, 0);
        conversation(5, channel, "", 700, 0, 0);
        // The list's refresh keeps a time under this key in the app's cache preferences; the test
        // removes it before asking for a refresh.
        AppCacheStore.getPreferences(chat).edit().remove("refresh_conv_msg_timestamp").apply();
        MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        waitFor(() -> "Cyrus".equals(ConversationMessageDao.findConversation(2, 9L).senderName)
                && "Great hall".equals(ConversationMessageDao.findConversation(1, 30009L).senderName)
                && "Raid".equals(ConversationMessageDao.findConversation(5, channel).senderName));
    }

    @Test
    public void profileTabShowsMyProfile() throws Exception {
        // Tab 1 holds the ProfilePage as the main page's inner page.
        main.selectTab(1);
        assertTrue(main.getCurrentInnerPage() instanceof ProfilePage);
        // The profile text is expected to hold the name and the uid, each in brackets.
        waitFor(() -> texts(main.getView()).contains("[Ann]") && texts(main.getView()).contains("[UID 7]"));
    }

    @Test
    public void profileTabSetsThePickedAvatar() throws Exception {
        main.selectTab(1);
        waitFor(() -> texts(main.getView()).contains("[Ann]"));
        // A 400 by 300 PNG written to a temp file serves as the image picked from the album.
        File picked = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The picked paths travel as a string list under this key.
        Intent result = new Intent().putStringArrayListExtra("result_selected_images", new ArrayList<String>(Collections.singletonList(picked.getPath())));
        // the album's answer reaches the host Activity's top page, the main page
        main.onActivityResult(1, Activity.RESULT_OK, result);
        // The avatar is expected to be uploaded under /oss/chat/ and named for a 200 by 200 image;
        // the user's url must then match the one the server stored.
        waitFor(() -> UserSession.getInstance().getUser().avatarUrl != null
                && UserSession.getInstance().getUser().avatarUrl.contains("/oss/chat/") && UserSession.getInstance().getUser().avatarUrl.endsWith("_200x200.jpg"));
        String url = UserSession.getInstance().getUser().avatarUrl;
        assertEquals(url, server.userAvatar(ME));
        // The picked file itself is left in place.
        assertTrue(picked.exists());
        // the page reloads the profile after the change; a request for it joins that load, so its
        // answer comes before the server stops (a late answer would land in the next test)
        final java.util.concurrent.atomic.AtomicBoolean reloaded = new java.util.concurrent.atomic.AtomicBoolean();
        ChatApi.getPersonalPageRoc(ME, ME, false, new ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean fromCache, int expiresAt, int code, String message) {
                reloaded.set(true);
            }
        });
        waitFor(reloaded::get);
    }

    /**
     * Stores a conversation keyed by (type, id) with content "hi"; muted is 1 for a muted
     * conversation and 0 otherwise.
     */
    private static void conversation(int type, long id, String name, long time, int unread, int muted) {
        ConversationMessage c = new ConversationMessage();
        c.msgType = type;
        c.senderId = id;
        c.senderName = name;
        c.content = "hi";
        c.timestamp = time;
        c.unreadCount = unread;
        c.recvMsgSetting = muted;
        ConversationMessageDao.insertIfAbsent(c);
    }

    /** Long-presses a row and picks an item of its menu (0 stick/unstick, 1 delete). */
    private void menu(int row, int item) throws Exception {
        // Rows are counted from the first position after the list's headers.
        int position = list.getHeaderViewsCount() + row;
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        // The long-press pushes an OptionMenuPage, read from the top after idling.
        OptionMenuPage menu = (OptionMenuPage) top();
        ((ViewGroup) menu.getView().findViewById(R.id.lilithchat_sdk_layout_option_menu_items)).getChildAt(item).performClick();
        // Idling the main looper lets the picked item's work run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int row) {
        int position = list.getHeaderViewsCount() + row;
        // Passes the row's own view to performItemClick, as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Joins the sender names of the data rows, skipping headers and footers, with commas; an empty
     * name still takes a slot, so Bob, Guild hall and an unnamed entry give "Bob,Guild hall,".
     */
    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.append(out.length() > 0 ? "," : "").append(((ConversationMessage) list.getItemAtPosition(i)).senderName);
        }
        return out.toString();
    }

    /**
     * Idles the main looper first, so page pushes posted to it have happened.
     */
    private Page top() {
        shadowOf(Looper.getMainLooper()).idle();
        return chat.getPageManager().getTopPage();
    }
}

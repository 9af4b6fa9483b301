/*
 * Exercises the chat info page's jobs against a local chat server: clearing history, adding a
 * friend, listing every member, renaming, adding and removing members, leaving, and creating a
 * group channel from a friend's info. ChatPages starts the server, logs the player in and opens
 * the chat Activity. Each test seeds users, friends, groups or channels on the server, opens the
 * info page for a message type and target, and clicks through views, dialogs or toolbar confirms.
 * It then waits until the server's records or the local stores show the result. The helpers call
 * host.top() before reading views, and grid() lays the member grid out at a fixed size so its
 * tiles exist as children.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.neevek.android.lib.paginize.Page;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.CountCallback;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.net.cache.ResponseCache;
import sh.lilith.lilithchat.pages.group.GroupMemberListPage;
import sh.lilith.lilithchat.pages.group.SelectContactListPage;
import sh.lilith.lilithchat.pages.group.SelectGroupMemberListPage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat info page's jobs beyond mute, stick and block, against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoJobsTest {
    /**
     * The player's uid; setUp logs in Ann with this uid and token t-7.
     */
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private static final long CAT = 9L;
    /**
     * Taken from the same ChatPages, so anything seeded here is on the server the chat talks to.
     */
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(BOB, "Bob");
        server.addUser(CAT, "Cat");
        // The chat is opened only after both users exist on the server.
        chat = host.open();
        // The answers cache outlives a test (keyed by ids, not by server): start each one empty.
        final ResponseCache cache = HttpCacheManager.getCache();
        // A marker is written before clearAll and the test waits until it is gone, so clearAll has
        // taken effect before the test runs whether or not it finishes synchronously.
        cache.putCache("marker", new JSONObject(), 60, false);
        cache.clearAll();
        waitFor(() -> cache.getCached("marker", false) == null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ChatInfoPage openInfo(int msgType, long targetId) throws Exception {
        final ChatInfoPage info = ChatInfoPage.newInstance(chat, msgType, targetId);
        info.show(false);
        // The tests treat the sticky-on-top checkbox turning enabled as the page being ready to
        // click.
        waitFor(() -> info.getView().findViewById(R.id.lilithchat_sdk_cb_sticky_on_top).isEnabled());
        return info;
    }

    /**
     * Clicks the positive button of the most recent dialog, with host.top() called before and
     * after the click as in the other page helpers.
     */
    private void confirm() {
        host.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.top();
    }

    private int storedMessages(int msgType, long targetId) throws Exception {
        // Starts at -1 so a real count of 0 can be told apart from no answer yet.
        final AtomicInteger count = new AtomicInteger(-1);
        ChatMessageStorageManagerCompat.getInstance().countMessages(MsgStorageKey.create(msgType, targetId),
                new CountCallback() {
                    @Override
                    public void onCount(int n) {
                        count.set(n);
                    }
                });
        // The count arrives through the callback; the wait loops until it has set a value.
        waitFor(() -> count.get() >= 0);
        return count.get();
    }

    @Test
    public void clearHistoryRemovesTheStoredMessages() throws Exception {
        // Pushes a message from Bob, then waits until the store counts exactly one for type 2 and
        // Bob.
        ChatPages.push(ChatPages.messages(BOB, "Bob", 1, 1));
        waitFor(() -> storedMessages(2, BOB) == 1);

        ChatInfoPage info = openInfo(2, BOB);
        info.getView().findViewById(R.id.lilithchat_sdk_tv_clear_chat_history).performClick();
        confirm();
        // After the confirm, the same key is counted again and must be empty.
        assertEquals(0, storedMessages(2, BOB));
    }

    @Test
    public void addFriendFromAStrangersInfoSendsTheRequest() throws Exception {
        // Bob is on the server but is not ME's friend, so the add-friend button is expected to
        // become visible.
        final View add = openInfo(2, BOB).getView().findViewById(R.id.lilithchat_sdk_btn_add_friend);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        // The server records the request with uid as the sender and target_uid as the receiver.
        waitFor(() -> server.friendRequests().size() == 1);
        assertEquals(BOB, server.friendRequests().get(0).getLong("target_uid"));
        assertEquals(ME, server.friendRequests().get(0).getLong("uid"));
    }

    @Test
    public void allMembersListsEveryMemberOfALargeChannel() throws Exception {
        // 41 uids, from ME (7) up to 47, one more than forty.
        long[] uids = new long[41];
        for (int i = 0; i < uids.length; i++) uids[i] = ME + i;
        long channel = server.addChannel("Crowd", uids);
        final View all = openInfo(5, channel).getView().findViewById(R.id.lilithchat_sdk_tv_group_members);
        waitFor(() -> all.getVisibility() == View.VISIBLE);
        allMembersListed(all, 41);
    }

    @Test
    public void aGroupsInfoShowsItsMembersAndAllOfThemPastForty() throws Exception {
        long[] uids = new long[41];
        // Adds users P0 to P40 with uids 100 to 140, then puts them all in group 600.
        for (int i = 0; i < uids.length; i++) server.addUser(uids[i] = 100 + i, "P" + i);
        server.addGroup(600L, "Guild", uids);
        ChatInfoPage info = openInfo(1, 600L);
        final View all = info.getView().findViewById(R.id.lilithchat_sdk_tv_group_members);
        waitFor(() -> all.getVisibility() == View.VISIBLE);
        // The grid shows members in order, starting with P0 and then P1.
        String shown = texts(grid(info));
        assertTrue(shown, shown.startsWith("[P0][P1]"));
        allMembersListed(all, 41);
    }

    /** The info page's "all members" opens the member list, which lists them all. */
    private void allMembersListed(View all, final int count) throws Exception {
        all.performClick();
        // The page the click opened is expected on top; the wait then covers the list loading its
        // members.
        final Page page = host.top();
        assertTrue(page instanceof GroupMemberListPage);
        final RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.lilithchat_sdk_rv_group_member_list);
        waitFor(() -> grid.getAdapter().getItemCount() == count);
    }

    @Test
    public void renamingAChannelStoresTheNewName() throws Exception {
        final long channel = server.addChannel("Crew", ME, BOB);
        ChatInfoPage info = openInfo(5, channel);
        info.getView().findViewById(R.id.lilithchat_sdk_rl_edit_group_name).performClick();
        EditGroupNamePage edit = (EditGroupNamePage) host.top();
        ((EditText) edit.getView().findViewById(R.id.lilithchat_sdk_et_edit_name)).setText("Raiders");
        confirmPage(edit);
        // The rename counts once the server's channel record carries the new name.
        waitFor(() -> "Raiders".equals(server.channel(channel).getString("name")));

        // a closed info page hears no more renames; the open one does
        info.hide(false);
        final ChatInfoPage again = openInfo(5, channel);
        MessageDispatcher.getInstance().post(Message2.MessageType.GROUP_NAME_CHANGED, "Wolves");
        waitFor(() -> texts(again.getView()).contains("Wolves"));
        // Gives the closed page 100 ms and another host.top() to react before its title is
        // checked.
        Thread.sleep(100);
        host.top();
        assertNotEquals("Wolves", ((TextView) info.getView().findViewById(R.id.lilithchat_sdk_tv_edit_group_name)).getText().toString());
    }

    @Test
    public void channelMembersAreAddedAndRemoved() throws Exception {
        // Cat is ME's friend but not in the channel, so the add list is expected to offer exactly
        // one contact.
        server.addFriend(ME, CAT);
        final long channel = server.addChannel("Crew", ME, BOB);
        ChatInfoPage info = openInfo(5, channel);
        tile(info, 1001).performClick();
        SelectContactListPage add = (SelectContactListPage) host.top();
        final ListView friends = (ListView) add.getView().findViewById(R.id.lilithchat_sdk_lv_select_list);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        // Passes the adapter's own view for row 0, as a tap on Cat would.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        confirmPage(add);
        waitFor(() -> members(channel).contains(CAT));

        // tile() lays the grid out again on each call, so the wait retries until the delete tile
        // is among its children.
        waitFor(() -> tile(info, 1002) != null);
        tile(info, 1002).performClick();
        SelectGroupMemberListPage remove = (SelectGroupMemberListPage) host.top();
        ListView others = (ListView) remove.getView().findViewById(R.id.lilithchat_sdk_lv_select_list);
        // The remove list must start with Bob, so row 0 removes him.
        assertTrue(texts(others), texts(others).startsWith("[Bob]"));
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        confirmPage(remove);
        waitFor(() -> !members(channel).contains(BOB));
        // Removing Bob must leave Cat, who was added earlier, in the channel.
        assertTrue(members(channel).contains(CAT));
    }

    @Test
    public void leavingAChannelTakesMeOutAndDropsItsConversation() throws Exception {
        final long channel = server.addChannel("Crew", ME, BOB);
        // A local conversation for the channel is stored first, so that leaving can be seen to
        // drop it; its msgType 5 matches the info page opened below.
        ConversationMessage conversation = new ConversationMessage();
        conversation.msgType = 5;
        conversation.senderId = channel;
        conversation.senderName = "Crew";
        ConversationMessageDao.insertIfAbsent(conversation);
        openInfo(5, channel).getView().findViewById(R.id.lilithchat_sdk_btn_exit_gorup).performClick();
        waitFor(() -> !members(channel).contains(ME));
        // The conversation row is read back, and its available field must reach 0.
        waitFor(() -> ConversationMessageDao.findConversation(5, channel).available == 0);
    }

    @Test
    public void aGroupChannelIsCreatedFromAFriendsInfo() throws Exception {
        server.addFriend(ME, BOB);
        server.addFriend(ME, CAT);
        final View add = openInfo(2, BOB).getView().findViewById(R.id.lilithchat_sdk_iv_add);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        SelectContactListPage select = (SelectContactListPage) host.top();
        final ListView friends = (ListView) select.getView().findViewById(R.id.lilithchat_sdk_lv_select_list);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        // Picks the second row; together with the info page's own target, Bob, the new channel
        // must hold ME, BOB and CAT.
        friends.performItemClick(friends.getAdapter().getView(1, null, friends), 1, 1);
        confirmPage(select);
        // The test expects the new channel under id 50001 and waits until its local conversation
        // exists.
        waitFor(() -> ConversationMessageDao.findConversation(5, 50001) != null);
        List<Long> members = members(50001);
        assertTrue(members.toString(), members.contains(ME) && members.contains(BOB) && members.contains(CAT));
        // named after its members, the player first (the player's own info is loaded at login)
        assertEquals("Ann,Bob,Cat", server.channel(50001).getString("name"));
        assertEquals(";;", server.channel(50001).getJSONObject("extra").getString("avatar"));
    }

    /**
     * Collects the uid of each entry in the server's members array, in server order.
     */
    private List<Long> members(long channel) throws Exception {
        JSONArray members = server.channel(channel).getJSONArray("members");
        List<Long> uids = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) uids.add(members.getJSONObject(i).getLong("uid"));
        return uids;
    }

    /** The member grid, laid out. */
    private RecyclerView grid(ChatInfoPage info) {
        host.top();
        RecyclerView grid = (RecyclerView) info.getView().findViewById(R.id.lilithchat_sdk_rv_group_member_list);
        // Measures and lays out at exactly 1080 × 4000 px, so the RecyclerView attaches item views
        // as children even though no window draws it.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    /** The member grid's add (1001) or delete (1002) tile. */
    private View tile(ChatInfoPage info, Object tag) {
        RecyclerView grid = grid(info);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Tags are compared with equals, so an Integer tag such as 1001 matches the autoboxed
            // argument; the result is null when the tile is not laid out.
            if (tag.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        }
        return null;
    }

    /** The confirm button of a page's toolbar. */
    private void confirmPage(Page page) {
        host.top();
        // Fires the confirm menu item by its id, as a tap would, without needing its on-screen
        // view.
        toolbar(page.getView()).getMenu().performIdentifierAction(R.id.lilithchat_sdk_action_confirm, 0);
        host.top();
    }

    private static Toolbar toolbar(View v) {
        // Depth-first search for the first Toolbar; null when the tree has none, and a view that
        // is not a ViewGroup ends the loop at once.
        if (v instanceof Toolbar) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

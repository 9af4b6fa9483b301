/*
 * Drives the contact pages as user 7 against host.server, which setUp fills with Bob (8), Bea (9,
 * already a friend) and Carl (10), all in search category 1. Each test opens a page on the chat
 * activity, follows the pages it pushes through top(), and uses waitFor for network answers before
 * checking what the server recorded: friend requests with their target and source, and the
 * blacklist. One test browses a category, reloads and filters it and asks Bob; one searches by
 * uid; one unblocks a blacklist row and types codes into the blacklist's search box.
 */
package sh.lilith.lilithchat.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import net.neevek.android.lib.paginize.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.chatinfo.NetworkCheckPage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** Finding players and asking them to be friends, against the chat-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactPagesTest {
    private static final long ME = 7L;
    private final ChatPages host = new ChatPages();
    /**
     * The same server object the helper starts, so tests can seed it and read what it recorded.
     */
    private final ChatServerStandIn server = host.server;
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(8L, "Bob");
        server.addUser(9L, "Bea");
        server.addUser(10L, "Carl");
        // Bea is made a friend, which is why her row below offers no request.
        server.addFriend(ME, 9L);
        server.addSearchCategory(1, "Same server", 8L, 9L, 10L);
        chat = host.open();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void browseCategoryFilterAndRequestFriend() throws Exception {
        final AddContactPage add = new AddContactPage(chat);
        add.show(false);
        final ListView categories = (ListView) add.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        // Polls until the category list has a row beyond its headers, that is, until the server's
        // answer has arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return categories.getAdapter().getCount() > categories.getHeaderViewsCount(); }
        });
        assertTrue(texts(add.getView()).contains("My UID: 7"));

        // the category row opens the search page of that category (game.users, less me)
        int row = categories.getHeaderViewsCount();
        // The row just after the headers is the first category; clicking it pushes a
        // ContactSearchPage.
        categories.performItemClick(categories.getAdapter().getView(row, null, categories), row, 0);
        final ContactSearchPage search = (ContactSearchPage) top();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return texts(search.getView()).contains("Carl"); }
        });
        // a retry loads the category again in place of what it showed
        final ListView list = (ListView) search.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        search.onRetry();
        waitFor(() -> list.isShown());
        // Three rows: Bob, Bea and Carl, the category's users once each.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        EditText box = (EditText) search.getView().findViewById(R.id.lilithchat_sdk_et_search);
        box.setText("b");
        // the list filters 220 ms after the last key (its clock is the wall clock)
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String shown = texts(search.getView());
        // "b" keeps Bea as well as Bob, so the filter ignores case; Carl has no b and is dropped.
        assertTrue(shown, shown.contains("Bob") && shown.contains("Bea") && !shown.contains("Carl"));

        // Bob is no friend yet: his button sends the request (source 3); Bea's is no request
        View bobRow = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The first data row is expected to be Bob's, which the request's target id 8 below
        // confirms.
        bobRow.findViewById(R.id.lilithchat_sdk_btn_action).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.friendRequests().size() == 1; }
        });
        JSONObject request = server.friendRequests().get(0);
        assertEquals(8L, request.getLong("target_uid"));
        assertEquals(3, request.getInt("request_source"));
    }

    @Test
    public void searchByUid() throws Exception {
        AddContactPage add = new AddContactPage(chat);
        add.show(false);
        // The search trigger pushes a ContactSearchPage2, the page that searches by uid.
        add.getView().findViewById(R.id.lilithchat_sdk_tv_search_trigger).performClick();
        final ContactSearchPage2 search = (ContactSearchPage2) top();
        final EditText box = (EditText) search.getView().findViewById(R.id.lilithchat_sdk_et_search);

        // No user 99 exists on the server, so this search ends in the not-found text.
        box.setText("99");
        // The search is started by the keyboard's search action.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return texts(search.getView()).contains("Player not found"); }
        });

        box.setText("10");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return texts(search.getView()).contains("Carl"); }
        });
        ListView list = (ListView) search.getView().findViewById(R.id.lilithchat_sdk_lv_search_result);
        list.getAdapter().getView(0, null, list).findViewById(R.id.lilithchat_sdk_btn_action).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.friendRequests().size() == 1; }
        });
        assertEquals(10L, server.friendRequests().get(0).getLong("target_uid"));
        // A uid search asks with source 2, where the category page used 3.
        assertEquals(2, server.friendRequests().get(0).getInt("request_source"));
    }

    @Test
    public void blacklistUnblocksThePressedRowAndOpensNetworkCheck() throws Exception {
        server.addToBlacklist(ME, 8L);
        server.addToBlacklist(ME, 10L);
        BlacklistPage page = new BlacklistPage(chat);
        page.show(false);
        final ListView list = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_general_list);
        // Two blacklisted rows, Bob then Carl.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);

        // long-press Carl's row (the second): delete unblocks Carl, not the first row's Bob
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + 1, 0);
        OptionMenuPage menu = (OptionMenuPage) top();
        ((ViewGroup) menu.getView().findViewById(R.id.lilithchat_sdk_layout_option_menu_items)).getChildAt(0).performClick();
        waitFor(() -> server.blacklistOf(ME).size() == 1);
        // Only Bob (8) is left on the blacklist.
        assertEquals(Collections.singleton(8L), server.blacklistOf(ME));

        EditText box = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_search);
        // This code in the search box shows a toast that starts with the IM version; top() idles
        // the main looper so the toast is posted before it is read.
        box.setText("*#*#lilithchatconfig#*#*");
        top();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("IM version: 4006045,"));
        box.setText("*#*#lilithchatnetwork#*#*");
        // The network code instead pushes a NetworkCheckPage.
        assertTrue(top() instanceof NetworkCheckPage);
    }

    private Page top() {
        return host.top();
    }
}

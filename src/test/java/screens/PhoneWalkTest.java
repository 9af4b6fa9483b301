/*
 * A touch-driven walk through the way in: the SDK login screens first, then the chat pages, all
 * laid out with native graphics on a 360 by 740 dp screen. next builds each Activity a tap starts
 * from its recorded intent, and tap checks that the target really takes a touch before it
 * dispatches down and up events through the root view. check walks each screen's tree and asserts
 * size, placement and reachability. isReached and taker repeat a window's hit test, last child
 * first, to find which view a touch at a point would land on. Main-looper idling between steps
 * lets posted clicks, page changes and loads finish.
 */
package screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.special.uiless.LilithUILess;

import net.neevek.android.lib.paginize.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.chatinfo.ChatInfoPage;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.conversation.MainPage;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import standin.AccountServer;

/**
 * The way in from each start on a phone of 360 by 740 dp, drawn with native graphics, by touch: every
 * control and text on each screen has a size, lies on the screen and takes the touch at its middle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {

    @Test
    public void everyControlOnTheWayInHasRoomAndTakesATouch() throws Exception {
        // The local account server's URL goes into the app's metadata under lilith_sdk_host, set
        // before sdk.init, so the login requests go to it.
        AccountServer accounts = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", accounts.url());
        app.getApplicationInfo().metaData.putBoolean("lilith_sdk_switcher_login_google", true);
        LilithUILess sdk = new LilithUILess();
        sdk.init(app);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.startLogin(game);
        Activity autoLogin = next(game);
        // The account picker is a dialog over the auto-login Activity, so its window's decor view
        // is checked instead.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        check("account picker", picker);
        // Cancelling the picker starts the login Activity, which next picks up from the auto-login
        // Activity that started it.
        tap(picker.findViewById(R.id.btn_common_dialog_btn_double_cancel));
        Activity login = next(autoLogin);
        tap(login.findViewById(R.id.tv_lilith_park_abroad_login_forget));
        // The screen the forgot-password link opens is only checked; the walk through the login
        // ends there.
        next(login);
        accounts.stop();

        // Starts the local chat server with player 10001 "Ann" and adds a one-to-one chat with
        // Bob, so the conversation list has one row to open.
        ChatPages chat = new ChatPages().start(10001L, "Ann", "game-login-token");
        chat.server.addChat(10001L, "user_list", 10002L, "Bob");
        // the conversation list loads twice, from the store and after the chat server's list; each load tells its unread total
        List<Object> loads = new CopyOnWriteArrayList<>();
        MessageListener loaded = message -> loads.add(message.data);
        // The listener is registered before open so that both unread-count loads are counted.
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.SET_MESSAGE_UNREAD_COUNT, loaded);
        chat.open();
        View main = chat.top().getView();
        tap(main.findViewById(sh.lilith.lilithchat.R.id.lilithchat_sdk_tab_profile));
        // Switching tabs is not immediate; waitFor idles and polls up to 500 times, 10 ms apart.
        ChatPages.waitFor(() -> ((MainPage) chat.top()).getCurrentTab() == 1);
        check("chat profile tab", main);
        tap(main.findViewById(sh.lilith.lilithchat.R.id.lilithchat_sdk_tab_conversation));
        ListView conversations = main.findViewById(sh.lilith.lilithchat.R.id.lilithchat_sdk_lv_general_list);
        // Waiting for both loads and Bob's row means the list that gets checked is the one after
        // the server's answer.
        ChatPages.waitFor(() -> loads.size() >= 2 && ChatPages.texts(conversations).contains("[Bob]"));
        MessageDispatcher.getInstance().unregisterAllListeners(loaded);
        check("chat main page", main);
        // In a ListView the header views come first among the children, so the child at the header
        // count is the first conversation row, Bob's.
        tap(conversations.getChildAt(conversations.getHeaderViewsCount()));
        View page = opened(chat, ChatPage.class);
        check("chat page", page);
        // Searched from the root view because the chat-info action may lie outside the page's own
        // view tree.
        tap(page.getRootView().findViewById(sh.lilith.lilithchat.R.id.lilithchat_sdk_action_chat_info));
        View info = opened(chat, ChatInfoPage.class);
        // The check waits until the sticky-on-top switch is enabled, so the info page is checked
        // in its settled state.
        ChatPages.waitFor(() -> info.findViewById(sh.lilith.lilithchat.R.id.lilithchat_sdk_cb_sticky_on_top).isEnabled());
        check("chat info page", info);
        // The chat core is closed before its server is stopped.
        LilithChatInternal.getInstance().close();
        chat.stop();
    }

    /** The Activity the last touch started, shown and checked. */
    private static Activity next(Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place while polling; getNextStartedActivity
        // then takes it, so each started Activity is built once.
        ChatPages.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, and setup runs the new Activity to
        // resumed with that same intent.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        check(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        return screen;
    }

    /** The view of the page the last touch opened, on top of the chat's page stack. */
    private static View opened(ChatPages chat, Class<? extends Page> type) throws Exception {
        // On a timeout the message names the page that is on top instead.
        ChatPages.waitFor(() -> type.isInstance(chat.top()), () -> "on top: " + chat.top());
        return chat.top().getView();
    }

    /** A finger down and up at the middle of the view, through its window, and a second for what the tap posts. */
    private static void tap(View target) {
        // isShown is false when the view or any of its ancestors is hidden.
        assertTrue("nothing to tap", target != null && target.isShown());
        View root = target.getRootView();
        int[] at = middle(target);
        // Checking before dispatching makes a covered control fail with its name, rather than the
        // tap being lost without a trace.
        assertTrue(describe(target) + " doesn't take a touch at its middle", isReached(root, target, at[0], at[1]));
        // Lets one second of looper time pass first, so pending layout and posted work settle
        // before the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use the same time and point, so the view sees a tap with no movement;
            // meta state 0 means no modifier keys.
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs what the click posted, such as an Activity start or a page change, before the
        // caller looks for its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Each text, image and clickable control with an id that the screen shows has a size and lies inside the
     * screen (or the list or scroll view that holds it), and each clickable one outside lists takes a touch.
     */
    private static void check(String screen, View root) {
        // Runs pending layout first, so widths and positions are final when measured.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen + " on a " + root.getWidth() + " x " + root.getHeight() + " px screen");
        check(screen, root, root, false);
    }

    private static void check(String screen, View root, View view, boolean scrolled) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // Only views with an id that can be touched or show something are checked: clickable ones,
        // images with a drawable, and texts with text or a hint.
        boolean used = view.getId() != View.NO_ID && (view.isClickable() || view instanceof ImageView
                && ((ImageView) view).getDrawable() != null || view instanceof TextView
                && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null));
        if (used) {
            Rect box = box(view);
            String where = screen + ": " + describe(view) + " at " + box.toShortString();
            assertTrue(where + " is 0 px", !box.isEmpty());
            // Rows inside a list or scroll view may lie beyond the screen until scrolled, so once
            // an ancestor scrolls, the off-screen and touch checks are skipped.
            assertTrue(where + " is off the screen", scrolled || box(root).contains(box));
            assertTrue(where + " doesn't take a touch at its middle", scrolled || !view.isClickable()
                    || isReached(view.getRootView(), view, box.centerX(), box.centerY()));
        }
        if (view instanceof ViewGroup) {
            // Once true, scrolled stays true for the whole subtree.
            boolean scrolls = scrolled || view instanceof AdapterView || view instanceof ScrollView
                    || view instanceof RecyclerView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(screen, root, ((ViewGroup) view).getChildAt(i), scrolls);
            }
        }
    }

    /** Whether a touch at x, y would be taken by the view, one inside it or the list that holds it, as a window hands touches on. */
    private static boolean isReached(View root, View target, int x, int y) {
        View taker = taker(root, x, y);
        // Climbs from the view the touch lands on up through its parents; the target is reached
        // when it is that view or one of its ancestors.
        for (View v = taker; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == target) return true;
        }
        // List rows are often not clickable themselves, so the list takes the touch; a direct
        // child of that list counts as reached.
        return taker instanceof AdapterView && target.getParent() == taker;
    }

    private static View taker(View view, int x, int y) {
        // Only visible views whose window box holds the point can take the touch.
        if (view.getVisibility() != View.VISIBLE || !box(view).contains(x, y)) return null;
        if (view instanceof ViewGroup) {
            // Later children draw on top and get touches first; for an overlay covering a button,
            // the overlay is returned and the button is not reached.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View taker = taker(((ViewGroup) view).getChildAt(i), x, y);
                if (taker != null) return taker;
            }
        }
        // A view that is not clickable returns null, so the parent goes on to its earlier children
        // and then to itself.
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    private static Rect box(View view) {
        int[] at = new int[2];
        // Window coordinates are the space the root view's events use; a 100 by 40 px view at (20,
        // 300) gives the box (20, 300, 120, 340), whose middle is (70, 320).
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static int[] middle(View view) {
        Rect box = box(view);
        return new int[] {box.centerX(), box.centerY()};
    }

    private static String describe(View view) {
        // A view without an id is described by its class name alone.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        return view.getClass().getSimpleName() + " " + name;
    }
}

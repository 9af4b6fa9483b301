package sh.lilith.lilithchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.conversation.MainPage;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.server.ChatServerStandIn;

import java.util.Collections;

/** The game's part of the chat's start: init, login, open the chat's host Activity. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartTest {
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gameOpensChatOnMainPageAndClosesIt() throws Exception {
        // the chat server knows the player's session and chat list
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        server.openSession(10001L, "Ann", "game-login-token");
        server.addChat(10001L, "user_list", 10002L, "Bob");
        server.addChat(10001L, "group_list", 30001L, "Guild hall");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.init(game);
        LilithChatInternal.login(10001L, "game-login-token");
        game.startActivity(new Intent(game, LilithChatActivity.class));

        Intent started = shadowOf(game).getNextStartedActivity();
        LilithChatActivity chat = Robolectric.buildActivity(LilithChatActivity.class, started).setup().get();
        Page top = chat.getPageManager().getTopPage();
        assertTrue(top instanceof MainPage);
        assertEquals(0, ((MainPage) top).getCurrentTab());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 500 && !shown.toString().contains("[Guild hall]"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown.setLength(0);
            describe(top.getView(), shown);
        }
        System.out.println("Chat main page shows:" + shown);
        assertTrue(shown.toString(), shown.toString().contains("[Chats]*") && shown.toString().contains("[Bob]"));

        MessageDispatcher.getInstance().post(Message2.MessageType.SWITCH_MAIN_PAGE_TAB, 1);
        for (int i = 0; i < 200 && ((MainPage) top).getCurrentTab() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ((MainPage) top).getCurrentTab());

        LilithChatInternal.getInstance().close();
        assertTrue(chat.isFinishing());
    }

    /** Visible texts, a selected one marked with *. */
    private static void describe(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            out.append(" [").append(((TextView) v).getText()).append(']').append(v.isSelected() ? "*" : "");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

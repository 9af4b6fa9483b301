package sh.lilith.lilithchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.Page;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The game's side of the chat pages' tests: a user logged in on the chat-server stand-in and the chat's host Activity. */
public class ChatPages {
    public final ChatServerStandIn server = new ChatServerStandIn();
    public LilithChatActivity chat;
    private long me;
    private String token;

    /** Starts the stand-in (the chat host setting points at it) and opens the user's session there. */
    public ChatPages start(long me, String name, String token) throws Exception {
        this.me = me;
        this.token = token;
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        server.openSession(me, name, token);
        return this;
    }

    /** The game's part: init, login, start the chat's host Activity. */
    public LilithChatActivity open() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(me, token);
        return chat = Robolectric.buildActivity(LilithChatActivity.class, new Intent()).setup().get();
    }

    public void stop() {
        server.stop();
    }

    /** Opens the one-to-one chat with the user, as the conversation list opens it. */
    public ChatPage openChat(long userId, String name) {
        ChatPage page = ChatPage.newInstance(chat, MsgStorageKey.create(2, userId), name, "", null);
        page.show(false);
        return page;
    }

    public Page top() {
        shadowOf(Looper.getMainLooper()).idle();
        return chat.getPageManager().getTopPage();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** The visible texts of a view tree, list rows included. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

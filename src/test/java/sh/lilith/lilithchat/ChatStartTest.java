/*
 * Drives the chat's start as a game would, against a local chat server that each test starts and
 * stops. The server gets an env, a session and two chats, and the hosts are pointed at it; then
 * init, env selection, login and the Activity launch run in that order. The recorded launch Intent
 * is turned into a real chat Activity, and the main looper is polled until the main page shows the
 * chats. The test then checks the env values written into SdkSettings, switches the tab through
 * the message dispatcher and closes the chat.
 */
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
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.sdk.EnvConfigManager;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.server.ChatServerStandIn;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The game's part of the chat's start: init, the env config, login, open the chat's host Activity. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server.
     */
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        // Runs even when the test fails, so a running server is never left over for the next test.
        server.stop();
    }

    @Test
    public void gameOpensChatOnMainPageAndClosesIt() throws Exception {
        // the chat server knows the player's session, chat list and the game's env; the chat's hosts point at it
        String base = server.start();
        // The rotator is given this server as its only host.
        HostRotator.getInstance().setHosts(Collections.singletonList(base));
        // The default env host list is emptied before this server's env address is added, so the
        // env config can only be fetched from this server.
        SdkSettings.DEFAULT_HOSTS.clear();
        SdkSettings.DEFAULT_HOSTS.add(server.startEnv());
        // The region, address, url and protocol values given here are the ones the env checks
        // below read back from SdkSettings.
        server.addEnv("eu-1", "Europe", "prod", "v2", 1001L, 1);
        server.openSession(10001L, "Ann", "game-login-token");
        server.addChat(10001L, "user_list", 10002L, "Bob");
        server.addChat(10001L, "group_list", 30001L, "Guild hall");
        // A plain Activity plays the game; its shadow records the Intent it starts so that Intent
        // can be launched below.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LilithChatInternal.init(game);
        EnvConfigManager.initEnv("eu-1");
        // Counted down by the callback given to runAfterLoad. It is awaited only after the UI
        // checks, so the env load can finish while the page loads.
        final CountDownLatch envApplied = new CountDownLatch(1);
        EnvConfigManager.runAfterLoad(envApplied::countDown);
        LilithChatInternal.login(10001L, "game-login-token");
        // Under Robolectric this does not create the Activity; the shadow only records the Intent.
        game.startActivity(new Intent(game, LilithChatActivity.class));

        // Builds the chat Activity from the recorded Intent, so it receives exactly what the game
        // sent.
        Intent started = shadowOf(game).getNextStartedActivity();
        LilithChatActivity chat = Robolectric.buildActivity(LilithChatActivity.class, started).setup().get();
        Page top = chat.getPageManager().getTopPage();
        assertTrue(top instanceof MainPage);
        assertEquals(0, ((MainPage) top).getCurrentTab());
        StringBuilder shown = new StringBuilder();
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round
        // so posted results reach the views. The text is rebuilt from scratch each round, and the
        // loop stops once the group chat's name appears.
        for (int i = 0; i < 500 && !shown.toString().contains("[Guild hall]"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown.setLength(0);
            describe(top.getView(), shown);
        }
        System.out.println("Chat main page shows:" + shown);
        // By describe's marker, "[Chats]*" means a visible TextView reading Chats is selected.
        assertTrue(shown.toString(), shown.toString().contains("[Chats]*") && shown.toString().contains("[Bob]"));

        // the env config fetched over HTTPS sets the chat's servers, protocol (v2: the database message store) and env
        assertTrue(envApplied.await(30, TimeUnit.SECONDS));
        SdkSettings settings = SdkSettings.getInstance();
        System.out.println("Chat env config: region " + settings.getRegion() + ", server " + settings.getServerAddress()
                + ", proto " + settings.getProtoVersion() + ", IM " + settings.getHost() + ":" + settings.getPort());
        assertEquals("eu-1", settings.getRegion());
        assertEquals("Europe", settings.getServerAddress());
        assertEquals("prod", settings.getServerUrl());
        assertEquals("v2", settings.getProtoVersion());
        assertEquals(1, settings.getProtoVersionCode());
        assertEquals(base, "http://" + settings.getHost() + ":" + settings.getPort());
        assertEquals(base, settings.getChannel());
        assertEquals(base, HostRotator.getInstance().getCurrentHost());
        assertEquals(1, AccessManager.getInstance().getAccessType());

        // Switches to tab 1 through the dispatcher rather than a click; the loop below waits up to
        // 200 × 10 ms for the page to apply it on the main looper.
        MessageDispatcher.getInstance().post(Message2.MessageType.SWITCH_MAIN_PAGE_TAB, 1);
        for (int i = 0; i < 200 && ((MainPage) top).getCurrentTab() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ((MainPage) top).getCurrentTab());

        // Closing through the SDK must finish the hosting Activity.
        LilithChatInternal.getInstance().close();
        assertTrue(chat.isFinishing());
    }

    /** Visible texts, a selected one marked with *. */
    private static void describe(View v, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree, so texts of a view that is not
        // VISIBLE never count.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Each text becomes " [text]", with a trailing * when the view is selected, for
            // example " [Chats]*".
            out.append(" [").append(((TextView) v).getText()).append(']').append(v.isSelected() ? "*" : "");
        }
        if (v instanceof ViewGroup) {
            // Recurses depth-first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

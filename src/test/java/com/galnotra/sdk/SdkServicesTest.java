/*
 * Each test starts a local AccountServer, points the SDK's host and captcha-url metadata at it,
 * initializes GameSdk and sets an email-login user for a fresh account, then calls one SDK
 * service. Answers arrive in one of two ways: listener callbacks put them in blocking queues that
 * are polled with timeouts, or awaitBroadcast picks broadcasts out by their type extra while it
 * idles the main looper. The voucher test builds its own PayGame, with a second server and player.
 * The captcha test drives the screens by hand, building VerifyServiceActivity from the host's
 * started intent and handing its result back.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.activity.VerifyServiceActivity;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.compliance.ComplianceServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;

/**
 * The SDK's remaining services, each from the SDK's start or the game's call, answered by the
 * account server stand-in (the points by its pay part): version check, a guest's play-time
 * limit, the player's points (voucher), the player's key-values, and the captcha screen (its
 * page, error view and retry) whose ticket the server verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {

    /** A screen of the SDK's that asks for a captcha; its results reach the SDK as cmd 100. */
    @NotifyLifeCycle
    public static class CaptchaHost extends BaseActivity {
    }

    private AccountServer server;
    private AccountServer.Account account;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer().start();
        app = RuntimeEnvironment.getApplication();
        // A fresh Bundle, so only the keys set below are present when init runs.
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
        app.getApplicationInfo().metaData.putString("lilith_sdk_captcha_url", server.url());
        new GameSdk().init(app);
        account = server.loggedIn("player@example.org");
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(new User(account.appUid, account.appToken, LoginType.TYPE_EMAIL_LOGIN));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionCheckTellsAnOlderBuildOfTheRequiredUpgrade() throws Exception {
        server.release(1000, true, "https://store.example/game");
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        ((VersionCheckManager) SDKRuntime.getInstance().getManager(8)).requestVersion(answersTo(answers));
        // The queue is polled for up to 10 s. The cast expects the onVersionChecked branch, since
        // onError queues an Integer.
        VersionCheckManager.VersionInfo info = (VersionCheckManager.VersionInfo) answers.poll(10, TimeUnit.SECONDS);
        assertTrue(info.isNotify());
        assertTrue(info.isUpgrade());
        assertEquals("https://store.example/game", info.getUrl());
    }

    @Test
    public void versionAskedTwiceAtOnceTellsEachCallerOneOutcome() throws Exception {
        server.release(1000, true, "https://store.example/game");
        BlockingQueue<Object> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        VersionCheckManager manager = (VersionCheckManager) SDKRuntime.getInstance().getManager(8);
        manager.requestVersion(answersTo(first));
        manager.requestVersion(answersTo(second));
        assertTrue(first.poll(10, TimeUnit.SECONDS) instanceof VersionCheckManager.VersionInfo);
        // The boxed -1 equals the Integer the onError path queues, so the second caller gets that
        // error code, not a VersionInfo.
        assertEquals(-1, second.poll(1, TimeUnit.SECONDS));
        // Nothing more within a further second shows the second caller is told exactly once.
        assertNull(second.poll(1, TimeUnit.SECONDS));
    }

    /**
     * One queue takes both outcomes, a VersionInfo or the boxed error code, so a test tells them
     * apart by type and sees their order.
     */
    private static VersionCheckManager.VersionCheckListener answersTo(BlockingQueue<Object> answers) {
        return new VersionCheckManager.VersionCheckListener() {
            @Override
            public void onVersionChecked(VersionCheckManager.VersionInfo info) {
                answers.add(info);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                answers.add(errorCode);
            }
        };
    }

    @Test
    public void guestOutOfPlayTimeIsToldByTheAbusePrevention() throws Exception {
        // Zero guest minutes leaves the guest no play time, which the heartbeat below should turn
        // into a broadcast of type 26; only its arrival is checked.
        server.guestMinutes = 0;
        AccountServer.Account guest = server.loggedInGuest();
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(new User(guest.appUid, guest.appToken, LoginType.TYPE_QUICK_LOGIN));
        ComplianceServiceFactory.getInstance().triggerHeartBeat();
        assertNotNull(awaitBroadcast(26, 10));
    }

    @Test
    public void voucherPullerBroadcastsTheChangedPoints() throws Exception {
        // PayGame starts its own server and player holding POINTS, apart from the ones setUp made.
        PayGame game = new PayGame();
        try {
            // The test expects this to add to the earlier points: 100 + 120 = 220 is checked both
            // in the broadcast's price extra and in the user's info.
            game.server.givePoints(game.uid, 120);
            new VoucherPuller().start();
            PayGame.await("the points broadcast", () -> game.broadcasts.stream().anyMatch(b -> b.getIntExtra("type", -1) == 11));
            Intent broadcast = game.broadcasts.stream().filter(b -> b.getIntExtra("type", -1) == 11).findFirst().get();
            assertEquals(PayGame.POINTS + 120, broadcast.getIntExtra("price", -1));
            assertEquals(PayGame.POINTS + 120, game.user.userInfo.getRestPoint());
        } finally {
            // Stops PayGame's server even when an assertion fails; setUp's server is stopped by
            // tearDown.
            game.stop();
        }
    }

    @Test
    public void gameUserInfoIsSavedThenFetchedBack() throws Exception {
        GameUserInfoHandler handler = new GameUserInfoHandler();
        Map<String, String> info = new HashMap<>();
        info.put("hero", "knight of dawn");
        handler.saveRecord(info);
        // Waiting for the save's broadcast before loading keeps the two requests in order, so the
        // load can see the saved record.
        assertTrue(awaitBroadcast(52, 10).getBooleanExtra("success", false));

        handler.loadRecord();
        Intent loaded = awaitBroadcast(53, 10);
        assertTrue(loaded.getBooleanExtra("success", false));
        assertEquals(info, loaded.getSerializableExtra("custom_data_map"));
    }

    @Test
    public void gameUserInfoLoadTheServerRefusesIsToldAsFailed() throws Exception {
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(new User(account.appUid, "stale-token", LoginType.TYPE_EMAIL_LOGIN));
        new GameUserInfoHandler().loadRecord();
        // The default true means a broadcast without a success extra fails the test, just as one
        // reporting success does.
        assertFalse(awaitBroadcast(53, 10).getBooleanExtra("success", true));
    }

    @Test
    public void captchaIsAskedOnItsPageAndTheTicketVerified() throws Exception {
        CaptchaHost host = Robolectric.buildActivity(CaptchaHost.class).setup().get();
        BlockingQueue<String[]> tickets = new LinkedBlockingQueue<>();
        // The callback queues ticket and randstr together as one two-element array.
        CaptchaVerifier.getInstance().verifyQqTicket(host, (ticket, randstr) -> tickets.add(new String[]{ticket, randstr}));

        // Robolectric records the started activity instead of launching it, so the test builds the
        // screen from that intent itself.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        VerifyServiceActivity screen = Robolectric.buildActivity(VerifyServiceActivity.class, asked.intent).setup().get();
        ShadowWebView page = shadowOf(screen.panel.getWebView());
        assertEquals(server.url() + "/captcha?aid=", page.getLastLoadedUrl());

        // the page fails to load: the error view offers a retry, which loads the page again
        page.getWebViewClient().onReceivedError(screen.panel.getWebView(), -2, "offline", page.getLastLoadedUrl());
        View error = screen.findViewById(R.id.layout_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        screen.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The retry goes through WebView.reload, which the shadow has counted exactly once here.
        assertEquals(1, page.getReloadInvocations());

        // the player solves it: the page hands its answer to the screen, which returns it
        Object bridge = page.getJavascriptInterface(VerifyServiceActivity.JS_OBJECT);
        Method onResult = bridge.getClass().getMethod("onResult", String.class);
        // WebView only exposes methods carrying this annotation to the page's script.
        assertTrue(onResult.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        onResult.invoke(bridge, server.captcha.solve().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Robolectric does not carry results between activities, so the screen's result code and
        // intent are passed to the host by hand.
        shadowOf(host).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String[] ticket = tickets.poll(5, TimeUnit.SECONDS);
        assertNotNull(ticket);

        // the server takes the ticket once
        BlockingQueue<Object[]> verified = new LinkedBlockingQueue<>();
        // Collects the argument arrays of cmd 325. The test reads args[0] as the success flag and
        // args[2] as a string that must not be empty.
        SDKRuntime.getInstance().addObserver(new ThreadedUpdater() {
            @Override
            public void onUpdate(int cmd, Object[] args) {
                if (cmd == 325) {
                    verified.add(args);
                }
            }
        });
        CaptchaRequester requester = new CaptchaRequester();
        requester.submitCaptcha(ticket[0], ticket[1]);
        Object[] first = verified.poll(10, TimeUnit.SECONDS);
        assertEquals(true, first[0]);
        assertFalse(((String) first[2]).isEmpty());
        requester.submitCaptcha(ticket[0], ticket[1]);
        // The same ticket and randstr sent again must come back with a false flag in args[0].
        assertEquals(false, verified.poll(10, TimeUnit.SECONDS)[0]);
    }

    /**
     * The next broadcast of this type the SDK sent to the game.
     */
    private Intent awaitBroadcast(int type, int seconds) throws InterruptedException {
        // Works to a wall-clock deadline: with seconds = 10 it ends 10000 ms later, after about
        // 200 passes of idling, scanning and a 50 ms sleep.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getIntExtra("type", -1) == type) {
                    // Removing the match lets a later call for the same type find the next
                    // broadcast. Returning at once ends the loop, so the list is not iterated
                    // after the change.
                    shadowOf(app).getBroadcastIntents().remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        // The int type boxes to a non-null Integer, so this assertion always fails with the
        // message, and the return is never reached.
        assertNull("no broadcast of type " + type, type);
        return null;
    }
}

/*
 * Robolectric tests that run the SDK against a local AccountServer and check two account queries.
 * The device-registered query flips from false to true once a code login has been made on this
 * device, and the bound third-party logins come back as a JSON list inside a broadcast. setUp
 * points the SDK's host metadata at the server before init and registers an observer that queues
 * each update as its command and first two arguments. next() then takes those updates in arrival
 * order.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.abroad.LilithSDKAbroadProxy;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.Constants;
import com.galnotra.sdk.common.constant.LoginType;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;

/**
 * The account server's answers the game asks for through LilithSDKAbroadProxy: whether this device
 * is registered (334) and the third-party logins bound to the player (323).
 */
@RunWith(RobolectricTestRunner.class)
public class AbroadAccountQueryTest {

    private static final String EMAIL = "player@example.org";

    private AccountServer server;
    /**
     * Filled by the observer and drained by next(), so a blocking queue lets the test wait up to
     * ten seconds for each answer.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final ThreadedUpdater observer = new ThreadedUpdater() {
        @Override
        public void onUpdate(int cmd, Object[] args) {
            // Copies args[0] and args[1] to positions 1 and 2, so result[1] in the tests is the
            // update's first argument.
            results.add(new Object[]{cmd, args[0], args[1]});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        // Metadata can be null on the test application, so a Bundle is created before the host is
        // written.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // Written before GameSdk().init, so the host is already in place when the SDK starts.
        info.metaData.putString("lilith_sdk_host", server.url());
        new GameSdk().init(app);
        SDKRuntime.getInstance().addObserver(observer);
    }

    @After
    public void tearDown() {
        // SDKRuntime is reached through getInstance, so the observer is removed to keep this
        // test's updates out of later tests.
        SDKRuntime.getInstance().deleteObserver(observer);
        server.stop();
    }

    private Object[] next(int cmd) throws InterruptedException {
        // A null from the timed poll means nothing arrived within ten seconds, and the test fails
        // with the command in the message.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + cmd, result);
        // An update for another command fails the test rather than being skipped.
        assertEquals(cmd, result[0]);
        return result;
    }

    @Test
    public void deviceCountsAsRegisteredOnceAnAccountLoggedInFromIt() throws Exception {
        BlockingQueue<Boolean> registered = new LinkedBlockingQueue<>();
        LilithSDKAbroadProxy proxy = new LilithSDKAbroadProxy();
        proxy.queryDeviceIdIsRegister((isRegistered, code) -> registered.add(isRegistered && code == 0));
        // Before any login the query yields false, because the lambda adds true only when the
        // device is registered and the code is 0.
        assertEquals(false, registered.poll(10, TimeUnit.SECONDS));

        ((VerifyCodeHandler) SDKRuntime.getInstance().getHandler(16)).requestVerifyCode(EMAIL, 1);
        // Update 306 answers the code request, and only then is the code read from the server's
        // mailbox for the login map.
        next(306);
        Map<String, String> codeLogin = new HashMap<>();
        codeLogin.put("type", "1");
        codeLogin.put("auth_type", "0");
        codeLogin.put("player_id", EMAIL);
        codeLogin.put("code", server.mailbox(EMAIL));
        new LoginHandler().login(codeLogin, null, null);
        // Update 1 carries the login result, with true in result[1] when the login succeeded.
        assertEquals(true, next(1)[1]);
        // The same query now yields true, since an account has logged in from this device.
        proxy.queryDeviceIdIsRegister((isRegistered, code) -> registered.add(isRegistered && code == 0));
        assertEquals(true, registered.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void thirdPartyLoginsBoundToThePlayerAreListed() throws Exception {
        // The server makes a logged-in account and the session's user is set directly, which skips
        // the login flow before the bind.
        AccountServer.Account account = server.loggedIn(EMAIL);
        ((UserSession) SDKRuntime.getInstance().getManager(0))
                .setUser(new User(account.appUid, account.appToken, LoginType.TYPE_EMAIL_LOGIN));
        Map<String, String> google = new HashMap<>();
        google.put("type", "9");
        google.put("player_id", "google-77");
        ((BindHandler) SDKRuntime.getInstance().getHandler(1)).bindThirdParty(google, null);
        // Update 310 carries the bind result.
        assertEquals(true, next(310)[1]);

        BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
        Application app = RuntimeEnvironment.getApplication();
        // The list comes back as a broadcast on the SDK's required action, not through the
        // observer, so a receiver collects it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Constants.BroadcastConstants.getRequiredAction(app)));
        new LilithSDKAbroadProxy().queryThirdPartUserInfo();
        Intent answer = null;
        // Up to 500 rounds of idling the main looper and polling for 20 ms, about ten seconds at
        // most, because the receiver runs only when the looper is idled.
        for (int i = 0; i < 500 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = broadcasts.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(answer);
        assertEquals(Constants.BroadcastConstants.TYPE_QUERY_THIRD_USER_INFO_CALLBACK, answer.getIntExtra("type", 0));
        // The list arrives as JSON text, and the bound id is the open_id of its first entry.
        JSONArray list = new JSONArray(answer.getStringExtra("third_userinfo_list"));
        assertEquals("google-77", list.getJSONObject(0).getString("open_id"));
    }
}

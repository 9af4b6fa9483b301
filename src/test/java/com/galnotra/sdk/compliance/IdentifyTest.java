/*
 * Logs a fresh account in, sends a full set of overseas identity fields through
 * IdentifyManager.identifyAbroad and waits for the callback. It then checks four things: the
 * callback reported success exactly once, the server stored the submitted identity number, the
 * user's info now says identified, and no log line holds that number.
 */
package com.galnotra.sdk.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.GameSdk;
import com.galnotra.sdk.IdentifyManager;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.compliance.identify.bean.AbroadIdentifyParams;
import com.galnotra.sdk.compliance.identify.interfaces.IdentifyCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

/**
 * A logged-in player's real-name check goes to the account server (cmd 314) and marks the player
 * identified.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    private AccountServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void realNameCheckIsAnsweredAndMarksThePlayerIdentified() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
        new GameSdk().init(app);
        AccountServer.Account account = server.loggedIn("player@example.org");
        User user = new User(account.appUid, account.appToken, LoginType.TYPE_EMAIL_LOGIN);
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(user);
        // The user starts unidentified, so the check at the end shows the change came from this
        // call.
        assertFalse(user.userInfo.isIdentified());

        // Debug logging is switched on first, so the scan at the end covers what the SDK logs in
        // debug mode.
        LLog.setDebug(true);
        List<Object> results = new ArrayList<>();
        IdentifyManager.INSTANCE.identifyAbroad(app, new AbroadIdentifyParams("Nguyen An", "2000-01-02", "079200001234",
                "1", "Ha Noi", "2018-05-06", "an@example.org", "0901234567"), new IdentifyCallback() {
            @Override
            public void onSuccess() {
                results.add(true);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                results.add(errCode);
            }
        });
        // At most 100 passes of a 50 ms sleep plus 50 ms of main-looper time, about 5 s, stopping
        // at the first callback.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // A list holding exactly one true rules out a second callback and a failure, whose error
        // code would be added instead.
        assertEquals(List.of(true), results);
        assertEquals("079200001234", account.identityCode);
        assertTrue(user.userInfo.isIdentified());
        // the trace log (as its logcat copy shows) names the check, not the player's identity
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message doubles as the assertion message, so a failure shows the line that
            // leaked the number.
            assertFalse(item.msg, item.msg.contains("079200001234"));
        }
    }
}

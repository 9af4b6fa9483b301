/*
 * Starts a local AccountServer, points the SDK's host metadata at it, initializes GameSdk and sets
 * an email-login user for a fresh account in the session manager, then triggers one heartbeat. The
 * callback must get TYPE_NORMAL within 10 s, and the server must have counted exactly one beat for
 * that account.
 */
package com.galnotra.sdk.compliance;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.galnotra.sdk.GameSdk;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.compliance.abuse.HeartBeatType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;

/**
 * A logged-in player's heart beat (cmd 45) is answered by the account server and the game hears
 * the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    private AccountServer server;

    @After
    public void tearDown() {
        // Heartbeats are reached through the shared ComplianceServiceFactory instance, so they are
        // cancelled here to keep them out of later tests.
        ComplianceServiceFactory.getInstance().cancelHeartBeat();
        server.stop();
    }

    @Test
    public void heartBeatOfTheLoggedInPlayerIsAnswered() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
        new GameSdk().init(app);
        AccountServer.Account account = server.loggedIn("player@example.org");
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(new User(account.appUid, account.appToken, LoginType.TYPE_EMAIL_LOGIN));

        BlockingQueue<HeartBeatType> answers = new LinkedBlockingQueue<>();
        ComplianceServiceFactory.getInstance().setHeartBeatCallback(answers::add);
        ComplianceServiceFactory.getInstance().triggerHeartBeat();

        assertEquals(HeartBeatType.TYPE_NORMAL, answers.poll(10, TimeUnit.SECONDS));
        // A count of one shows a single trigger sends a single request.
        assertEquals(1, account.heartBeats);
    }
}

package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.galnotra.sdk.base.SDKRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;

/**
 * The password job through the SDK's own request layer (handlers 16 and 5, ProtoHandler,
 * HttpsEngine, JsonResponse) against the account server stand-in the config points at.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    private static final String EMAIL = "player@example.org";

    private AccountServer server;
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final ThreadedUpdater observer = new ThreadedUpdater() {
        @Override
        public void onUpdate(int cmd, Object[] args) {
            results.add(new Object[]{cmd, args[0], args[1]});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("lilith_sdk_host", server.url());
        SDKRuntime.getInstance().init(app);
        SDKRuntime.getInstance().addObserver(observer);
    }

    @After
    public void tearDown() {
        SDKRuntime.getInstance().deleteObserver(observer);
        server.stop();
    }

    private Object[] next(int cmd) throws InterruptedException {
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + cmd, result);
        assertEquals(cmd, result[0]);
        return result;
    }

    @Test
    public void mailedCodeSetsPasswordAndOnlyTheRightOldPasswordChangesIt() throws Exception {
        ((VerifyCodeHandler) SDKRuntime.getInstance().getHandler(16)).requestVerifyCode(EMAIL, 1);
        assertEquals(true, next(306)[1]);
        String code = server.mailbox(EMAIL);

        AccountRequestSender sender = (AccountRequestSender) SDKRuntime.getInstance().getHandler(5);
        sender.requestPasswordReset(EMAIL, "000000".equals(code) ? "111111" : "000000", "secret-1");
        Object[] wrongCode = next(330);
        assertEquals(false, wrongCode[1]);
        assertEquals(AccountServer.ERR_CODE, wrongCode[2]);

        sender.requestPasswordReset(EMAIL, code, "secret-1");
        assertEquals(true, next(330)[1]);

        sender.requestPasswordChange(EMAIL, "not-my-password", "secret-2");
        Object[] wrongPassword = next(331);
        assertEquals(false, wrongPassword[1]);
        assertEquals(AccountServer.ERR_LOGIN, wrongPassword[2]);

        sender.requestPasswordChange(EMAIL, "secret-1", "secret-2");
        assertTrue((Boolean) next(331)[1]);
    }
}

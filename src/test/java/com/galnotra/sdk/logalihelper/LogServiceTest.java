/*
 * setUp starts a local AccountServer and fills in host, app id and report-log-level metadata, but
 * leaves init to each test. Once init fetches a log-service token, LLog's trace event must reach
 * the error logstore, and a game event reported through reporter 13 must reach the main logstore,
 * each with the expected fields. Without the app id, the token refresh must not succeed.
 */
package com.galnotra.sdk.logalihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.GameSdk;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.logalihelper.loggercenter.AliLogerLocalParmsCenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import standin.AccountServer;
import standin.LogService;

/**
 * The SDK's start fetches a log-service token from the config's host; an event LLog reports then
 * reaches the store the token names.
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        // Keeps any Bundle already present and only adds the keys below to it.
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        Bundle meta = app.getApplicationInfo().metaData;
        meta.putString("lilith_sdk_host", server.url());
        meta.putString("lilith_sdk_app_id", "1001");
        meta.putString("lilith_sdk_report_log_level", "3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 100 passes, each moving the main looper on by 100 ms and asking the log service for
     * its next log, so null means nothing arrived at all.
     */
    private JSONObject nextLog() throws Exception {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            JSONObject log = server.logService.nextLog(50);
            if (log != null) {
                return log;
            }
        }
        return null;
    }

    /**
     * Passes over logs with other event names until one matches or nextLog runs dry.
     */
    private JSONObject nextLog(String eventName) throws Exception {
        for (JSONObject log; (log = nextLog()) != null; ) {
            if (eventName.equals(log.optString("event_name"))) {
                return log;
            }
        }
        return null;
    }

    @Test
    public void reportedEventsReachTheLogStoresTheTokenNames() throws Exception {
        new GameSdk().init(RuntimeEnvironment.getApplication());
        LLog.reportTraceLog("pay_open", "Payment", "sku 1");

        JSONObject event = nextLog("pay_open");
        assertNotNull("no event at the log store", event);
        assertEquals(LogService.ERROR_LOGSTORE, event.getString("__logstore__"));
        assertEquals("Payment", event.getString("event_module_tag"));
        // custom_content is a JSON string wrapping the third argument of reportTraceLog under
        // logInfo.
        assertEquals("{\"logInfo\":\"sku 1\"}", event.getString("custom_content"));

        SDKRuntime.getInstance().getReporter(13).report(null, "level up", "5");
        // The reported name "level up" is expected back as "level_up", with the value "5" under
        // info1 and the app id from the metadata.
        JSONObject gameEvent = nextLog("level_up");
        assertNotNull("no game event at the log store", gameEvent);
        assertEquals(LogService.LOGSTORE, gameEvent.getString("__logstore__"));
        assertEquals("{\"info1\":\"5\"}", gameEvent.getString("custom_content"));
        assertEquals("1001", gameEvent.getString("app_id"));
    }

    @Test
    public void anErrorReplyIsNoToken() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData.remove("lilith_sdk_app_id");
        new GameSdk().init(RuntimeEnvironment.getApplication());
        // No callback reports the token result, so the test gives start-up 30 passes of 100 ms
        // looper time and a 50 ms sleep before reading the flag.
        for (int i = 0; i < 30; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertFalse(AliLogerLocalParmsCenter.getInstance().isRefreshTokenSucceed());
    }
}

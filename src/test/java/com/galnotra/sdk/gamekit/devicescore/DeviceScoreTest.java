package com.galnotra.sdk.gamekit.devicescore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.GameSdk;
import com.galnotra.sdk.core.async.CallResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The device score comes from the configured server once, then from the day's cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScoreTest {

    /**
     * Waits for the callback through up to 100 passes, each a 50 ms sleep plus 50 ms of
     * main-looper time. An Error result becomes an AssertionError with its message, and the method
     * returns null if nothing arrived.
     */
    private CallResult<JSONObject, ?> score(boolean force) throws Exception {
        AtomicReference<CallResult<JSONObject, ?>> result = new AtomicReference<>();
        DeviceScoreManager.INSTANCE.getDeviceScoreAsync(force, result::set);
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (result.get() instanceof CallResult.Error) {
            throw new AssertionError(((CallResult.Error<?, ?>) result.get()).getErrMsg());
        }
        return result.get();
    }

    @Test
    public void scoreIsFetchedOnceThenServedFromTheCache() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"score\":87}}"));
            // Port 0 lets the system choose a free port; url("/") below then gives its base
            // address.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            Application app = RuntimeEnvironment.getApplication();
            app.getApplicationInfo().metaData = new Bundle();
            app.getApplicationInfo().metaData.putString("lilith_sdk_device_score_url", server.url("/").toString());
            new GameSdk().init(app);

            CallResult<JSONObject, ?> first = score(false);
            assertEquals(87, ((CallResult.Success<JSONObject, ?>) first).getData().getInt("score"));
            RecordedRequest request = server.takeRequest();
            assertEquals("/device_score/api/v1/android_score", request.getPath());
            assertTrue(new JSONObject(request.getBody().readUtf8()).has("product_board"));

            CallResult<JSONObject, ?> cached = score(false);
            assertEquals(87, ((CallResult.Success<JSONObject, ?>) cached).getData().getInt("score"));
            // The request count covers every request received, so one means the second answer came
            // from the cache.
            assertEquals(1, server.getRequestCount());
        }
    }
}

/*
 * Checks under Robolectric that logs passed to LoggerManager.report are stored in an ActiveAndroid
 * database and sent to a MockWebServer as one gzip-encoded JSON batch when the manager's report
 * task runs once. After the server answers "ok", no stored items remain. The static reportUrl must
 * point at the mock server before the manager starts. tearDown stops the manager, disposes the
 * database and shuts the server down, so no state carries over to the next test.
 */
package sh.lilith.lilithchat.sdk.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;

import java.io.ByteArrayInputStream;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // The manager comes from getInstance, so it is stopped here before the database it writes
        // to is closed on the next line.
        LoggerManager.getInstance().stop();
        Cache.dispose();
        server.shutdown();
    }

    /** Stored logs go up as one gzip batch; the server's "ok" deletes them. */
    @Test
    public void storedLogsAreUploadedAndDeletedOnOk() throws Exception {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("logger_test.db").addModelClass(LogItem.class).create());
        server.enqueue(new MockResponse().setBody("ok"));
        // Port 0 lets the system pick a free port. The "ok" response is queued before start, so it
        // answers the first request.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        LoggerManager.reportUrl = server.url("/log/im_client_log").toString();

        LoggerManager manager = LoggerManager.getInstance();
        assertTrue(manager.report("{\"event\":\"login\"}"));
        assertTrue(manager.report("{\"event\":\"send\"}"));
        manager.start();
        ((TimerTask) manager.reportTask).run();

        RecordedRequest request = server.takeRequest();
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        // The recorded body holds the raw compressed bytes, so it is unzipped here before being
        // parsed as JSON.
        String body = Okio.buffer(Okio.source(new GZIPInputStream(
                new ByteArrayInputStream(request.getBody().readByteArray())))).readUtf8();
        JSONObject batch = new JSONObject(body);
        assertEquals(2, batch.getJSONArray("content").length());
        assertEquals("android", batch.getString("os_type"));
        // Asking for up to 10 of the oldest items and getting none shows that both reported rows
        // were deleted.
        assertTrue(LogItemDao.getOldestItems(10).isEmpty());
    }
}

/*
 * Tests the bundle update path. It builds a zip holding a JS bundle and a meta.json whose
 * bundle_hash is that bundle's MD5. A dispatcher answers "/check" with a version, a channel, the
 * zip's MD5 and its URL, answers HEAD with the zip's length, and answers anything else with the
 * whole zip as a 206. After reportDeviceInfo, the test waits for meta.json in the download folder
 * and checks the posted version and uid. A second loader's loadBundle must then call back, unpack
 * the bundle into llh_chat_js, and leave neither the downloaded zip nor a ".swp" file.
 */
package sh.lilith.lilithchat.react.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.ReactInstanceManagerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactBundleLoaderTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // updateUrl is static, so it is reset to keep later tests from reaching a server that has
        // been shut down.
        BundleUpdateScheduler.updateUrl = null;
        server.shutdown();
    }

    /** The version the loaded bundle reports goes to the update server; its newer zip downloads (MD5-checked); the next load unpacks it. */
    @Test
    public void downloadsNewerBundleAndUnpacksItOnNextLoad() throws Exception {
        byte[] js = "var chat = 2;".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("lilithchat.android.jsbundle"));
            zip.write(js);
            zip.putNextEntry(new ZipEntry("meta.json"));
            // bundle_hash is the MD5 of the JS bytes alone, while the check response below carries
            // the MD5 of the whole zip.
            zip.write(("{\"version\":\"2.0.0\",\"bundle_hash\":\"" + md5(js) + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        final byte[] zip = zipBytes.toByteArray();
        final String[] checked = new String[1];
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/check")) {
                    // Keeps the posted body so that the version and uid sent can be checked below.
                    checked[0] = request.getBody().readUtf8();
                    return new MockResponse().setBody("{\"version\":\"2.0.0\",\"channel\":\"beta\",\"md5\":\"" + md5(zip)
                            + "\",\"url\":\"" + server.url("/chat.zip") + "\"}");
                }
                if ("HEAD".equals(request.getMethod())) {
                    return new MockResponse().setHeader("Content-Length", zip.length);
                }
                // The Range header is ignored: any GET receives the full zip with status 206.
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(zip));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        BundleUpdateScheduler.updateUrl = server.url("/check").toString();

        Context context = RuntimeEnvironment.getApplication();
        ReactBundleLoader loader = new ReactBundleLoader();
        loader.attach(context);
        BundleLoader.BundleRequest request = new BundleLoader.BundleRequest();
        request.env = "test";
        request.uid = "10001";
        // Reports version 1.0.0, which is older than the 2.0.0 the server offers.
        loader.reportDeviceInfo(request, new JSONObject("{\"version\":\"1.0.0\"}"));
        File downloaded = new File(context.getFilesDir(), "llh_chat_js_download/meta.json");
        // Polls up to 200 times at 50 ms, about 10 s, for meta.json to appear in the download
        // folder.
        for (int i = 0; i < 200 && !downloaded.exists(); i++) {
            Thread.sleep(50);
        }
        JSONObject sent = new JSONObject(checked[0]);
        assertEquals("1.0.0", sent.getString("version"));
        assertEquals("10001", sent.getString("uid"));
        assertTrue(downloaded.exists());

        final boolean[] loaded = new boolean[1];
        // A second loader, attached in an instance initializer, performs the load that must unpack
        // the downloaded bundle.
        new ReactBundleLoader() {
            {
                attach(RuntimeEnvironment.getApplication());
            }
        }.loadBundle(request, new BundleLoader.LoadCallback() {
            @Override
            public void onLoaded(ReactInstanceManagerBuilder builder, BundleLoader.LoadedBundle bundle, boolean fresh) {
                loaded[0] = true;
            }
        });
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper first so a callback
        // posted there can run.
        for (int i = 0; i < 100 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loaded[0]);
        File dir = new File(context.getFilesDir(), "llh_chat_js");
        // The unpacked bundle must hold exactly the JS that was zipped.
        assertEquals("var chat = 2;", new String(Files.readAllBytes(new File(dir, "lilithchat.android.jsbundle").toPath()), StandardCharsets.UTF_8));
        // The downloaded zip must be gone once it has been unpacked.
        assertFalse(new File(context.getFilesDir(), "llh_chat_js_download/lilithchat.android.zip").exists());
        assertFalse(new File(dir, ".swp").exists());
    }

    private static String md5(byte[] data) {
        try {
            // %032x left-pads to 32 hex digits, so digests with leading zero bytes keep their full
            // length.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Two tests of image fetching. The first serves a small red PNG from a local MockWebServer and
 * loads it through the BitmapCache that BitmapHelper.init creates. It then shuts the server down,
 * clears only the memory layer and loads the image again; that second load can only come from a
 * copy kept outside memory, and a request count of one confirms there was no second fetch. The
 * second test queues a body cut off partway, then a complete one, and expects
 * DownloadHelper.download to report failure. The load helper turns the asynchronous callback into
 * a blocking call by polling while it idles the main looper.
 */
package sh.lilith.lilithchat.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.lib.util.DownloadHelper;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    /** A downloaded image is kept on disk: with memory cleared and the server gone it still loads. */
    @Test
    public void downloadedBitmapIsReadBackFromDiskCache() throws Exception {
        // The width (12) and height (8) differ so the two loads can be checked by different
        // dimensions: width after the first load, height after the second.
        Bitmap image = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // Port 0 lets the system pick a free port, and the server listens only on loopback.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = server.url("/avatar.png").toString();

        Context context = RuntimeEnvironment.getApplication();
        BitmapHelper.init(context);
        // The cache may still be null right after init returns, so this polls up to 100 times at
        // 20 ms, about 2 s, before using it.
        for (int i = 0; i < 100 && BitmapHelper.getMemoryCache() == null; i++) {
            Thread.sleep(20);
        }
        BitmapCache cache = BitmapHelper.getMemoryCache();
        assertEquals(12, load(cache, context, url).getWidth());

        // With the server gone, any network fetch on the next load would fail, so a successful
        // load must be served from a stored copy.
        server.shutdown();
        // Only the in-memory layer is emptied; whatever BitmapCache wrote elsewhere stays.
        cache.clearMemoryCache();
        Bitmap again = load(cache, context, url);
        assertEquals(8, again.getHeight());
        // The count covers both loads, so 1 means the second load made no request.
        assertEquals(1, server.getRequestCount());
    }

    /** A body cut off midway is not copied again after its first part: the download fails. */
    @Test
    public void bodyCutOffMidwayIsNotCopiedTwice() throws Exception {
        MockWebServer server = new MockWebServer();
        // 64 KiB of zeros, with the connection dropped while the body is being sent.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // A complete response is queued behind the broken one, so a repeated request would get a
        // full body; the test still expects false.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean copied = DownloadHelper.download(server.url("/avatar.png").toString(), out, 1);
        server.shutdown();
        // The message reports how many bytes reached the stream if the assertion fails.
        assertFalse("copied " + out.size() + " bytes", copied);
    }

    private static Bitmap load(BitmapCache cache, Context context, String url) throws InterruptedException {
        // A one-element array lets the anonymous callback store the bitmap, since a local captured
        // by an inner class must be effectively final.
        final Bitmap[] result = new Bitmap[1];
        cache.loadAsync(context, url, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                result[0] = bitmap;
            }
        });
        // Polls up to 200 times at 20 ms, about 4 s, idling the main looper each time so that
        // callbacks posted to it get to run.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        return result[0];
    }
}

/*
 * Tests an image upload through OssPathUtil from start to finish. ChatServerStandIn is started,
 * and its base URL becomes the only host given to HostRotator. A session is opened for user 7 with
 * token t-7, and the SDK logs in with the same pair. A small byte array is then written to a temp
 * file and uploaded under a key from OssPathUtil.buildImagePath. The URL passed to the callback is
 * fetched with okhttp, and the bytes read back must equal those written.
 */
package sh.lilith.lilithchat.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** An image is put to the bucket the chat server's OSS token names, and its URL reads it back. */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    private final ChatServerStandIn server = new ChatServerStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void imageReachesBucketAndItsUrlComesBack() throws Exception {
        String base = server.start();
        HostRotator.getInstance().setHosts(Collections.singletonList(base));
        // The session is opened before login, with the same user id 7 and token t-7 that login
        // passes on the next lines.
        server.openSession(7L, "Ann", "t-7");
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(7L, "t-7");

        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();

        String key = OssPathUtil.buildImagePath(7L, new ImageSize(4, 3), false);
        // One-element arrays let the anonymous callback hand its results to the test thread. The
        // latch's countDown comes before await returns, so the test thread sees both writes.
        final String[] url = new String[1];
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        OssPathUtil.uploadFile(key, file, new UploadCallback() {
            @Override
            public void onComplete(boolean success, String u) {
                ok[0] = success;
                url[0] = u;
                done.countDown();
            }
        });
        // await gives false if the callback has not been called within 10 seconds, which fails the
        // test instead of letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(ok[0]);
        // The expected URL is the server base, then /oss/chat/, then the key: for example base +
        // "/oss/chat/default/7/..._4x3.jpg".
        assertEquals(base + "/oss/chat/" + key, url[0]);
        // For user 7 and an ImageSize of 4 by 3, the key must start with the user's folder
        // default/7/ and end with the size suffix _4x3.jpg.
        assertTrue(key.startsWith("default/7/") && key.endsWith("_4x3.jpg"));

        // A fresh OkHttpClient reads the URL, so the download does not depend on any client the
        // SDK set up.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url[0]).build()).execute();
        assertEquals(200, response.code());
        assertArrayEquals(image, response.body().bytes());
    }
}

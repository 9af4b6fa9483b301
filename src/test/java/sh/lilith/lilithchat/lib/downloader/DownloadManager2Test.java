/*
 * Tests how DownloadManager2 resumes a download. The resume helper serves a byte array by HTTP
 * Range through a dispatcher that records each Range header. It writes a partial ".tmp" file and a
 * ".cfg" file of three longs, enqueues a DownloadTask, and blocks on a latch until onFinished
 * delivers the result. The first test expects code 0, a final file equal to the content, three
 * ranged requests with none for the first 64 KiB block, and the config file removed. The second
 * leaves only 1000 bytes in the temp file and still expects the whole content.
 */
package sh.lilith.lilithchat.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {

    /**
     * One server per test instance; tearDown shuts it down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A file whose first block an earlier run wrote resumes: only the other blocks are fetched; the MD5 (leading zero) holds. */
    @Test
    public void resumesFromTempFileAndChecksMd5() throws Exception {
        byte[] body = null;
        String md5 = null;
        // Tries seeds 0, 1, 2 and so on until the MD5 hex starts with '0'. %032x left-pads to 32
        // characters, so a digest whose top nibble is zero keeps its leading '0', and the download
        // must match such a hash.
        for (int seed = 0; md5 == null || md5.charAt(0) != '0'; seed++) {
            // 200 KiB, or 204800 bytes, which is more than one 64 KiB range.
            body = new byte[200 * 1024];
            new Random(seed).nextBytes(body);
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        }
        final List<String> ranges = new CopyOnWriteArrayList<>();
        // 65536 bytes in the temp file match the range "bytes=0-65535" that the test expects not
        // to be requested.
        DownloadTask.DownloadResult result = resume("pack.zip", body, 64 * 1024, md5, ranges);

        assertEquals(result.message, 0, result.code);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "pack.zip").toPath()));
        // Only ranged GETs are recorded (HEAD returns before ranges.add), so this counts the GETs
        // made to fill the rest of the file.
        assertEquals(3, ranges.size());
        assertFalse(ranges.contains("bytes=0-65535"));
        // After a successful download the config file is deleted, not just left stale.
        assertFalse(new File(dir, "pack.zip.cfg").exists());
    }

    /** A temp file shorter than its config says is started over: its first block is fetched too. */
    @Test
    public void shortTempFileIsFetchedWhole() throws Exception {
        byte[] content = new byte[200 * 1024];
        new Random(7).nextBytes(content);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        // The config still claims block 0 is written, but the temp file holds only 1000 bytes; the
        // range list is not checked here.
        DownloadTask.DownloadResult result = resume("short.zip", content, 1000, md5, new CopyOnWriteArrayList<String>());

        assertEquals(result.message, 0, result.code);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "short.zip").toPath()));
    }

    /**
     * Serves content by range (recording each Range header), leaves a temp file holding its first
     * tempLength bytes and a config that says block 0 was written, then downloads it again.
     */
    private DownloadTask.DownloadResult resume(String name, final byte[] content, int tempLength, String md5,
            final List<String> ranges) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // HEAD gets only Content-Length and is not added to the range list.
                if ("HEAD".equals(request.getMethod())) {
                    return new MockResponse().setHeader("Content-Length", content.length);
                }
                String range = request.getHeader("Range");
                ranges.add(range);
                // substring(6) skips "bytes=", and split requires both ends. For example,
                // "bytes=65536-131071" gives start 65536 and end 131071, so 131071 − 65536 + 1 =
                // 65536 bytes are served, because the end is inclusive.
                String[] se = range.substring(6).split("-");
                int start = Integer.parseInt(se[0]), end = Integer.parseInt(se[1]);
                // 206 Partial Content, with exactly the slice that was asked for.
                return new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(content, start, end - start + 1));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File target = new File(dir, name);
        // The temp file sits next to the target under the name plus ".tmp" and holds the first
        // tempLength bytes.
        try (FileOutputStream tmp = new FileOutputStream(new File(dir, name + ".tmp"))) {
            tmp.write(content, 0, tempLength);
        }
        try (RandomAccessFile cfg = new RandomAccessFile(new File(dir, name + ".cfg"), "rw")) {
            // RandomAccessFile.writeLong writes 8 big-endian bytes each: the content length, then
            // 0, then -1. Per the helper's doc, this marks block 0 as written.
            cfg.writeLong(content.length);
            cfg.writeLong(0);
            cfg.writeLong(-1);
        }

        final CountDownLatch done = new CountDownLatch(1);
        final DownloadTask.DownloadResult[] result = new DownloadTask.DownloadResult[1];
        // The manager is initialized with the application before any task is enqueued.
        DownloadManager2.getInstance().init(RuntimeEnvironment.getApplication());
        DownloadManager2.getInstance().enqueue(new DownloadTask(server.url("/" + name).toString(), target, md5,
                new DownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(DownloadTask task, long downloaded, long total) {
                    }

                    @Override
                    public void onFinished(DownloadTask task, DownloadTask.DownloadResult r) {
                        result[0] = r;
                        done.countDown();
                    }
                }));

        // Waits up to 20 s for onFinished; if it times out, the test fails here instead of
        // returning a null result.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }
}

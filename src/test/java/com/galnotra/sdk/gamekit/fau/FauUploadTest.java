/*
 * The fau-url metadata names a local UploadServer, the session holds user 100001, and a 10000-byte
 * file of seeded random data is uploaded for that user. The callback gathers progress values in a
 * list and the result in a three-slot array. Success must come with ERR_SUCCESS and a message
 * equal to the server URL plus "cdn/" plus the file's MD5. The server must store the same bytes
 * under that MD5, and progress must come in several steps ending at exactly 1.
 */
package com.galnotra.sdk.gamekit.fau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.GameSdk;
import com.galnotra.sdk.Md5Utils;
import com.galnotra.sdk.UserSession;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.UploadServer;

/**
 * A logged-in player's file goes to the upload server the config names, with progress, and the
 * game gets its cdn address.
 */
@RunWith(RobolectricTestRunner.class)
public class FauUploadTest {

    private UploadServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadReachesTheServerWithProgressAndReportsTheCdnAddress() throws Exception {
        server = new UploadServer().start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("lilith_sdk_fau_url", server.url());
        new GameSdk().init(app);
        ((UserSession) SDKRuntime.getInstance().getManager(0)).setUser(new User(100001L, "token", LoginType.TYPE_EMAIL_LOGIN));

        File file = new File(app.getFilesDir(), "replay.bin");
        byte[] bytes = new byte[10000];
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        List<Float> progress = new ArrayList<>();
        // Slots hold success, code and message; slot 0 stays null until onResult runs, which ends
        // the wait loop.
        Object[] result = new Object[3];
        FauKitServiceFactory.getInstance().uploadFile(file.getPath(), 100001L, new FauResultCallback() {
            @Override
            public void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void onResult(boolean success, int code, String message) {
                result[0] = success;
                result[1] = code;
                result[2] = message;
            }
        });
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        String md5 = Md5Utils.fileMd5(file.getPath());
        // Code and message go into the assertion message, so a failed upload shows why.
        assertEquals(result[1] + " " + result[2], true, result[0]);
        assertEquals(FauKitServiceError.ERR_SUCCESS, result[1]);
        assertEquals(server.url() + "cdn/" + md5, result[2]);
        assertArrayEquals(bytes, server.stored(md5));
        // More than one value shows steps before completion, not only the final report.
        assertTrue("progress steps " + progress, progress.size() > 1);
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }
}

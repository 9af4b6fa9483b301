/*
 * The camera start sends a request from the game Activity, and the camera screen answers it with a
 * JPEG file. Camera.with(...).start(fragment) must record a for-result start with
 * Camera.REQUEST_CODE on the fragment's host Activity. That recorded intent is then used to build
 * CameraActivity. The screen must set RESULT_OK with a file URI whose bytes are a decodable JPEG.
 */
package com.lg.rok.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void startReturnsTheJpegUri() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a host Activity when start uses it.
        game.getFragmentManager().beginTransaction().add(fragment, "game").commitNow();

        Camera.with(game, false).start(fragment);

        // A start made through the fragment is recorded on its host Activity's shadow together
        // with the request code.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Camera.REQUEST_CODE, started.requestCode);
        // Building from the recorded intent runs CameraActivity through its start with the same
        // extras; the result is expected to be set by then.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Uri uri = shadowOf(camera).getResultIntent().getData();
        byte[] jpeg = Files.readAllBytes(new File(uri.getPath()).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Decoding checks that the file holds a whole image, not just a JPEG header.
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }
}

/*
 * Puts a bitmap into Glide's BitmapPool, calls ImageCacheHelper.clearImageMemory from a worker
 * thread, then sleeps and idles the main looper so any work the clear posted there runs.
 * Afterwards, a request for the same size and config must not return the pooled instance, which
 * shows the pool was emptied.
 */
package sh.lilith.lilithchat.imagecache;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheHelperTest {

    /** A clear asked for off the main thread still empties Glide's memory (Glide clears only on the main thread). */
    @Test
    public void clearFromBackgroundThreadEmptiesGlideMemory() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        BitmapPool pool = Glide.get(context).getBitmapPool();
        Bitmap pooled = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // This 64×64 ARGB_8888 bitmap is what getDirty would hand back later if the pool were left
        // intact.
        pool.put(pooled);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ImageCacheHelper.clearImageMemory(context);
            }
        });
        worker.start();
        worker.join();
        // The sleep gives any posted task time to be queued; idling the main looper then runs it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // getDirty with the same size and config would return the pooled bitmap if it were still
        // there; a different instance means the pool was cleared.
        assertNotSame(pooled, pool.getDirty(64, 64, Bitmap.Config.ARGB_8888));
    }
}

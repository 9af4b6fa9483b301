/*
 * Builds a NinePatchDrawable from a bubble bitmap. A bitmap whose own chunk passes
 * NinePatch.isNinePatchChunk keeps that chunk. Any other bitmap gets a chunk built in native byte
 * order, whose stretchable range is the middle third on each axis. Padding is always an empty
 * Rect.
 */
package sh.lilith.lilithchat.core.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchUtils {

    private static final int NO_COLOR = 0x00000001;

    /**
     * Makes a nine-patch background of a bubble image. A bitmap that carries its own chunk keeps it;
     * any other is stretched across its middle, its outer thirds kept as they are.
     */
    public static NinePatchDrawable createNinePatchDrawable(Context context, Bitmap bitmap, String srcName) {
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk == null || !NinePatch.isNinePatchChunk(chunk)) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Example: a 90×60 bitmap gives x from 30 to 60 and y from 20 to 40, so only the
            // middle third stretches on each axis.
            chunk = createChunk(w / 3, w - w / 3, h / 3, h - h / 3);
        }
        return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), srcName);
    }

    private static byte[] createChunk(int left, int right, int top, int bottom) {
        // 84 bytes is 4 single bytes plus 20 ints (2 + 4 + 1 zeros, four bounds, nine colors) × 4
        // bytes each.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) 2);
        buffer.put((byte) 2);
        buffer.put((byte) 9);
        buffer.putInt(0);
        buffer.putInt(0);
        for (int i = 0; i < 4; i++) {
            buffer.putInt(0);
        }
        buffer.putInt(0);
        buffer.putInt(left);
        buffer.putInt(right);
        buffer.putInt(top);
        buffer.putInt(bottom);
        // One NO_COLOR entry goes in for each of the nine regions that the two cut lines per axis
        // make.
        for (int i = 0; i < 9; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}

package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, scaling and compressing pictures on disk.
 */
public class BitmapUtils {

    /**
     * Scales the picture at src to fit inside bounds (aspect kept, never enlarged) and writes it to
     * dst as a JPEG. False when src can't be decoded or dst can't be written.
     */
    public static boolean compressImage(String src, String dst, Rect bounds) {
        Bitmap bitmap = decodeSampled(src, bounds.width(), bounds.height());
        if (bitmap == null) {
            return false;
        }
        Bitmap scaled = scale(bitmap, Math.max(bounds.width(), bounds.height()), true);
        if (scaled.getWidth() > bounds.width() || scaled.getHeight() > bounds.height()) {
            float f = Math.min((float) bounds.width() / scaled.getWidth(), (float) bounds.height() / scaled.getHeight());
            Bitmap fit = Bitmap.createScaledBitmap(scaled, Math.max(1, (int) (scaled.getWidth() * f)),
                    Math.max(1, (int) (scaled.getHeight() * f)), true);
            if (fit != scaled) scaled.recycle();
            scaled = fit;
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return false;
        } finally {
            scaled.recycle();
        }
    }

    /** Decodes the picture at path, sampled down to about the screen's size. */
    public static Bitmap decodeBitmap(String path, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decodeSampled(path, dm.widthPixels, dm.heightPixels);
    }

    /** The bitmap with its longer side at most maxSide; the source is recycled when asked and replaced. */
    public static Bitmap scale(Bitmap bitmap, int maxSide, boolean recycle) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (Math.max(w, h) <= maxSide) {
            return bitmap;
        }
        float f = (float) maxSide / Math.max(w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
        if (recycle && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

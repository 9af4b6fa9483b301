/*
 * Receives a loaded bitmap, or null when loading failed.
 */
package sh.lilith.lilithchat.image.cache;

import android.graphics.Bitmap;

public interface BitmapCallback {
	public void onBitmapLoaded(Bitmap bitmap);
}

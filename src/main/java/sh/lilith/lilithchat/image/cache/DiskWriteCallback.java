/*
 * Encodes a DiskWriteTask's bitmap as JPEG, at the owning cache's jpegQuality, into the stream
 * DiskCache supplies. A null stream is logged and reported as failure by returning false;
 * otherwise compress's own result is returned.
 */
package sh.lilith.lilithchat.image.cache;

import android.graphics.Bitmap;

import java.io.OutputStream;

import sh.lilith.lilithchat.core.cache.DiskCache;
import sh.lilith.lilithchat.core.log.Logger;

class DiskWriteCallback implements DiskCache.WriteCallback {
	final DiskWriteTask task;

	DiskWriteCallback(DiskWriteTask task) {
		this.task = task;
	}

	@Override
	public boolean write(OutputStream output) {
		if (output == null) {
			Logger.error(">>>> failed to put bitmap in disk cache: " + task.url);
			return false;
		}

		return task.bitmap.compress(Bitmap.CompressFormat.JPEG, task.cache.jpegQuality, output);
	}
}

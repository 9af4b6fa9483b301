/*
 * Holds one emotion entry of a pack, with its tag, an image path relative to the pack directory
 * and an optional URL, and decodes that image on demand. The pack's source type picks the root the
 * image is read from, and the pack directory is prefixed to the path. A decoded bitmap is kept and
 * reused on later calls.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * A single emotion pack item
 */
public class EmotionItem {
	
	EmotionPack pack;
	String tag;
	String path;
	String url;
	/**
	 * Stays null until a decode succeeds, so a failed decode is tried again on the next call.
	 */
	Bitmap bitmap;

	EmotionItem() {
		this(null, null, null);
	}

	public EmotionPack getPack() {
		return pack;
	}

	public String getTag() {
		return tag;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	EmotionItem(EmotionPack pack, String tag, String path) {
		this(pack, tag, path, null);
	}

	public Bitmap loadBitmap(Context context) {
		return loadBitmap(context, 240);
	}

	EmotionItem(EmotionPack pack, String tag, String path, String url) {
		this.pack = pack;
		this.tag = tag;
		this.path = path;
		this.url = url;
	}

	public Bitmap loadBitmap(Context context, int targetDensity) {
		if (path == null) {
			return null;
		}
		if (bitmap == null) {
			InputStream is = null;
			switch (pack.getType()) {
				case EXTERNAL_FILE:
					File externalFilesDir = context.getExternalFilesDir(null);
					// If the directory is missing or storage is not mounted, bitmap stays null and
					// null is returned.
					if (externalFilesDir != null
							&& Environment.MEDIA_MOUNTED.equals(Environment
									.getExternalStorageState())) {
						File file = new File(externalFilesDir, pack.getDir()
								+ path);
						bitmap = decodeFile(file);
					}
					break;
				case INTERNAL_FILE:
					File file = new File(context.getFilesDir(), pack.getDir() + path);
					bitmap = decodeFile(file);
					break;
				case ASSETS:
					try {
						// access mode 3: buffered
						is = context.getAssets().open(pack.getDir() + path, 3);
						// A GIF is drawn once onto a new ARGB_4444 bitmap of its size, so only a
						// still image is kept; any decode failure is logged and leaves bitmap
						// null.
						if (this.path.endsWith(".gif")) {
							Movie movie = Movie.decodeStream(is);
							bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_4444);
							Canvas canvas = new Canvas(bitmap);
							movie.draw(canvas, 0.0f, 0.0f);
							canvas.save();
						} else {
							bitmap = BitmapFactory.decodeStream(is, null, pack.getDecodeOptions());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						IoUtils.closeQuietly(is);
					}
					break;
				default:
					break;
			}
		}
		// Density is reset on the cached bitmap on every call, so the last caller's value is the
		// one that applies.
		if (bitmap != null) {
			bitmap.setDensity(targetDensity);
		}
		return bitmap;
	}

	private Bitmap decodeFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return BitmapFactory.decodeStream(fis, null, pack.getDecodeOptions());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			IoUtils.closeQuietly(fis);
		}
	}

}

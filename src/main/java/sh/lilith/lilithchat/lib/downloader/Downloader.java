/*
 * Declares the single setup hook of a downloader, which receives an Android Context through init.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

public interface Downloader {
	void init(Context context);
}

/*
 * Maps a voice URL to a cache file named by the URL's hash, and downloads it there on a background
 * thread. download streams into a sibling ".tmp" file and renames it onto the final path only when
 * the transfer succeeds. It then reports on the main thread: progress 100 followed by completion,
 * or a single error.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.HashUtil;

/**
 * Fetches voice files into the app's voice cache, one file per URL. Listeners are called on the
 * main thread.
 */
public class VoiceDownloader {

    public interface ProgressListener {
        void onComplete();

        void onProgressUpdate(int progress);

        void onError();
    }

    /**
     * The same URL always gives the same path, so a file already present there can be played
     * without fetching it again.
     */
    public static String getLocalPath(Context context, String url) {
        return FileUtils.getAppSubDir(context, "cache/audio").getAbsolutePath() + File.separator
                + HashUtil.hash(url);
    }

    /** Writes to a temporary file first, so a failed download leaves no file at path. */
    public static void download(final String url, final String path, final ProgressListener listener) {
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(path + ".tmp");
                boolean ok;
                try (OutputStream out = new FileOutputStream(tmp)) {
                    ok = DownloadHelper.download(url, out, 1);
                } catch (IOException e) {
                    ok = false;
                }
                // A failed rename also counts as a failure, so the listener never hears success
                // without a file at path.
                ok = ok && tmp.renameTo(new File(path));
                if (!ok) {
                    tmp.delete();
                }
                // Copied into a final local so the main-thread runnable can read it.
                final boolean done = ok;
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.onProgressUpdate(100);
                            listener.onComplete();
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }
}

/*
 * A builder collects the source zip, target directory, overwrite flag and listener, and run walks
 * the zip's entries in order, writing each one under the target. A progress callback follows each
 * handled entry, and one finish callback always follows the walk. Success means no IOException was
 * caught. start only posts the task, so the work runs on the thread of the handler's looper.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java.util.Enumeration;

import sh.lilith.lilithchat.lib.util.IoUtils;

/**
 * Unpacks a zip into a directory on the thread of the handler it is started with; the listener
 * hears each entry and the end.
 */
public class UnzipTask implements Runnable {

	public interface UnzipListener {
		/** progress 0..1, the entry's name, the target directory */
		void onUnzipProgress(double progress, String entryName, String targetPath);

		void onUnzipFinished(boolean success, String sourcePath, String targetPath, int fileCount, String error);
	}

	public static class UnzipTaskBuilder {
		private String sourcePath;
		private String targetPath;
		private boolean overwrite;
		private UnzipListener listener;

		public UnzipTaskBuilder setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
			return this;
		}

		public UnzipTaskBuilder setTargetPath(String targetPath) {
			this.targetPath = targetPath;
			return this;
		}

		public UnzipTaskBuilder setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
			return this;
		}

		public UnzipTaskBuilder setListener(UnzipListener listener) {
			this.listener = listener;
			return this;
		}

		public UnzipTask build() {
			return new UnzipTask(this);
		}
	}

	private final String sourcePath;
	private final String targetPath;
	private final boolean overwrite;
	private final UnzipListener listener;

	private UnzipTask(UnzipTaskBuilder builder) {
		sourcePath = builder.sourcePath;
		targetPath = builder.targetPath;
		overwrite = builder.overwrite;
		listener = builder.listener;
	}

	public void start(Handler handler) {
		handler.post(this);
	}

	@Override
	public void run() {
		int count = 0;
		String error = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile(sourcePath);
			File target = new File(targetPath);
			// A canonical base with a trailing separator makes the prefix test compare whole path
			// components: target /a/b gives base /a/b/, so /a/bc/x is rejected while /a/b/x
			// passes.
			String base = target.getCanonicalPath() + File.separator;
			int total = zip.size();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				// An entry whose name resolves outside the target, such as one starting with ../,
				// aborts the whole unzip with an IOException; files written before it stay on
				// disk.
				if (!(out.getCanonicalPath() + File.separator).startsWith(base)) {
					throw new IOException("entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else if (overwrite || !out.exists()) {
					// The zip need not list parent directories as entries, so they are created
					// before the file is opened.
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					try {
						if (!IoUtils.copyStream(zip.getInputStream(entry), os)) {
							throw new IOException("failed to write " + entry.getName());
						}
					} finally {
						// Closing in finally releases the file even when the copy fails and the
						// exception propagates.
						IoUtils.closeQuietly(os);
					}
				}
				count++;
				if (listener != null) {
					// Progress is count over the zip's entry total: the 3rd of 4 entries reports
					// 0.75.
					listener.onUnzipProgress(count / (double) total, entry.getName(), targetPath);
				}
			}
		} catch (IOException e) {
			error = String.valueOf(e.getMessage());
		} finally {
			IoUtils.closeQuietly(zip);
		}
		if (listener != null) {
			// count is the number of entries handled before any failure, including directories and
			// skipped files.
			listener.onUnzipFinished(error == null, sourcePath, targetPath, count, error);
		}
	}
}

package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One download handed to DownloadManager2: a URL, a writer (a file, resumable, or memory) and an
 * optional MD5. The manager's threads take its blocks one by one (nextBlock), report each fetch
 * (onBlockFetched) and each write (onBlockReleased); the listeners hear the end once.
 * States: 0 new (length unknown), 1 downloading, 2 succeeded, 3 failed.
 */
public class DownloadTask implements WriterInitListener {

	public interface DownloadListener {
		void onProgress(DownloadTask task, long downloadedBytes, long totalBytes);

		void onFinished(DownloadTask task, DownloadResult result);
	}

	public static class DownloadResult {
		public int code;
		public String message;
		public Bundle extras;

		public static DownloadResult success() {
			DownloadResult result = new DownloadResult();
			result.message = "ok";
			return result;
		}

		public boolean isSuccess() {
			return code == 0;
		}
	}

	/** Block size and retries per block, taken from the manager's config when enqueued. */
	public static class DownloadOptions {
		public int blockSize;
		public int retryCount;
	}

	/** Bytes start..end (inclusive) of a task. */
	public static class ChunkRange {
		final DownloadTask task;
		final long index;
		private final long start;
		private final long end;
		volatile long progress;

		ChunkRange(DownloadTask task, long index, long start, long end) {
			this.task = task;
			this.index = index;
			this.start = start;
			this.end = end;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}

	volatile int state = 0;
	final DownloadOptions options = new DownloadOptions();

	private final String url;
	private final BufferWriter writer;
	private DownloadListener listener;
	private final List<DownloadListener> listeners = new ArrayList<>();

	private long totalLength = -1;
	private long blockCount;
	private long nextIndex;
	private final Set<Long> finishedBlocks = new HashSet<>();
	private final Deque<Long> retryBlocks = new ArrayDeque<>();
	private final Map<Long, Integer> failures = new HashMap<>();
	private DownloadResult result;

	/** Downloads to a file; a ".tmp" and ".cfg" beside it let a later task resume. */
	public DownloadTask(String url, File target, String md5, DownloadListener listener) {
		this(url, new RandomAccessFileWriter(target, md5), listener);
	}

	/** Downloads into memory; the bytes come back in the result's extras under "output". */
	public DownloadTask(String url, String md5, DownloadListener listener) {
		this(url, new ByteOutputWriter(md5), listener);
	}

	private DownloadTask(String url, BufferWriter writer, DownloadListener listener) {
		this.url = url;
		this.writer = writer;
		this.listener = listener;
	}

	public URL getUrl() {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	void applyConfig(DownloadManager2.DownloadConfig config) {
		options.blockSize = config.blockSize;
		options.retryCount = config.retryCount;
	}

	BufferWriter getWriter() {
		return writer;
	}

	public int getState() {
		return state;
	}

	public DownloadResult getResult() {
		return result;
	}

	boolean isSameTask(DownloadTask other) {
		return other != null && url != null && url.equals(other.url) && writer.isSameTarget(other.writer);
	}

	DownloadListener getListener() {
		return listener;
	}

	synchronized List<DownloadListener> getListeners() {
		return new ArrayList<>(listeners);
	}

	public synchronized void addListener(DownloadListener l) {
		if (l != null && l != listener && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	synchronized void addListeners(Collection<DownloadListener> ls) {
		for (DownloadListener l : ls) {
			addListener(l);
		}
	}

	/** Splits the length into blocks and lets the writer restore what an earlier run finished. */
	synchronized void setTotalLength(long length) {
		totalLength = length;
		blockCount = (length + options.blockSize - 1) / options.blockSize;
		DownloadResult prepared = writer.prepare(length, blockCount, options.blockSize, this);
		if (prepared == null || !prepared.isSuccess()) {
			setResult(prepared);
			return;
		}
		state = 1;
		if (finishedBlocks.size() == blockCount) {
			finishWriter();
		}
	}

	@Override
	public synchronized void onWriterInit(long lastBlockIndex, Set<Long> finished) {
		finishedBlocks.clear();
		if (lastBlockIndex >= 0) {
			finishedBlocks.add(lastBlockIndex);
			finishedBlocks.addAll(finished);
		}
	}

	/** The next block to fetch, or null when every block is taken. */
	synchronized ChunkRange nextBlock() {
		if (state != 1) {
			return null;
		}
		Long index = retryBlocks.poll();
		if (index == null) {
			while (nextIndex < blockCount && finishedBlocks.contains(nextIndex)) {
				nextIndex++;
			}
			if (nextIndex >= blockCount) {
				return null;
			}
			index = nextIndex++;
		}
		long start = index * options.blockSize;
		return new ChunkRange(this, index, start, Math.min(start + options.blockSize, totalLength) - 1);
	}

	/** A failed fetch is tried again up to retryCount times, then fails the task. */
	synchronized boolean onBlockFetched(ChunkRange block, Fetcher.FetchResult fetchResult) {
		if (fetchResult != null && fetchResult.isSuccess()) {
			return true;
		}
		int failed = failures.containsKey(block.index) ? failures.get(block.index) + 1 : 1;
		failures.put(block.index, failed);
		if (failed > options.retryCount) {
			DownloadResult failure = new DownloadResult();
			failure.code = fetchResult != null ? fetchResult.code : -1;
			failure.message = fetchResult != null ? fetchResult.message : "fetch failed";
			setResult(failure);
		} else {
			retryBlocks.offer(block.index);
		}
		return false;
	}

	/** A block written (or given up): records it for resuming and ends the task after the last. */
	synchronized void onBlockReleased(ChunkRange block, boolean success) {
		if (state != 1) {
			return;
		}
		if (!success) {
			DownloadResult failure = new DownloadResult();
			failure.code = 22;
			failure.message = "block " + block.index + " not written";
			setResult(failure);
			return;
		}
		finishedBlocks.add(block.index);
		long last = -1;
		for (long i : finishedBlocks) {
			last = Math.max(last, i);
		}
		writer.updateConfig(totalLength, last, blockCount, finishedBlocks);
		long done = Math.min(finishedBlocks.size() * (long) options.blockSize, totalLength);
		for (DownloadListener l : allListeners()) {
			l.onProgress(this, done, totalLength);
		}
		if (finishedBlocks.size() == blockCount) {
			finishWriter();
		}
	}

	private void finishWriter() {
		setResult(writer.onResult(writer.finish()));
	}

	/** Ends the task once: state 2 on success, else 3; the listeners hear it. */
	synchronized void setResult(DownloadResult downloadResult) {
		if (state == 2 || state == 3) {
			return;
		}
		if (downloadResult == null) {
			downloadResult = new DownloadResult();
			downloadResult.code = -1;
			downloadResult.message = "no result";
		}
		result = downloadResult;
		state = downloadResult.isSuccess() ? 2 : 3;
		for (DownloadListener l : allListeners()) {
			l.onFinished(this, downloadResult);
		}
	}

	private List<DownloadListener> allListeners() {
		List<DownloadListener> all = new ArrayList<>();
		if (listener != null) {
			all.add(listener);
		}
		all.addAll(listeners);
		return all;
	}
}

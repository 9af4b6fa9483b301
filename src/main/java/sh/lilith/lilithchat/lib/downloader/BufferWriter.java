package sh.lilith.lilithchat.lib.downloader;

import java.util.Set;

/**
 * Where a download task puts its fetched blocks: a file (RandomAccessFileWriter, resumable through
 * its ".cfg") or memory (ByteOutputWriter).
 */
interface BufferWriter {

	/** Target path, or null when nothing is written to disk. */
	String getPath();

	/**
	 * Called once the total size is known. The listener receives the last finished block index
	 * (-1 for none) and the other finished blocks restored from an earlier run.
	 */
	DownloadTask.DownloadResult prepare(long totalSize, long blockCount, long blockSize, WriterInitListener initListener);

	/** Writes the slot's data at its block's offsets. */
	boolean writeBlock(DownloadManager2.BufferSlot slot);

	/** Records which blocks are done, so a later run can resume. */
	DownloadTask.DownloadResult updateConfig(long totalSize, long lastFinishedBlockIndex, long blockCount, Set<Long> finishedBlocks);

	/** Called after the last block is written; checks the MD5 where one is expected. */
	DownloadTask.DownloadResult finish();

	/** True when both writers write to the same target. */
	boolean isSameTarget(BufferWriter writer);

	DownloadTask.DownloadResult onResult(DownloadTask.DownloadResult result);
}

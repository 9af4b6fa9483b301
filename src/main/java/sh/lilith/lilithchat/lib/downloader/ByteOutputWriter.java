/*
 * Keeps a whole download in a byte array in memory instead of a file. prepare sizes the array to
 * the total length, and output threads call writeBlock to copy each downloaded block into its
 * absolute byte range. finish checks the MD5 of the whole array when one is expected, then hands
 * the array back in the result's extras under "output". updateConfig and prepareBuffer share the
 * start offset and the set of written block indices, and those values are reported to the init
 * listener.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import sh.lilith.lilithchat.core.log.Logger;

class ByteOutputWriter implements BufferWriter{
	
	private byte[] buffer;
	private String expectedMd5;
	/**
	 * Indices of blocks already written; updateConfig only adds to this set, and prepareBuffer
	 * clears it whenever it allocates a new array.
	 */
	private final Set<Long> writtenBlocks = new HashSet<Long>();
	private long startOffset = -1;
	
	ByteOutputWriter(String expectedMd5){
		this.expectedMd5 = expectedMd5;
	}

	@Override
	public DownloadTask.DownloadResult updateConfig(long totalSize, long startOffset, long length,
			Set<Long> writtenBlocks) {
		this.startOffset = startOffset;
		if(writtenBlocks != null) {
			this.writtenBlocks.addAll(writtenBlocks);
		}
		return DownloadTask.DownloadResult.success();
	}

	@Override
	public DownloadTask.DownloadResult prepare(long totalSize, long startOffset, long length,
			WriterInitListener initListener) {
		prepareBuffer(startOffset, totalSize);
		if(initListener != null) {
			// The listener gets a copy of the set, so it does not see later changes. After a fresh
			// allocation it gets -1 and an empty set.
			initListener.onWriterInit(this.startOffset, new HashSet<Long>(writtenBlocks));
		}
		return DownloadTask.DownloadResult.success();
	}

	@Override
	public DownloadTask.DownloadResult finish() {
		if(expectedMd5 != null && expectedMd5.length() > 0) {
			final long md5Time = System.currentTimeMillis();
			final String actualMd5 = FileHashes.md5(buffer);
			log("md5 check finished, consumption is %d...", System.currentTimeMillis() - md5Time);
			if(!expectedMd5.equalsIgnoreCase(actualMd5)) {
				final DownloadTask.DownloadResult result = new DownloadTask.DownloadResult();
				result.code = 21;
				result.message = "MD5 mismatch";
				return result;
			}
		}
		
		final DownloadTask.DownloadResult result = DownloadTask.DownloadResult.success();
		if(buffer != null && buffer.length > 0) {
			result.extras = new Bundle();
			result.extras.putByteArray("output", buffer);
			// The reference is dropped so that only the result holds the array. With no expected
			// hash, a second finish returns success with no extras.
			buffer = null;
		}
		return result;
	}

	@Override
	public boolean writeBlock(DownloadManager2.BufferSlot slot) {
		if(slot == null || slot.block == null || slot.block.task == null) {
			return false;
		}
		
		// Block bounds are absolute file offsets and the end is inclusive. For example, start
		// 65536 and end 131071 copy slot.data[0..65535] into buffer[65536..131071]. Inverted or
		// out-of-range blocks are refused.
		final int offset = (int)slot.block.getStart();
		final int lastByteIndex = (int)slot.block.getEnd();
		if(lastByteIndex < offset || offset < 0 || lastByteIndex >= buffer.length) {
			return false;
		}
		
		for(int i = offset; i <= lastByteIndex; i++) {
			buffer[i] = slot.data[i - offset];
		}
		
		return true;
	}

	@Override
	public String getPath() {
		// Having no file path, this writer is never added to the version path list in enqueue.
		return null;
	}
	
	private boolean prepareBuffer(long startOffset, long length) {
		// The existing array is reused only when its length matches and a non-negative start
		// offset, recorded earlier, is below the new one. Otherwise a zeroed array replaces it and
		// the resume state is reset.
		if(buffer != null && buffer.length == length && this.startOffset >= 0 && this.startOffset < startOffset) {
			return true;
		}
		buffer = new byte[(int)length];
		this.startOffset = -1;
		this.writtenBlocks.clear();
		return false;
	}

	private static void log(String format, Object...args) {
		Logger.log("ByteOutputWriter", String.format(format, args));
	}
	
	@Override
	public boolean isSameTarget(BufferWriter writer) {
		// Any two in-memory writers count as the same target, whatever they contain.
		return writer instanceof ByteOutputWriter;
	}

	@Override
	public DownloadTask.DownloadResult onResult(DownloadTask.DownloadResult result) {
		return result;
	}
}

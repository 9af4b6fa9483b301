/*
 * A callback that reports a long block index together with a set of finished block indexes.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.util.Set;

interface WriterInitListener {
	void onWriterInit(long lastBlockIndex, Set<Long> finishedBlocks);
}

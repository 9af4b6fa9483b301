/*
 * Writes downloaded blocks into a temporary file at their byte offsets and keeps a side config
 * file of progress so that an interrupted download can resume. On completion the temporary file is
 * renamed to the target and its MD5 is optionally checked. prepare must run first: it derives the
 * ".tmp" and ".cfg" paths beside the target, reloads matching progress from the config and reports
 * the resume point to a listener. Until then tempFile and configFile are null, so writeBlock and
 * updateConfig fail. After prepare, writeBlock stores each buffer slot, updateConfig rewrites the
 * progress record, and finish renames and verifies the file.
 */
package sh.lilith.lilithchat.lib.downloader;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.lib.downloader.DownloadTask.DownloadResult;
import sh.lilith.lilithchat.core.log.Logger;

class RandomAccessFileWriter implements BufferWriter {

    private File targetFile;
    private File tempFile;
    private File configFile;

    /**
     * Sum of milliseconds spent in successful updateConfig calls, logged by finish.
     */
    private long configWriteTime;

    private String expectedMd5;

    /**
     * A value of -1 means no recorded progress; finishedBlocks only ever holds indices below
     * lastBlockIndex.
     */
    private long lastBlockIndex = -1;
    private final Set<Long> finishedBlocks = new HashSet<>();

    private static void log(String format, Object... args) {
        Logger.log("RandomAccessFileWriter", String.format(format, args));
    }

    /**
     * tempFile and configFile are left null here and are only set by prepare once the target's
     * parent directory is known.
     */
    RandomAccessFileWriter(File targetFile, String expectedMd5) {
        this.targetFile = targetFile;
        this.expectedMd5 = expectedMd5;
        configWriteTime = 0;
    }

    /**
     * Reads the config file, laid out as longs: total size, last block index,
     * finished block indices, terminated by -1.
     * An EOF before the terminator still counts as a successful read.
     */
    private boolean readConfig(long fileTotalSize, long totalBlockCount) {
        if (configFile == null || !configFile.exists()) {
            return false;
        }
        RandomAccessFile configRandomAccessFile = null;
        try {
            configRandomAccessFile = new RandomAccessFile(configFile, "r");

            // 24 bytes is three longs: the size, the last index and at least the terminator.
            // Anything shorter is treated as having no progress.
            if (configRandomAccessFile.length() < 24) {
                resetConfig();
                return false;
            }

            long inTotalSize = configRandomAccessFile.readLong();

            if (inTotalSize != fileTotalSize) {
                resetConfig();
                return false;
            }

            // The index must lie in [0, totalBlockCount), so a record left by a different block
            // layout is discarded.
            lastBlockIndex = configRandomAccessFile.readLong();
            if (lastBlockIndex < 0 || lastBlockIndex >= totalBlockCount) {
                resetConfig();
                return false;
            }

            while (true) {

                long finishedBlock = configRandomAccessFile.readLong();

                if (finishedBlock == -1) {
                    break;
                }

                // Out-of-range entries are skipped rather than failing the whole read, the same
                // filter that updateConfig applies when writing.
                if (finishedBlock >= 0 && finishedBlock < lastBlockIndex) {
                    finishedBlocks.add(finishedBlock);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A file that ends before the -1 terminator still yields true, with whatever block
            // indices were read before the end.
            return e instanceof EOFException;
        } finally {
            if (configRandomAccessFile != null) {
                try {
                    configRandomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears only the in-memory progress; the files on disk are left as they are.
     */
    private void resetConfig() {
        lastBlockIndex = -1;
        finishedBlocks.clear();
    }

    @Override
    public String getPath() {
        return targetFile != null ? targetFile.getPath() : null;
    }

    @Override
    public boolean writeBlock(DownloadManager2.BufferSlot bufferSlot) {
        return bufferSlot != null && bufferSlot.block != null && bufferSlot.block.task != null && writeToRandomAccessFile(tempFile, bufferSlot);
    }

    /**
     * The file is opened per call in "rw" mode and must already exist, which is why prepare
     * creates the temp file. Block ends are inclusive, so start 1024 and end 2047 write 1024 bytes
     * at offset 1024.
     */
    private static boolean writeToRandomAccessFile(File file, DownloadManager2.BufferSlot bufferSlot) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return false;
        }
        RandomAccessFile timeFileAccess = null;
        try {
            timeFileAccess = new RandomAccessFile(file.getAbsolutePath(), "rw");
            DownloadTask.ChunkRange currentBlock = bufferSlot.block;
            long currentStart = currentBlock.getStart();
            long currentEnd = currentBlock.getEnd();
            if (currentEnd >= currentStart) {
                timeFileAccess.seek(currentStart);
                timeFileAccess.write(bufferSlot.data, 0, (int)(currentEnd - currentStart + 1));
                return true;
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (timeFileAccess != null) {
                try {
                    timeFileAccess.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isSameTarget(BufferWriter o) {
        // Two writers match only when both are this type and their target File objects are equal
        // as pathnames.
        return o instanceof RandomAccessFileWriter && targetFile != null && targetFile.equals(((RandomAccessFileWriter) o).targetFile);
    }

    @Override
    public DownloadResult prepare(long totalSize, long blockCount, long blockSize, WriterInitListener writerInitListener) {

        // Codes used by prepare: 3 for a missing path or parent, 20 for file-system failures, 23
        // when the target already exists.
        if (targetFile == null) {
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.code = 3;
            downloadResult.message = "download target path can't be null";
            return downloadResult;
        }

        if (!targetFile.exists()) {
            File parentFile = targetFile.getParentFile();
            if (parentFile == null) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.code = 3;
                downloadResult.message = "writer success result null";
                return downloadResult;
            } else if (!parentFile.exists() && !parentFile.mkdirs()) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.code = 20;
                downloadResult.message = "directory can't be created";
                return downloadResult;
            }
            // Both helper files sit next to the target, named after it with the ".tmp" and ".cfg"
            // suffixes.
            tempFile = new File(parentFile, targetFile.getName() + ".tmp");
            configFile = new File(parentFile, targetFile.getName() + ".cfg");
            boolean isNeedCreate = true;
            // Example of the length rule: blockSize 1000, blockCount 5, totalSize 4500. With
            // lastBlockIndex 2 the temp file needs at least 3000 bytes. With lastBlockIndex 4, the
            // final block, it needs the full 4500.
            if (tempFile.exists() && configFile.exists()) {
                // resume only if the temp file already holds every block up to the last recorded one
                isNeedCreate = !readConfig(totalSize, blockCount) || (tempFile.length() < (lastBlockIndex != blockCount - 1 ? ((lastBlockIndex + 1) * blockSize) : totalSize));
                if (isNeedCreate) {
                    resetConfig();
                }
            }
            // The listener receives a copy of the set, so later changes here do not reach it. On a
            // fresh start it sees -1 and an empty set.
            if (writerInitListener != null) {
                writerInitListener.onWriterInit(lastBlockIndex, new HashSet<Long>(finishedBlocks));
            }
            if (isNeedCreate) {
                // A fresh start removes stale files first; if either still exists afterwards, code
                // 20 is returned instead of mixing old and new data.
                tempFile.delete();
                configFile.delete();
                if (tempFile.exists() || configFile.exists()) {
                    DownloadResult downloadResult = new DownloadResult();
                    downloadResult.code = 20;
                    downloadResult.message = "temp or conf file exists";
                    return downloadResult;
                }
            }
            try {
                // When resuming, the temp file already exists, so this call leaves it and its
                // contents in place. A failed creation is caught by the exists check below.
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!tempFile.exists()) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.code = 20;
                downloadResult.message = "temp file can't be created";
                return downloadResult;
            }
            return DownloadResult.success();
        } else {
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.code = 23;
            downloadResult.message = "file already exists";
            return downloadResult;
        }
    }

    @Override
    public DownloadResult updateConfig(long totalFileSize, long lastFinishedBlockIndex, long totalBlockCount, Set<Long> finishedBlocks) {
        final long beforeConf = System.currentTimeMillis();
        if (configFile == null) {
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.code = -1;
            downloadResult.message = "config file is null";
            return downloadResult;
        }
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!configFile.exists()) {
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.code = -1;
            downloadResult.message = "config file not exists";
            return downloadResult;
        }
        RandomAccessFile configRandomAccessFile = null;
        try {
            configRandomAccessFile = new RandomAccessFile(configFile, "rw");
            // The total size is written only into an empty file; later updates keep the first long
            // as it is.
            if (configRandomAccessFile.length() == 0) {
                configRandomAccessFile.writeLong(totalFileSize);
            }

            // Skips the 8-byte size field so the rest of the record is rewritten each time.
            configRandomAccessFile.seek(8);

            // An out-of-range index is rejected before anything is written past the size field.
            if (lastFinishedBlockIndex < 0 || lastFinishedBlockIndex >= totalBlockCount) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.code = -1;
                downloadResult.message = "config file format error";
                return downloadResult;
            }

            configRandomAccessFile.writeLong(lastFinishedBlockIndex);
            // Only indices in [0, lastFinishedBlockIndex) are stored, mirroring the filter in
            // readConfig.
            for (long finishedBlock : finishedBlocks) {
                if (finishedBlock >= 0 && finishedBlock < lastFinishedBlockIndex) {
                    configRandomAccessFile.writeLong(finishedBlock);
                }
            }
            configRandomAccessFile.writeLong(-1);
            // Truncating at the current position removes leftover entries from a longer earlier
            // record, so the -1 terminator is the last long.
            configRandomAccessFile.setLength(configRandomAccessFile.getFilePointer());

            // Failed writes return before this line, so only successful updates count toward the
            // logged time.
            configWriteTime += System.currentTimeMillis() - beforeConf;

            return DownloadResult.success();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (configRandomAccessFile != null) {
                try {
                    configRandomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when an IOException was thrown while opening or writing the config.
        DownloadResult downloadResult = new DownloadResult();
        downloadResult.code = -1;
        downloadResult.message = "update config file failed";
        return downloadResult;

    }

    @Override
    public DownloadResult finish() {
        // If the target already exists, the rename is skipped and that existing file is treated as
        // the result.
        if (targetFile.exists() || tempFile.renameTo(targetFile)) {
            if (!targetFile.exists()) {
                DownloadResult downloadResult = new DownloadResult();
                downloadResult.code = 20;
                downloadResult.message = "target file not found";
                return downloadResult;
            } else {
                // The config is removed before the MD5 check, so a mismatch leaves no resume
                // record behind.
                if (configFile != null && configFile.exists()) {
                    configFile.delete();
                }
                // The check runs only for a non-empty expected value and compares
                // case-insensitively; a mismatch returns code 21.
                if (expectedMd5 != null && expectedMd5.length() > 0) {
                    long now = System.currentTimeMillis();
                    String md5 = FileHashes.md5(targetFile.getPath());
                    log("md5 check finished, consumption is %d...", System.currentTimeMillis() - now);
                    if (!expectedMd5.equalsIgnoreCase(md5)) {
                        DownloadResult downloadResult = new DownloadResult();
                        downloadResult.code = 21;
                        downloadResult.message = "MD5 mismatch";
                        return downloadResult;
                    }
                }

                log("onDownloadSuccess, total write config interval is %d...", configWriteTime);
            }
        } else {
            DownloadResult downloadResult = new DownloadResult();
            downloadResult.code = 20;
            downloadResult.message = "temp file rename failed";
            return downloadResult;
        }
        return DownloadResult.success();
    }

    @Override
    public DownloadResult onResult(DownloadResult downloadResult) {
        return downloadResult;
    }

}

/*
 * Runs a process-wide download pipeline in which worker threads share a FIFO of tasks and a
 * bounded pool of byte buffers. Download threads take the next byte range of the head task,
 * reserve a free buffer, fetch the range into it and mark it downloaded. Output threads take
 * downloaded buffers, pass them to the task's BufferWriter and free them on success, retrying
 * failed writes a limited number of times. Buffer state is guarded by downloadLock and task state
 * by writeLock; where both are held, downloadLock is taken first. initialize must run before
 * enqueue, and per-version preferences record writer paths so that temp files left by an older app
 * version are deleted at start.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.HandlerThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sh.lilith.lilithchat.core.log.AppLogger;
import sh.lilith.lilithchat.core.log.Logger;

/**
 * 下载管理器
 */
public class DownloadManager2 implements Downloader {

	public static final class DownloadConfig {
		public int threadCount = DEFAULT_DOWNLOADING_THREAD_COUNT;
		public int blockSize = DEFAULT_BLOCK_SIZE;
		/**
		 * The default is computed once, when this class loads. For example, 64 MB of heap headroom
		 * gives 67108864 / 131072 = 512 buffers, while under 640 KB of headroom the quotient is
		 * below 5 and the floor of 5 applies.
		 */
		public int writingBufferCount = defaultBufferCount;
		public int writingThreadCount = DEFAULT_WRITING_THREAD_COUNT;
		public int retryCount = DEFAULT_BLOCK_RETRY_COUNT;
		public double minSpeed = 0;
		public int connectTimeout = CONNECT_TIMEOUT;
		public int readTimeout = READ_TIMEOUT;

		public DownloadConfig(){

		}

		/**
		 * initialize stores a copy, so later changes to the caller's object don't reach the
		 * running manager.
		 */
		public DownloadConfig copy(){
			final DownloadConfig config = new DownloadConfig();
			config.threadCount = this.threadCount;
			config.blockSize = this.blockSize;
			config.writingBufferCount = this.writingBufferCount;
			config.writingThreadCount = this.writingThreadCount;
			config.retryCount = this.retryCount;
			config.minSpeed = this.minSpeed;
			config.connectTimeout = this.connectTimeout;
			config.readTimeout = this.readTimeout;
			return config;
		}

		@Override
		public String toString() {
			return String.format(Locale.US,
					"maxDownloadingThreadCount=%d, maxBlockSize=%d, maxWritingBufferCount=%d, " +
					"maxWritingingThreadCount=%d, maxBlockRetryCount=%d, minDownloadSpeed=%f"
					,	threadCount, blockSize, writingBufferCount, writingThreadCount, retryCount, minSpeed);
		}
		
		// 按剩余可用内存估算写入缓冲数量，每个按 128KB 计
		private static final int defaultBufferCount = Math.max((int) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 131072L), DEFAULT_MIN_WRITING_BUFFER_COUNT);
	}
	
	/**
	 * 默认下载线程数
	 */
	private static final int DEFAULT_DOWNLOADING_THREAD_COUNT = 4;

	/**
	 * 最小写入缓冲队列长度
	 */
	private static final int DEFAULT_MIN_WRITING_BUFFER_COUNT = 5;
	
	/**
	 * 分块缓冲区大小。单位：Byte
	 */
	private static final int DEFAULT_BLOCK_SIZE = 64 * 1024;
	
	/**
	 * 默认写入线程数
	 */
	private static final int DEFAULT_WRITING_THREAD_COUNT = 2;
	
	/**
	 * 写入block失败时，允许重试的次数
	 */
	private static final int DEFAULT_BLOCK_RETRY_COUNT = 1;
	
	/**
	 * 连接超时5秒
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	
	/**
	 * 读取超时
	 */
	private static final int READ_TIMEOUT = 30 * 1000;
	
	/**
	 * These are keys in the per-package preferences file: the app version that the tracked paths
	 * belong to, and a ':'-joined list of writer paths whose .tmp and .cfg siblings are deleted
	 * when the version rises.
	 */
	private static final String PREF_VERSION_CODE = "version_code";
	private static final String PREF_VERSION_PATH = "path_list";
	
	/**
	 * 实例
	 */
	private volatile static DownloadManager2 instance;


	/**
	 * The context is held weakly. Once it is collected, the version becomes 0 and preferences
	 * become null, which turns off both path tracking and cleanup.
	 */
	private WeakReference<Context> contextRef;

	private DownloadConfig config;
	private int versionCode = 0;

	/**
	 * 初始化状态
	 */
	private volatile boolean initialized = false;
	/**
	 * Stays false while old-version temp files are being deleted; download threads wait on
	 * readyCondition until it turns true.
	 */
	private volatile boolean ready = false;
	
	/**
	 * 下载线程
	 */
	private DownloadThread[] downloadThreads;

	/**
	 * 输出数据线程
	 */
	private OutputThread[] outputThreads;

	/**
	 * 下载请求队列
	 */
	private Queue<DownloadTask> taskQueue;
	
	/**
	 * 数据缓冲区
	 */
	private Queue<BufferSlot> bufferQueue;

	/**
	 * 下载fetcher
	 */
	private Fetcher fetcher;
	
	/**
	 * 缓冲区状态使用的锁
	 */
	private final Lock downloadLock = new ReentrantLock();
	/**
	 * bufferAvailable wakes download threads when a slot returns to NORMAL or a new one may be
	 * created. blockReady wakes output threads when a slot becomes DOWNLOADED or needs a retry.
	 */
	private final Condition bufferAvailable = downloadLock.newCondition();
	private final Condition blockReady = downloadLock.newCondition();
	
	/**
	 * 下载任务队列使用的锁
	 */
	private final Lock writeLock = new ReentrantLock();
	/**
	 * readyCondition ends the cleanup wait, taskAdded announces a new task, and writeDone
	 * announces that a task has reached an end state.
	 */
	private final Condition readyCondition = writeLock.newCondition();
	private final Condition taskAdded = writeLock.newCondition();
	private final Condition writeDone = writeLock.newCondition();

	/**
	 * Guards the scan and growth of bufferQueue in obtainBuffer. Both callers already hold
	 * downloadLock when they take it.
	 */
	private final Lock bufferLock = new ReentrantLock();

	/**
	 * Runs enqueue's preference updates and queue insertion one after another in posting order,
	 * off the caller's thread.
	 */
	private HandlerThread operationThread;
	private android.os.Handler operationHandler;

	private HandlerThread unzipThread;

	/**
	 * 私有的默认构造子，单例模式
	 */
	private DownloadManager2(){
	};

	/**
	 * 双重校验锁获取单例对象
	 */
	public final static DownloadManager2 getInstance() {
		if (instance == null) {
			synchronized (DownloadManager2.class) {
				if (instance == null) {
					instance = new DownloadManager2();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 下载管理器初始化
	 */
	@Override
	public void init(Context context) {
		initialize(context, null);
	}
	
	public void initialize(Context context, DownloadConfig config) {
		// A second call is ignored, so threads and queues are never replaced while running.
		if(initialized) {
			AppLogger.log("DownloadManager already init, re init should call uninit() first.");
			return;
		}

		ready = false;
		if(config != null){
			this.config = config.copy();
		}else{
			this.config = new DownloadConfig();
		}
		
		AppLogger.log("DownloadManager creating, config is %s", this.config.toString());

		this.contextRef = new WeakReference<Context>(context);
		
		taskQueue = new LinkedBlockingQueue<DownloadTask>();
		// The capacity equals writingBufferCount, the same bound obtainBuffer checks. Slots are
		// therefore created lazily up to that count and then reused.
		bufferQueue = new LinkedBlockingQueue<BufferSlot>(this.config.writingBufferCount);

		final int connectTimeout = this.config.connectTimeout;
		final int readTimeout = this.config.readTimeout;
		fetcher = new NetFetcher(connectTimeout, readTimeout);
		fetcher.init(context);
		
		downloadThreads = new DownloadThread[this.config.threadCount];
		outputThreads = new OutputThread[this.config.writingThreadCount];

		versionCode = getVersionCode();
		final SharedPreferences pref = getPreferences();
		final int savedVersion = pref != null ? pref.getInt(PREF_VERSION_CODE, 0) : 0;
		// Cleanup needs a known version that is newer than the stored one. For example, a stored 0
		// on first run and version 12 gives true, but with no saved path list it falls back to
		// being ready at once.
		boolean needCleanup = pref != null && versionCode > 0 && versionCode > savedVersion;
		if(needCleanup) {
			final String pathString = pref.getString(PREF_VERSION_PATH, null);
			final Set<String> paths = parsePathList(pathString);
			// The new version is stored and the path list removed before deletion starts, so the
			// next start does not clean again, and paths enqueued from now on are tracked under
			// the new version.
			pref.edit().putInt(PREF_VERSION_CODE, versionCode).remove(PREF_VERSION_PATH).commit();
			if(paths != null && !paths.isEmpty()) {
				new Thread() {
					@Override
					public void run() {
						// Holding writeLock lets the signal below reach download threads already
						// waiting in nextDownloadBlock.
						writeLock.lock();
						try {
							for(String path : paths) {
								if(path == null) {
									continue;
								}
								final File tempFile = new File(path + ".tmp");
								final File cfgFile = new File(path + ".cfg");
								tempFile.delete();
								cfgFile.delete();
							}
							log("Temp files of version %d cleared...", savedVersion);
							ready = true;
							readyCondition.signalAll();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							writeLock.unlock();
						}
					}
				}.start();
			}else {
				needCleanup = false;
			}
		}else {
			needCleanup = false;
		}

		if(!needCleanup) {
			ready = true;
		}
		
		// Workers start after ready has been decided, so they either pass straight through or wait
		// for the cleanup thread.
		for (int i = 0; i < downloadThreads.length; i++) {
			downloadThreads[i] = new DownloadThread("lilith_chat_download_" + i);
			downloadThreads[i].start();
		}
		
		for (int i = 0; i < outputThreads.length; i++) {
			outputThreads[i] = new OutputThread("lilith_chat_output_" + i);
			outputThreads[i].start();
		}

		operationThread = new HandlerThread("lilith_chat_download_operation");
		operationThread.start();
		operationHandler = new android.os.Handler(operationThread.getLooper());

		unzipThread = new HandlerThread("lilith_chat_download_unzip");
		unzipThread.start();
		new android.os.Handler(unzipThread.getLooper());

		initialized = true;
	}

	/**
	 * 加入一个下载请求
	 */
	public boolean enqueue(final DownloadTask task) {
		// Before initialize, taskQueue is null and the task is refused with false. After it, true
		// only means the task was posted, not yet queued.
		if(taskQueue != null && task != null) {
			task.applyConfig(config);
			operationHandler.post(new Runnable() {
				@Override
				public void run() {
					final SharedPreferences pref = getPreferences();
					if(pref != null) {
						final String path = task != null && task.getWriter() != null ? task.getWriter().getPath() : null;
						// Paths are recorded only while the stored version equals the current one,
						// so the list always belongs to versionCode. Writers with no path, such as
						// ByteOutputWriter, are not tracked.
						if(path != null && versionCode > 0 && versionCode == pref.getInt(PREF_VERSION_CODE, 0)) {
							final String pathString = pref.getString(PREF_VERSION_PATH, null);
							Set<String> paths = parsePathList(pathString);
							if(paths == null) {
								paths = new HashSet<String>();
							}
							paths.add(path);
							final String newPathString = joinPathList(paths);
							pref.edit().putString(PREF_VERSION_PATH, newPathString).commit();
						}
					}
					writeLock.lock();
					try {
						// A task matching one already queued is not added. Instead, its listeners
						// are merged into the queued task, so one download serves both callers.
						for(DownloadTask queue: taskQueue) {
							if(queue == null) {
								continue;
							}
							if(queue.isSameTask(task)) {
								queue.addListener(task.getListener());
								queue.addListeners(task.getListeners());
								return;
							}
						}
						taskQueue.offer(task);
						taskAdded.signalAll();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						writeLock.unlock();
					}
				}
			});

			return true;
		}
		return false;
	}
	
	/**
	 * 根据任务获得下一个任务的下载chunk
	 */
	private DownloadTask.ChunkRange nextDownloadBlock() {
		if(taskQueue == null) {
			return null;
		}
		DownloadTask.ChunkRange block = null;
		writeLock.lock();
		try{
			// Only the head of the queue is served, so tasks download one after another in FIFO
			// order while their blocks spread over all download threads.
			DownloadTask task = taskQueue.peek();
			// After any wait the method returns null and the calling thread loops, so the queue
			// head is read again with fresh state.
			if(!ready) {
				try {
					readyCondition.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			if(task == null) {
				try {
					taskAdded.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			// In state 0 the total length is probed. Any failure becomes the task's result: code 3
			// for invalid parameters, the fetcher's own code, or -2 when there is no fetch result
			// or the length is not positive.
			DownloadTask.DownloadResult result = null;
			// 状态 0：尚未获取文件长度
			if(task.state == 0 && fetcher != null) {
				Fetcher.FetchResult fetchResult = null;
				try {
					fetchResult = fetcher.requestInfo(task.getUrl(), 0, task.options);
				} catch (IllegalArgumentException e) {
					result = new DownloadTask.DownloadResult();
					result.code = 3;
					result.message = "Parameters invalid: " + e.getMessage();
				}
				if(result == null) {
					if(fetchResult == null || !fetchResult.isSuccess()) {
						result = new DownloadTask.DownloadResult();
						result.code = fetchResult != null ? fetchResult.code : -2;
						result.message = fetchResult == null ? "result null" : fetchResult.message;
					}else {
						long length = fetchResult.extras.getLong("length", -1L);
						if(length <= 0) {
							result = new DownloadTask.DownloadResult();
							result.code = -2;
							result.message = fetchResult.message;
						}else {
							task.setTotalLength(length);
						}
					}
				}
			}
			// A task still in state 0 here, because there was no fetcher or the length was not
			// taken, is failed with -1 so it cannot hold the head of the queue.
			if(result == null && task.state == 0) {
				result = new DownloadTask.DownloadResult();
				result.code = -1;
				result.message = "download state error, state = " + task.state;
			}
			if(result != null) {
				task.setResult(result);
			}
			// 状态 2、3：任务已结束
			if(task.state == 2 || task.state == 3) {
				// An ended task leaves the queue here, and if it was the last one, any buffered
				// slots are discarded. The thread receives null and asks again for the next task.
				taskQueue.remove(task);
				if(taskQueue.isEmpty()) {
					// no task left, drop all buffered blocks
					if(bufferQueue != null) {
						bufferQueue.clear();
					}
				}
				return block;
			}

			block = task.nextBlock();
			// When nextBlock gives nothing for a running task, the thread sleeps until writeDone,
			// which commitBlock and releaseBlock signal once a task reaches state 2 or 3. It then
			// returns null.
			if(block == null) {
				try {
					writeDone.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			writeLock.unlock();
		}
		return block;
	}
	
	/**
	 * 获取写入缓冲区
	 */
	private BufferSlot acquireForWrite() {
		if(bufferQueue == null) {
			return null;
		}
		BufferSlot slot = null;
		downloadLock.lock();
		try {
			// Takes the first downloaded slot and never creates one. With none ready, it waits for
			// blockReady and returns null so the output thread tries again.
			slot = obtainBuffer(BufferSlot.STATE_DOWNLOADED, false);
			if(slot == null) {
				try {
					blockReady.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			slot.startWrite();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			downloadLock.unlock();
		}
		return slot;
	}

	/**
	 * 获取下载缓冲区
	 */
	private BufferSlot acquireForDownload() {
		if(bufferQueue == null) {
			return null;
		}
		BufferSlot slot = null;
		downloadLock.lock();
		try {
			// Prefers a free slot and may create one while fewer than writingBufferCount exist;
			// otherwise it waits for bufferAvailable.
			slot = obtainBuffer(BufferSlot.STATE_NORMAL, true);
			if(slot == null) {
				try {
					bufferAvailable.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			// reserve clears the slot's previous block and its write count.
			slot.reserve();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			downloadLock.unlock();
		}
		return slot;
	}
	
	private boolean finishWrite(BufferSlot slot, Fetcher.FetchResult fetchResult, DownloadTask.ChunkRange block) {
		if(slot == null) {
			return false;
		}
		boolean fetchSuccess = fetchResult != null && fetchResult.isSuccess(); 
		boolean success = false;
		downloadLock.lock();
		try{
			// A failed fetch returns the slot to NORMAL at once, so threads waiting for free
			// buffers are woken instead of the writers.
			success = slot.finishDownload(fetchSuccess, block);
			if(success && fetchSuccess) {
				blockReady.signalAll();
			}else {
				bufferAvailable.signalAll();
			}
			// The task learns the fetch outcome. When the slot was not in the DOWNLOADING state,
			// the outcome is replaced by code -1, so the block counts as failed. writeLock is
			// taken inside downloadLock here.
			commitBlock(block, success, fetchResult);
		}catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			downloadLock.unlock();
		}
		return success;
	}
	
	private boolean commitBlock(DownloadTask.ChunkRange block, boolean blockSuccess, Fetcher.FetchResult fetchResult) {
		if(block == null || block.task == null) {
			return false;
		}
		boolean success = false;
		writeLock.lock();
		try{
			if(!blockSuccess) {
				fetchResult = new Fetcher.FetchResult();
				fetchResult.code = -1;
				fetchResult.message = "buffer not released";
			}
			success = block.task.onBlockFetched(block, fetchResult);
			if(block.task.state == 2 || block.task.state == 3) {
				writeDone.signalAll();
			}
		}catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			writeLock.unlock();
		}
		return success;
	}
	
	private boolean finishBuffer(BufferSlot slot, boolean success) {
		if(slot == null) {
			return false;
		}
		boolean result = false;
		downloadLock.lock();
		try{
			// With the default retryCount of 1, the first failed write leaves writeCount at 1 and
			// the slot DOWNLOADED for another attempt. A second failure raises writeCount to 2,
			// above the limit, so the block is released as failed and the slot freed.
			result = slot.finishWrite(success);
			if(result && success) {
				releaseBlock(slot.block, true);
				slot.block = null;
				bufferAvailable.signalAll();
			}else {
				if(slot.writeCount > config.retryCount) {
					releaseBlock(slot.block, false);
					slot.block = null;
					slot.state = BufferSlot.STATE_NORMAL;
					bufferAvailable.signalAll();
				}
				// Wakes output threads so that a slot left in DOWNLOADED is written again.
				blockReady.signalAll();
			}
			result = result && success;
		}catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			downloadLock.unlock();
		}
		return result;
	}

	private boolean releaseBlock(DownloadTask.ChunkRange block, boolean success) {
		if(block == null || block.task == null) {
			return false;
		}
		block.task.onBlockReleased(block, success);
		// An end state wakes download threads parked in nextDownloadBlock so they move on to the
		// next task.
		if(block.task.state == 2
				|| block.task.state == 3) {
			// task ended, notify to get next task
			writeLock.lock();
			try {
				writeDone.signalAll();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				writeLock.unlock();
			}
		}
		return true;
	}
	
	/**
	 * Returns the first slot, in queue order, with the requested state. A new slot of blockSize
	 * bytes is added only when createNew is set and fewer than writingBufferCount slots exist.
	 */
	private BufferSlot obtainBuffer(int state, boolean createNew) {
		BufferSlot slot = null;
		bufferLock.lock();
		try{
			for(BufferSlot curr: bufferQueue) {
				if(curr != null && curr.state == state) {
					// got curr, return
					slot = curr;
					break;
				}
			}
			if(createNew && slot == null && bufferQueue.size() < config.writingBufferCount) {
				slot = new BufferSlot(config.blockSize);
				bufferQueue.offer(slot);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			bufferLock.unlock();
		}
		return slot;
	}
	
	/**
	 * 下载线程
	 */
	private final class DownloadThread extends Thread {

		DownloadThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Fetcher.FetchResult fetchResult = null;
			DownloadTask.ChunkRange currentBlock = null;
			// Each iteration either fetches a block, when currentBlock is null, or downloads the
			// current one, so the two steps alternate.
			while(!isInterrupted()) {
				if(currentBlock == null) {
					// get next block.
					try {
						currentBlock = nextDownloadBlock();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					BufferSlot slot = null;
					try {
						fetchResult = null;
						// acquireForDownload returns null after each wait, so this loops until a
						// slot is reserved.
						while(slot == null) {
							slot = acquireForDownload();
						}

						final long startByte = currentBlock.getStart();
						final long endByte = currentBlock.getEnd();
						final DownloadTask.ChunkRange chunkRef = currentBlock;
						fetchResult = fetcher.downloadRange(currentBlock.task.getUrl(), 
								startByte, 
								endByte,
								slot.data,
								currentBlock.task.options, new Fetcher.ProgressListener() {
									@Override
									public void onProgress(int blockIndex, int downloadedBytes) {
										chunkRef.progress += downloadedBytes;
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						// A reserved slot is always handed back and its block committed, even when
						// the fetch threw, so no buffer stays stuck in DOWNLOADING. The block is
						// then dropped and the next one requested.
						if(slot != null && currentBlock != null) {
							finishWrite(slot, fetchResult, currentBlock);
						}
						currentBlock = null;
					}
				}
			}
		}
		
	}
	
	/**
	 * 写入线程
	 */
	private final class OutputThread extends Thread {

		OutputThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			BufferSlot slot = null;
			boolean success = false;
			while(!isInterrupted()) {

				try {
					success = false;
					slot = null;
					while(slot == null) {
						slot = acquireForWrite();
					}
					// A slot with no block, task or writer counts as a failed write, so
					// finishBuffer applies the retry limit to it as well.
					if(slot.block != null && slot.block.task != null
							&& slot.block.task.getWriter() != null) {
						success = slot.block.task.getWriter().writeBlock(slot);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					if(slot != null) {
						finishBuffer(slot, success);
					}
				}
			}
		}
		
	}

	/**
	 * Lifecycle: reserve moves NORMAL to DOWNLOADING, and finishDownload moves it to DOWNLOADED,
	 * or back to NORMAL on failure. startWrite then moves it to WRITING, and finishWrite returns
	 * it to NORMAL, or to DOWNLOADED on failure for a retry. Each step returns false and changes
	 * nothing when the slot is not in its expected state.
	 */
	static final class BufferSlot {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_DOWNLOADING = 1;
		public static final int STATE_DOWNLOADED = 2;
		public static final int STATE_WRITING = 3;

		int state = STATE_NORMAL;
		/**
		 * Counts the write attempts since the last reserve; finishBuffer compares it with
		 * retryCount.
		 */
		int writeCount = 0;
		DownloadTask.ChunkRange block = null;
		byte[] data;

		BufferSlot(int size) {
			data = new byte[size];
		}

		boolean finishDownload(boolean success, DownloadTask.ChunkRange block) {
			if (state != STATE_DOWNLOADING) {
				return false;
			}
			if (success) {
				state = STATE_DOWNLOADED;
				if (block != null) {
					this.block = block;
				}
			} else {
				state = STATE_NORMAL;
			}
			return true;
		}

		boolean reserve() {
			if (state != STATE_NORMAL) {
				return false;
			}
			state = STATE_DOWNLOADING;
			block = null;
			writeCount = 0;
			return true;
		}

		boolean startWrite() {
			if (state != STATE_DOWNLOADED) {
				return false;
			}
			state = STATE_WRITING;
			writeCount++;
			return true;
		}

		boolean finishWrite(boolean success) {
			if (state != STATE_WRITING) {
				return false;
			}
			if (success) {
				state = STATE_NORMAL;
			} else {
				state = STATE_DOWNLOADED;
			}
			return true;
		}
	}

	private static void log(String format, Object...args) {
		Logger.log("DownloadManager", String.format(format, args));
	}

	private int getVersionCode() {
		final WeakReference<Context> ctxRef = contextRef;
		if(ctxRef == null) {
			return 0;
		}
		final Context context = ctxRef.get();
		if(context == null) {
			return 0;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(packageInfo == null) {
			return 0;
		}

		// Returns 0 on any failure, which disables version-based cleanup and path tracking.
		return packageInfo.versionCode;
	}

	private SharedPreferences getPreferences() {
		final WeakReference<Context> ctxRef = contextRef;
		if(ctxRef == null) {
			return null;
		}
		final Context context = ctxRef.get();
		if(context == null) {
			return null;
		}
		// Gives each app package its own private preferences file.
		return context.getSharedPreferences(context.getPackageName() + ".lilith.chat.download.version", Context.MODE_PRIVATE);
	}

	private Set<String> parsePathList(String pathString) {
		if(pathString == null || pathString.length() <= 0) {
			return null;
		}
		final Set<String> paths = new HashSet<String>();
		// For example, "a/x.bin:b/y.bin" gives the set {a/x.bin, b/y.bin}; order and duplicates
		// are not kept.
		String[] splitted = pathString.split(":");
		if(splitted != null) {
			for(String spl: splitted) {
				if(spl == null) {
					continue;
				}
				paths.add(spl);
			}
		}
		return paths;
	}

	/**
	 * Reverses parsePathList by joining non-null entries with ':' in set iteration order, and
	 * returns null for a null or empty set.
	 */
	private String joinPathList(Set<String> paths) {
		if(paths == null || paths.isEmpty()) {
			return null;
		}
		int pos = 0;
		final StringBuilder builder = new StringBuilder();
		for(String path: paths) {
			if(path == null) {
				continue;
			}
			if(pos == 0) {
				pos = 1;
			}else {
				builder.append(":");
			}
			builder.append(path);
		}
		return builder.toString();
	}
}

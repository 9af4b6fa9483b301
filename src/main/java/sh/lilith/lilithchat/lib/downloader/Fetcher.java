package sh.lilith.lilithchat.lib.downloader;

import android.os.Bundle;

import java.net.URL;

/**
 * 从源头获取文件数据的接口
 */
interface Fetcher extends Downloader {
	/**
	 * 下载进度监听器，block的下载进度更新时被调用
	 */
	interface ProgressListener {
		void onProgress(int writeIndex, int increment);
	}

	/**
	 * 获取下载信息
	 * @param sourceUrl 下载地址
	 */
	FetchResult requestInfo(URL sourceUrl, int writeIndex, DownloadTask.DownloadOptions options);
	
	/**
	 * 下载地址段内的资源
	 * @param srcUrl 下载资源地址
	 * @param startOffset 起始地址
	 * @param endOffset 结束地址
	 * @param output 输出
	 * @param listener 下载进度监听器
	 */
	FetchResult downloadRange(URL srcUrl, long startOffset, long endOffset, byte[] output, DownloadTask.DownloadOptions options, final ProgressListener listener);

	class FetchResult {
		int code;
		String message;
		/**
		 * Never null on a new result. After requestInfo the manager reads the total size from its
		 * "length" key, treating a missing value as -1.
		 */
		Bundle extras = new Bundle();

		FetchResult(){

		}

		/**
		 * Only code 0 counts as success.
		 */
		boolean isSuccess(){
			return this.code == 0;
		}
	}
}

/*
 * Implements Fetcher on a copy of the shared OkHttp client that carries its own connect and read
 * timeouts in milliseconds. requestInfo sends a HEAD and puts Content-Length into the result
 * extras under "length", or -1 when the header is absent. downloadRange sends a GET with a Range
 * header and fills the caller's byte array. Neither method throws for network trouble; failures
 * come back in the FetchResult code: an HTTP status, -2 for an I/O or parse error, -3 for a short
 * read, or 3 for a block that doesn't fit.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sh.lilith.lilithchat.common.http.HttpClientHolder;

/**
 * Fetches over HTTP: the length from a HEAD request's Content-Length, each block with a Range
 * request.
 */
class NetFetcher implements Fetcher {

	private final OkHttpClient client;

	NetFetcher(int connectTimeout, int readTimeout) {
		// newBuilder derives a new client from the shared one, so the shared client keeps its own
		// timeouts.
		client = HttpClientHolder.getClient().newBuilder()
				.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
				.build();
	}

	@Override
	public void init(Context context) {
		// the client is built in the constructor; nothing depends on the context
	}

	@Override
	public FetchResult requestInfo(URL sourceUrl, int writeIndex, DownloadTask.DownloadOptions options) {
		if (sourceUrl == null) {
			throw new IllegalArgumentException("url is null");
		}
		FetchResult result = new FetchResult();
		Request request = new Request.Builder().url(sourceUrl).head().build();
		// try-with-resources closes the response on every path, including the early return for an
		// unsuccessful status.
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				result.code = response.code();
				result.message = "HTTP " + response.code();
				return result;
			}
			String length = response.header("Content-Length");
			// A header that isn't a number makes parseLong throw, which the catch below turns into
			// code -2.
			result.extras.putLong("length", length != null ? Long.parseLong(length.trim()) : -1L);
			result.message = "ok";
		} catch (IOException | NumberFormatException e) {
			result.code = -2;
			result.message = String.valueOf(e.getMessage());
		}
		return result;
	}

	@Override
	public FetchResult downloadRange(URL srcUrl, long startOffset, long endOffset, byte[] output,
			DownloadTask.DownloadOptions options, ProgressListener listener) {
		FetchResult result = new FetchResult();
		// Range ends are inclusive: bytes 0 to 1023 give expected = 1024, which the output array
		// must be able to hold.
		final int expected = (int) (endOffset - startOffset + 1);
		if (output == null || expected <= 0 || expected > output.length) {
			result.code = 3;
			result.message = "block does not fit the buffer";
			return result;
		}
		Request request = new Request.Builder().url(srcUrl)
				.header("Range", "bytes=" + startOffset + "-" + endOffset).build();
		try (Response response = client.newCall(request).execute()) {
			// a server without ranges answers 200 with the whole body, usable only for the first block
			if (response.code() != 206 && !(response.code() == 200 && startOffset == 0)) {
				result.code = response.code();
				result.message = "HTTP " + response.code();
				return result;
			}
			InputStream in = response.body().byteStream();
			int read = 0;
			int n;
			// Reads until the block is full or the body ends; the listener gets each chunk's byte
			// count, with 0 as its first argument.
			while (read < expected && (n = in.read(output, read, expected - read)) > 0) {
				read += n;
				if (listener != null) {
					listener.onProgress(0, n);
				}
			}
			// A body shorter than the range leaves the rest of output untouched and reports the
			// counts with code -3.
			if (read < expected) {
				result.code = -3;
				result.message = "short read: " + read + " of " + expected;
			}
		} catch (IOException e) {
			result.code = -2;
			result.message = String.valueOf(e.getMessage());
		}
		return result;
	}
}

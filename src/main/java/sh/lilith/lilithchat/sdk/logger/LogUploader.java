/*
 * Posts a JSON string over HTTP with OkHttp as an octet-stream body, optionally gzip-compressed,
 * and retries on I/O errors. LoggerManager uses it to send log batches.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;

class LogUploader {

	/**
	 * Writes the string in the platform default charset, then closes the writer, which also closes
	 * outputStream. Write errors are ignored.
	 */
	private static void writePlain(String json, OutputStream outputStream) {
		if (TextUtils.isEmpty(json) || outputStream == null) {
			return;
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		try {
			writer.write(json);
			writer.flush();
		} catch (IOException e) {
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Works like writePlain but goes through a GZIPOutputStream; closing the writer finishes the
	 * gzip stream and closes outputStream.
	 */
	private static void writeGzip(String json, OutputStream outputStream) {
		if (TextUtils.isEmpty(json) || outputStream == null) {
			return;
		}
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(outputStream)));
			writer.write(json);
			writer.flush();
		} catch (IOException e) {
		} finally {
			IoUtils.closeQuietly(writer);
		}
	}

	public static Response post2(URL url, final String json, final Bundle extras, final boolean gzip, final int maxRetry) {
		// Returns null before any request when url is null, maxRetry is negative, or package info
		// for the app context cannot be read.
		if (url == null || maxRetry < 0 || DeviceProfile.getPackageInfo(LilithChatInternal.getContext()) == null) {
			return null;
		}
		Response response = null;
		final OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new RequestBody() {

			@Override
			public MediaType contentType() {
				MediaType mediaType = MediaType.parse("application/octet-stream");
				return mediaType;
			}

			// OkHttp calls this each time the body is sent, so every retry encodes json again from
			// the string.
			@Override
			public void writeTo(BufferedSink sink) {
				OutputStream sinkOutputStream = sink.outputStream();
				try {
					if (gzip) {
						writeGzip(json, sinkOutputStream);
					} else {
						writePlain(json, sinkOutputStream);
					}
				} finally {
					IoUtils.closeQuietly(sinkOutputStream);
				}
			}
		};
		Request.Builder builder = new Request.Builder()
				.url(url)
				.post(requestBody);
		// The Content-Encoding header is set only when the body is gzipped, so the server knows to
		// inflate it.
		if (gzip) {
			builder.header("Content-Encoding", "gzip");
		}
		Request request = builder.build();
		// Makes up to maxRetry + 1 attempts; for example, 3 gives 4. The first call that completes
		// is returned whatever its status code, and only an IOException triggers another attempt.
		// If every attempt throws, null is returned.
		for (int attempt = 0; attempt <= maxRetry; attempt++) {
			try {
				return client.newCall(request).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}

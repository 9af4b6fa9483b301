package sh.lilith.lilithchat.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import sh.lilith.lilithchat.common.http.HttpClientHolder;

/** Copies the body of a GET into a stream, trying again after a network failure. */
public final class DownloadHelper {

	private DownloadHelper() {
	}

	/** True when the whole body was copied; retryCount more tries after a failed one. */
	public static boolean download(String url, OutputStream out, int retryCount) {
		boolean written = false;
		for (int attempt = 0; attempt <= retryCount; attempt++) {
			try (Response response = HttpClientHolder.getClient()
					.newCall(new Request.Builder().url(url).build()).execute()) {
				if (!response.isSuccessful()) {
					// the server answered: another try gets the same answer
					return false;
				}
				InputStream in = response.body().byteStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					written = true;
					out.write(buf, 0, n);
				}
				return true;
			} catch (IOException | IllegalArgumentException e) {
				if (e instanceof IllegalArgumentException || written) {
					return false;
				}
			}
		}
		return false;
	}
}

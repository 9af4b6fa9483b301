/*
 * Sends binary POST bodies built by LilithChatInternal to the current HostRotator host and turns
 * the natively decoded reply into JSON plus an error code. The asynchronous path runs
 * sendCommonRequest, then dispatchPacket, then postPacket, then deliver, which records the code
 * with ActionManager and invokes the callback. The synchronous path, sendCommonRequestSync and
 * postPacketSync, fills a NetworkResponse instead of calling back. When a request throws, both
 * paths report to HostRotator, and both close the response body in finally.
 */
package sh.lilith.lilithchat.api;

import android.os.Looper;

import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.action.ActionManager;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.http.HttpClientHolder;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.common.report.ErrorReporter;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.net.NetworkType;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.net.cache.NetworkResponse;
import sh.lilith.lilithchat.sdk.StringResources;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Http request client.
 */
public class PacketRequester {

	/**
	 * Every POST built in this class uses this content type.
	 */
	private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");

	/**
	 * Dispatch a packet.
	 * @param type
	 * @param url
	 * @param content
	 * @param force
	 * @param callback
	 */
	private static void dispatchPacket(final int type, final String url,
										final byte[] content, final boolean force,
										final ResponseCallback callback) {
		// With force, the work runs on BackgroundExecutor and this returns at once; without it,
		// the blocking HTTP call and the callback run on the caller's thread.
		if (force) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					postPacket(type, url, content, true, callback);
				}
			});
		} else {
			postPacket(type, url, content, false, callback);
		}
	}

	private static void postPacket(int type, String url, byte[] content,
									boolean force, ResponseCallback callback) {
		// The check sits inside postPacket, so with force the exception is thrown on the executor
		// thread, not to the caller.
		if (null == callback) {
			throw new IllegalArgumentException("callback is null");
		}

		if (NetworkUtils.getNetworkType(LilithChatInternal.getContext()) == NetworkType.UNAVAILABLE) {
			// 552 means no network and 553 below means no session token; both use the same message
			// string.
			deliver(null, 552, StringResources.getString("network_unconnected"), force, callback);
			return;
		}

		if (!UserSession.hasToken()) {
			deliver(null, 553, StringResources.getString("network_unconnected"), force, callback);
			return;
		}

		Response response = null;
		boolean delivered = false;
		try {
			// NOTE: content-type can be "application/octet-stream"
			Request request = new Request.Builder().url(url)
					.post(RequestBody.create(octetStreamType, content))
					.build();
			response = HttpClientHolder.getClient().newCall(request).execute();

			// Parse JSON string
			Logger.info("received response <<<<: %d, %s", response.code(), response.message());
			if (response.isSuccessful()) {
				byte[] packet = response.body().bytes();
				// The native decoder gets the request type; type 4 is handled as a batch below,
				// and sendCommonRequest defaults to 6.
				byte[] result = LilithChatInternal.parseCommonResponsePacket(type, packet);
				if (null != result && result.length > 0) {
					JSONObject jsonObject = new JSONObject(new String(result, "utf-8"));
					// remove both reads RESULT and strips it from the data passed on; a RESULT
					// that is not a JSON object makes the cast throw, which ends in the catch
					// block.
					JSONObject resultJson = (JSONObject)jsonObject.remove("RESULT");
					if (null == resultJson) {
						// delivered is set before deliver, so an exception thrown by deliver or by
						// a callback run on this thread is not counted as a host failure and the
						// callback is not invoked a second time.
						delivered = true;
						deliver(jsonObject, 0, null, force, callback);
						return;
					}

					String errMsg = "empty data";
					int errCode = 0;
					// Example: resp {"a":{"result":{"err_code":0},"resp_data":"{\"x\":1}"}}
					// rebuilds jsonObject as {"a":{"x":1}}, which is delivered with code 0.
					if (type == 4) {
						// batch request: one result per key
						JSONObject resp = jsonObject.optJSONObject("resp");
						// If resp is absent, the original object without RESULT is delivered with
						// code 0 and the message "empty data".
						if (null != resp) {
							jsonObject = new JSONObject();
							Iterator<String> keyIt = resp.keys();
							while (keyIt.hasNext()) {
								String key = keyIt.next();
								JSONObject object = resp.optJSONObject(key);
								if (null == object) {
									delivered = true;
									deliver(null, 551, "result is null", force, callback);
									return;
								}

								JSONObject result2 = object.optJSONObject("result");
								errCode = result2.optInt("err_code", 0);
								errMsg = result2.optString("err_msg");
								// The first entry with a nonzero err_code ends the whole batch
								// with that code, and entries already rebuilt are dropped.
								if (errCode != 0) {
									delivered = true;
									deliver(null, errCode, errMsg, force, callback);
									return;
								}
								jsonObject.put(key, new JSONObject(object.optString("resp_data")));
							}
						}
					} else {
						errCode = resultJson.optInt("err_code");
						errMsg = resultJson.optString("err_msg");
					}

					delivered = true;
					// For a batch, errMsg holds the err_msg of the last entry read.
					deliver(jsonObject, errCode, errMsg, force, callback);
				} else {
					delivered = true;
					// The message includes the raw packet's byte length, for example "parsing data
					// failed: 128".
					deliver(null, 551, "parsing data failed: " + packet.length, force, callback);
				}
			} else {
				delivered = true;
				// The HTTP status becomes the code, so a 500 is delivered as 500 with the failure
				// string followed by "500".
				deliver(null, response.code(), StringResources.getString("network_connect_failed") + response.code(), force, callback);
				ErrorReporter.reportErrorLimited(response.message(), "llc_log_type_http_error");
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the block above before a result is delivered, including a JSON parse
			// failure, is reported to HostRotator as a failure.
			if (!delivered) {
				HostRotator.getInstance().onFailure();
				deliver(null, 551, StringResources.getString("network_connect_failed"), force, callback);
			}
		} finally {
			if (null != response)
				IoUtils.closeQuietly(response.body());
		}
	}

	private static void deliver(final JSONObject jsonObject, final int code,
								final String message, final boolean force,
								final ResponseCallback callback) {
		ActionManager.reportErrorCode(code);

		// Only a forced call off the main looper is re-posted through BackgroundExecutor's
		// handler; every other call runs the callback on the current thread.
		if (force && (Looper.myLooper() != Looper.getMainLooper())) {
			BackgroundExecutor.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// A null result is replaced by an empty JSONObject, so callbacks never receive
					// null data.
					callback.onResponse(null == jsonObject ? new JSONObject() : jsonObject, code, message);
				}
			});
		} else {
			callback.onResponse(null == jsonObject ? new JSONObject() : jsonObject, code, message);
		}
	}

	/**
	 * Make a common request.
	 * @param url
	 * @param requestContent
	 * @param callback
	 */
	public static void sendCommonRequest(String url,
										  String requestContent,
										  ResponseCallback callback) {
		// Uses type 6 and force true.
		sendCommonRequest(6, url, requestContent, true, callback);
    }
	public static void sendCommonRequest(String url,
										 String requestContent,
										 boolean force,
										 ResponseCallback callback) {
		sendCommonRequest(6, url, requestContent, force, callback);
    }

	public static void sendCommonRequest(int type, String url,
										 String requestContent, boolean force,
										 ResponseCallback callback) {
		Logger.info("HTTP request: %s", url);

		byte[] content = LilithChatInternal.makeCommonRequestPacket(requestContent);
		// url is a path appended to the host that is current when the request is sent.
		String targetURL = HostRotator.getInstance().getCurrentHost() + url;
		dispatchPacket(type, targetURL, content, force, callback);
	}

	/**
	 * Make a common request synchronously.
	 * @param url
	 * @param content
	 */
    public static NetworkResponse sendCommonRequestSync(String url, String content) {
        try {
            byte[] request = LilithChatInternal.makeCommonRequestPacket(content);
            // Returns null only when an exception escapes postPacketSync's own handling, for
            // example one thrown by makeCommonRequestPacket.
            return PacketRequester.postPacketSync(url, request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	private static NetworkResponse postPacketSync(String url, byte[] content) {
		Logger.info("HTTP request: %s", url);

		// As in the asynchronous path, the url argument is relative to the current host.
		url = HostRotator.getInstance().getCurrentHost() + url;
		NetworkResponse response = new NetworkResponse();
		Response httpResponse = null;
		try {
			// NOTE: content-type can be "application/octet-stream"
			Request request = new Request.Builder().url(url)
					.post(RequestBody.create(octetStreamType, content))
					.build();
			httpResponse = HttpClientHolder.getClient().newCall(request).execute();

			// Parse JSON string
			if (httpResponse.isSuccessful()) {
				byte[] packet = httpResponse.body().bytes();
				// Always decodes as type 6 and skips the network and token checks that postPacket
				// makes.
				byte[] result = LilithChatInternal.parseCommonResponsePacket(6, packet);
				if (null == result || result.length <= 0) {
					// An empty decode returns the response with its code and message left unset.
					return response;
				}

				JSONObject jsonObject = new JSONObject(new String(result, "utf-8"));
				JSONObject resultJson = (JSONObject)jsonObject.remove("RESULT");
				if (null != resultJson) {
					response.code = resultJson.optInt("err_code");
					response.message = resultJson.optString("err_msg");
				} else {
					// Unlike postPacket, which treats a missing RESULT as success with code 0,
					// this path reports -1.
					response.code = -1;
					response.message = "RESULT is empty";
				}
				response.data = jsonObject;
			} else {
				response.code = httpResponse.code();
				response.message = "网络错误: " + httpResponse.code();
				ErrorReporter.reportErrorLimited(httpResponse.message(), "llc_log_type_http_error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 551 is the same code the asynchronous path uses for a thrown failure.
			response.code = 551;
			response.message = "网络错误";

			HostRotator.getInstance().onFailure();
		} finally {
			if (null != httpResponse)
				IoUtils.closeQuietly(httpResponse.body());
		}
		return response;
	}
}

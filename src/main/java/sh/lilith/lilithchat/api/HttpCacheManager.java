/*
 * Keeps one process-wide response cache with memory and disk tiers and supplies the HTTP loader it
 * calls for missing entries. getInstance builds the manager lazily, and getCache points the shared
 * cache at HostRotator's current host before returning it. The loader posts an encoded packet and
 * decodes the reply to JSON. Every outcome becomes a NetworkResponse with a code, a message and
 * non-null data, and failures are reported through ErrorReporter.
 */
package sh.lilith.lilithchat.api;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sh.lilith.lilithchat.action.ActionManager;
import sh.lilith.lilithchat.common.report.ErrorReporter;
import sh.lilith.lilithchat.common.http.HttpClientHolder;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.net.cache.NetworkLoader;
import sh.lilith.lilithchat.net.cache.NetworkResponse;
import sh.lilith.lilithchat.net.cache.ResponseCache;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.sdk.StringResources;
import sh.lilith.lilithchat.session.UserSession;

public final class HttpCacheManager {

    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Volatile so that a thread seeing a non-null instance in getInstance also sees its fully
     * built cache.
     */
    private static volatile HttpCacheManager instance;

    private ResponseCache cache;

    private HttpCacheManager(Context context) {
        // 磁盘缓存大小
        int diskCacheSize = 30 * 1024 * 1024;

        int memCacheSize;

        String cacheDir = context.getFilesDir().getAbsolutePath() + "/cache/data";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int memClass = am.getMemoryClass();

        // The memory tier is 15% of the per-app heap limit in megabytes: a memory class of 128
        // gives 134,217,728 × 0.15, about 20.1 million bytes, while the disk tier stays at 30 MiB.
        memCacheSize = (int) (1024 * 1024 * memClass * 0.15f);

        File cacheDirFile = new File(cacheDir);
        // Creates the directory and any missing parents before the cache opens it; the result is
        // ignored, so an existing directory is fine.
        cacheDirFile.mkdirs();
        cache = new ResponseCache(cacheDirFile, new HttpNetworkLoader(), memCacheSize, diskCacheSize);
    }

    public static ResponseCache getCache() {
        // There is one cache for all callers, so the namespace set here holds for everyone until
        // the next getCache or remove call.
        ResponseCache cache = getInstance().cache;
        // Requests go to the current chat host, which HostRotator moves on after failures.
        cache.setNamespace(HostRotator.getInstance().getCurrentHost());
        return cache;
    }

    public static HttpCacheManager getInstance() {
        if (instance == null) {
            synchronized (HttpCacheManager.class) {
                if (instance == null) {
                    // The context comes from LilithChatInternal, which must already hold one when
                    // this first runs.
                    instance = new HttpCacheManager(LilithChatInternal.getContext());
                }
            }
        }

        return instance;
    }

    public void remove(String ns) {
        cache.setNamespace(ns);
    }

    class HttpNetworkLoader implements NetworkLoader {
        @Override
        public NetworkResponse load(String http, String actUrl) {
            NetworkResponse result = new NetworkResponse();

            Response response = null;

            try {

                // Without a session token nothing is sent; the caller gets code 553 and the
                // localized connect-failure text.
                if (!UserSession.hasToken()) {
                    result.code = 553;
                    result.message = StringResources.getString("network_connect_failed");

                    if (result.data == null) {
                        result.data = new JSONObject();
                    }

                    return result;
                }

                Request request = new Request.Builder().url(http)
                    .post(RequestBody.create(OCTET_STREAM_TYPE, LilithChatInternal.makeCommonRequestPacket(actUrl)))
                    .build();
                response = HttpClientHolder.getClient().newCall(request).execute();

                Logger.log("loadNetworkData received data response <<<<:%s %d, %s", http, response.code(), response.message());

                if (response.isSuccessful()) {
                    byte[] data = response.body().bytes();

                    byte[] jsonBuffer = LilithChatInternal.parseCommonResponsePacket(0, data);
                    if (jsonBuffer != null && jsonBuffer.length > 0) {
                        JSONObject json = new JSONObject(new String(jsonBuffer, "utf-8"));
                        // RESULT is removed so data holds only the payload; if present, its
                        // err_code (0 when absent) and err_msg become code and message. A RESULT
                        // that is not an object throws ClassCastException and ends in the catch
                        // below.
                        JSONObject errorMessage = (JSONObject) json.remove("RESULT");

                        if (errorMessage != null) {
                            result.code = errorMessage.optInt("err_code");
                            result.message = errorMessage.optString("err_msg");
                            result.data = json;
                            ActionManager.reportErrorCode(result.code);

                        } else {
                            result.code = 0;
                            result.message = null;
                            result.data = json;
                        }
                    } else {
                        result.code = 551;
                        result.message = "parsing data failed: " + data.length;
                        ErrorReporter.reportErrorLimited(response.message(), "llc_log_type_http_error");
                    }
                } else {
                    // A non-2xx status becomes the code, so 404 gives code 404; unlike the catch
                    // path, this one does not call HostRotator.onFailure.
                    result.code = response.code();
                    result.message = "网络错误: " + response.code();
                    ErrorReporter.reportErrorLimited(response.message(), "llc_log_type_http_error");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.code = 551;
                result.message = "网络错误：" + e.getLocalizedMessage();
                HostRotator.getInstance().onFailure();
                ErrorReporter.reportErrorLimited(result.message, "llc_log_type_http_error");
            } finally {
                if (response != null) {
                    IoUtils.closeQuietly(response.body());
                }
            }

            // Every return path leaves data set, so callers never have to null-check it.
            if (result.data == null) {
                result.data = new JSONObject();
            }

            return result;
        }
    }
}

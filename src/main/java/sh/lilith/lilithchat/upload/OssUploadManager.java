/*
 * Eagerly created singleton that uploads local files to object storage. upload maps the remote
 * path to a session key built from its category prefix and the current user's id. It reuses a
 * cached session or requests a new token from the server, then starts an asynchronous put. The
 * result URL or the failure is reported through UploadCallback. Sessions are cached per key and
 * replaced once they come within five minutes of expiring.
 */
package sh.lilith.lilithchat.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.utils.DateUtil;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.net.cache.NetworkResponse;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.service.diagnose.MapUtil;
import sh.lilith.lilithchat.session.UserSession;

public class OssUploadManager {

    private static OssUploadManager instance = new OssUploadManager();
    /**
     * Checked in list order by upload; built from the storage config in the constructor.
     */
    private ArrayList<String> pathPrefixes;
    /**
     * Maps a session key (prefix plus user id) to its session.
     */
    private Map<String, OssSession> sessions;

    private OssUploadManager() {
        OSSLog.enableLog();
        initPathPrefixes();
        sessions = MapUtil.newMap();
    }

    public static OssUploadManager getInstance() {
        return instance;
    }

    /**
     * Rebuilds the list from the current config prefix; upload finds a session only for remote
     * paths that begin with one of these three entries.
     */
    public void initPathPrefixes() {
        String prex = AppConfig.getInstance().getStorageConfig().getPathPrefix();

        pathPrefixes = new ArrayList<String>();
        pathPrefixes.add(prex + "default");
        pathPrefixes.add(prex + "avatar");
        pathPrefixes.add(prex + "custom");
    }

    /**
     * create new session from server
     */
    private OssSession createSession(String path) throws JSONException {
        // Serializes token requests and cache writes across threads.
        synchronized (this) {
            // An empty key means upload matched no prefix; returning null makes upload report
            // failure.
            if (path.isEmpty()) {
                return null;
            }

            OssSession session = null;
            Map<String, Object> body = MapUtil.newMap();
            body.put("file_path", path);

            NetworkResponse response = PacketRequester.sendCommonRequestSync("/whmp/misc.getOSSToken",
                  new JSONObject(body).toString());
            // Only a non-null response with code 0 and a data object yields a session; any other
            // outcome returns null and leaves the cache unchanged.
            if (response != null && response.data != null && response.code == 0) {
                JSONObject data = response.data.optJSONObject("data");
                if (data != null) {
                    session = new OssSession(data);
                    // Overwrites any expired session cached under the same key.
                    sessions.put(path, session);
                }
            }
            return session;
        }
    }

    public void upload(String localPath, String remotePath, final UploadCallback callback) throws JSONException {

        // Stays empty when no prefix matches, which makes createSession return null.
        String sessionName = "";
        for (int idx = 0; idx < pathPrefixes.size(); idx++) {
            String prefix = pathPrefixes.get(idx);
            if (remotePath.startsWith(prefix)) {
                // e.g. prefix "p/avatar" and user 7 give session key "p/avatar7", shared by all
                // avatar uploads for that user.
                sessionName = prefix + "" + String.valueOf(UserSession.getInstance().getUser().userId);
                sessionName = buildObjectKey(sessionName);
                break;
            }
        }

        // get session for upload
        OssSession session = null;
        if (sessions.containsKey(sessionName)) {
            session = sessions.get(sessionName);

            // A key mapped to a null session is not recreated here, so it leads to the failure
            // callback.
            if (session != null && !isSessionValid(session)) {
                session = createSession(sessionName);
            }
        } else {
            session = createSession(sessionName);
        }

        // Reported as failure with an empty URL, and no upload is attempted.
        if (session == null) {
            callback.onComplete(false, "");
            return;
        }

        // make object key and upload file to oss
        String objectKey = buildObjectKey(remotePath);
        PutObjectRequest put = new PutObjectRequest(session.bucketName, objectKey, localPath);
        // Captured for the asynchronous callback, which builds the URL from this session's domain.
        final OssSession finalSession = session;
        session.client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // e.g. domain "E/b" and key "p/avatar/7/k.jpg" give "E/b/p/avatar/7/k.jpg".
                String url = String.format("%s/%s", finalSession.domain, request.getObjectKey());
                callback.onComplete(true, url);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                  ServiceException serviceException) {
                // Client errors and service errors both become a failure with an empty URL.
                callback.onComplete(false, "");
            }
        });
    }

    private Boolean isSessionValid(OssSession session) {
        // Current time in seconds, compared against the token's expiration.
        long current = DateUtil.getFixedSkewedTimeMillis() / 1000;
        // Treats a session as expired 300 seconds early: with expiration 10000, any current time
        // above 9700 forces a new session.
        if (current > session.expiration - 5 * 60) {
            return false;
        }

        return true;
    }

    /**
     * Returns the path as given; used for both session keys and object keys.
     */
    private String buildObjectKey(String path) {
        if ("prod".equals(SdkSettings.getInstance().getServerUrl())) {
            return "" + path;
        } else {
            return "" + path;
        }
    }

}

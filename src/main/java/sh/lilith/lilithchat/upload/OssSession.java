/*
 * Holds one upload session built from a server token response: the bucket, a domain of
 * endpoint/bucket used to form result URLs, the token's expiration, and a client bound to the
 * endpoint. The client's credential provider always returns the same parsed token, so a session
 * does not renew itself. The upload manager replaces the session when its expiration nears.
 */
package sh.lilith.lilithchat.upload;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;

class OssSession {

    public String domain;
    public String bucketName;
    public OSSClient client;
    public long expiration;

    public OssSession(JSONObject object) throws JSONException {
        // getString throws JSONException if bucket or endpoint is missing, so construction fails
        // instead of producing a partial session.
        bucketName = object.getString("bucket");
        // e.g. endpoint "E" and bucket "b" give domain "E/b".
        domain = String.format("%s/%s", object.getString("endpoint"), bucketName);

        final OSSFederationToken token = parseToken(object);
        // Kept so the upload manager can compare it against the current time in seconds.
        expiration = token.getExpiration();

        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                return token;
            }
        };

        ClientConfiguration conf = new ClientConfiguration();
        // Each client gets up to 3 retries, 5 concurrent requests, and 15-second connect and
        // socket timeouts.
        conf.setMaxErrorRetry(3);
        conf.setMaxConcurrentRequest(5);
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        client = new OSSClient(LilithChatInternal.getContext(), object.getString("endpoint"), credentialProvider,
              conf);
    }

    /**
     * optString turns missing credential fields into empty strings instead of throwing.
     */
    public static OSSFederationToken parseToken(JSONObject object) {
        String AK = object.optString("access_key_id");
        String SK = object.optString("access_key_secret");
        String TK = object.optString("security_token");
        String expiration = object.optString("expiration");
        return new OSSFederationToken(AK, SK, TK, expiration);
    }

}

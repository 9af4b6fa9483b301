// Stand-in for the Aliyun SLS log producer: sends each added log at once, as a JSON POST (okhttp) to <endpoint>/logstores/<logstore>/track of its config, and tells the callback the result.
package com.aliyun.sls.android.producer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogProducerClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config) {
        this(config, null);
    }

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    /**
     * Each log goes out at once as its own request, while the real SLS producer queues logs and
     * sends them in batches.
     */
    public void addLog(Log log) {
        final byte[] body;
        try {
            JSONObject record = new JSONObject();
            for (Map.Entry<String, String> field : log.getContent().entrySet()) {
                record.put(field.getKey(), field.getValue());
            }
            body = new JSONObject()
                    .put("project", config.project)
                    .put("logstore", config.logstore)
                    .put("logs", new JSONArray().put(record))
                    .toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            report(-1, "", e.toString(), 0);
            return;
        }
        String base = config.endpoint.contains("://") ? config.endpoint : "https://" + config.endpoint;
        Request.Builder request = new Request.Builder()
                .url(base.replaceAll("/+$", "") + "/logstores/" + config.logstore + "/track")
                .post(RequestBody.create(JSON, body));
        if (config.accessKeyId != null) request.header("x-log-access-key-id", config.accessKeyId);
        if (config.securityToken != null) request.header("x-acs-security-token", config.securityToken);
        HTTP.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(-1, "", e.toString(), body.length);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String reqId = response.header("x-log-requestid", "");
                String error = response.isSuccessful() ? "" : response.message();
                response.close();
                report(response.isSuccessful() ? 0 : response.code(), reqId, error, body.length);
            }
        });
    }

    private void report(int resultCode, String reqId, String errorMessage, int bytes) {
        if (callback != null) {
            // The uncompressed body size is passed as both byte counts because this stub does not
            // compress, while the real producer reports the compressed size on its own.
            callback.onCall(resultCode, reqId, errorMessage, bytes, bytes);
        }
    }
}

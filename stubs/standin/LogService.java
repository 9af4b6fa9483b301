/*
 * Stand-in for the log service and its token endpoint, for runs and tests on this machine; the
 * account server stand-in serves it on its own address. The token endpoint
 * (POST /api/sdk/sls/token, JSON) answers a request carrying an app id with a fresh key and the
 * stores to write to, all on this address; the stores (POST /logstores/<logstore>/track) keep
 * each log sent with a key they issued, and refuse others with 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogService {

    public static final String PROJECT = "sdk", LOGSTORE = "sdk_log", ERROR_LOGSTORE = "sdk_error_log",
            PROJECT_GAME = "game", LOGSTORE_GAME = "game_log";

    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    /**
     * The next log a store kept (its fields plus "__logstore__"), or null after the timeout.
     */
    public JSONObject nextLog(long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    void token(HttpExchange exchange, String baseUrl) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String body = read(exchange);
            JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (request.optString("app_id").isEmpty()) {
                answer.put("error", "app_id missing");
            } else {
                String key = UUID.randomUUID().toString();
                keys.add(key);
                answer.put("access_key_id", "standin-" + request.optString("app_id"))
                        .put("access_key_secret", UUID.randomUUID().toString())
                        .put("security_token", key)
                        .put("endpoint", baseUrl).put("expedite_endpoint", baseUrl)
                        .put("project", PROJECT).put("logstore", LOGSTORE).put("sdk_error_logstore", ERROR_LOGSTORE)
                        .put("project_game", PROJECT_GAME).put("logstore_game", LOGSTORE_GAME)
                        .put("expiration_seconds", "3600");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString());
    }

    void track(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-acs-security-token");
        if (key == null || !keys.contains(key)) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String logstore = path.substring("/logstores/".length(), path.length() - "/track".length());
        try {
            JSONArray logs = new JSONObject(read(exchange)).getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                received.add(logs.getJSONObject(i).put("__logstore__", logstore));
            }
        } catch (JSONException e) {
            respond(exchange, 400, "{\"error\":\"bad body\"}");
            return;
        }
        respond(exchange, 200, "{}");
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8").trim();
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the file-upload server, for runs and tests on this machine: a plain server on
 * 127.0.0.1 (point the SDK at it with the meta-data "lilith_sdk_fau_url" = url()).
 * GET /fau/v1/upload_url with a uid and the file's MD5 ("file") hands out an upload address, a
 * one-time policy and the cdn address; POST /upload takes a multipart form with that policy, the
 * key and the "file" part, and keeps the file when its MD5 is the key.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {

    private final Set<String> policies = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public UploadServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fau/v1/upload_url", this::uploadUrl);
        server.createContext("/upload", this::upload);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The bytes kept under this MD5, or null.
     */
    public byte[] stored(String md5) {
        return files.get(md5);
    }

    private void uploadUrl(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        try {
            String md5 = query.get("file");
            if (md5 == null || !md5.matches("[0-9a-f]{32}") || query.get("uid") == null) {
                answer.put("code", 1001).put("msg", "uid and file needed");
            } else {
                String policy = UUID.randomUUID().toString();
                policies.add(policy);
                String base = url();
                answer.put("code", 0).put("data", new JSONObject()
                        .put("url", base + "upload").put("cdn", base + "cdn/" + md5)
                        .put("fields", new JSONObject().put("key", md5).put("policy", policy)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString());
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            respond(exchange, 400, "not multipart");
            return;
        }
        Map<String, String> parts = parse(read(exchange), "--" + type.substring(at + "boundary=".length()));
        String key = parts.get("key"), file = parts.get("file");
        if (key == null || file == null || !policies.remove(parts.get("policy"))) {
            respond(exchange, 403, "policy refused");
            return;
        }
        byte[] bytes = file.getBytes(StandardCharsets.ISO_8859_1);
        if (!key.equals(md5(bytes))) {
            respond(exchange, 400, "file does not match its key");
            return;
        }
        files.put(key, bytes);
        respond(exchange, 204, null);
    }

    /**
     * Each part's content by its field name; bytes are kept one char each (ISO-8859-1).
     */
    private static Map<String, String> parse(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(headerEnd + 4);
            parts.put(field, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
        }
        return parts;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("ISO-8859-1");
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, text == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the captcha service (the "qq" captcha the SDK's VerifyServiceActivity shows), for
 * runs and tests on this machine; the account server stand-in serves it on its own address.
 * GET /captcha?aid=<app id> is the page: one button, and the player who presses it is given a
 * ticket and randstr (POST /captcha/solve) that the page hands to the SDK's JS object "captcha".
 * The validate command (325, /api/toc/validate) takes a ticket with its randstr once.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CaptchaService {

    private static final String PAGE = "<!DOCTYPE html><html><head><title>Captcha</title></head><body>"
            + "<button onclick=\"fetch('/captcha/solve',{method:'POST'}).then(r=>r.text())"
            + ".then(t=>window.captcha.onResult(t))\">I am not a robot</button></body></html>";

    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    /**
     * A player solves the puzzle: the page's answer, {"ret":0,"ticket":..,"randstr":..}.
     */
    public JSONObject solve() throws JSONException {
        String ticket = UUID.randomUUID().toString(), randstr = UUID.randomUUID().toString().substring(0, 8);
        tickets.put(ticket, randstr);
        return new JSONObject().put("ret", 0).put("ticket", ticket).put("randstr", randstr);
    }

    /**
     * Whether the pair was given out and not used yet; it can be used once.
     */
    public boolean validate(String ticket, String randstr) {
        return ticket != null && randstr != null && tickets.remove(ticket, randstr);
    }

    void page(HttpExchange exchange) throws IOException {
        try {
            boolean solve = exchange.getRequestURI().getPath().endsWith("/solve");
            send(exchange, solve ? solve().toString() : PAGE, solve ? "application/json" : "text/html");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

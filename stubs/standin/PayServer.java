/*
 * Stand-in for the game's pay server (the SDK's pay commands), for runs and tests on this machine;
 * the account server stand-in serves its paths (PATHS) on its own address, so that one
 * "lilith_sdk_host" serves a player's login and purchases. It keeps the orders it is asked to make
 * and never takes payment:
 * Google Play orders are made (326) but no purchase can be verified without Play, so delivery and
 * confirm (327, 328) answer every order with store status STATUS_UNVERIFIED; a MyCard pay request
 * (40) makes an order, answered with its id and pay_status STATUS_UNPAID, which no payment ever
 * reaches; a scan-to-pay order (315 check, 607 QR code) is made and its status (608) stays unpaid. Lilith points are a balance per player
 * (givePoints): spending them (consume_lilith_points) takes the amount off when the balance covers
 * it and answers the rest; query_lilith_points answers the balance. Game requests sent to a player
 * (sendGameRequest) are listed by their ids, a page at a time (get_requests).
 */
package standin;

import com.galnotra.sdk.common.constant.Constants;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer {

    public static final int OK = 0, ERR_PARAMS = 1001, ERR_NO_USER = 10020013,
            ERR_UNKNOWN_ORDER = 13026, ERR_NOT_ENOUGH_POINTS = 13027;
    public static final int REQUESTS_PER_PAGE = 20;
    public static final int STATUS_UNPAID = 0, STATUS_PAID = 1, STATUS_UNVERIFIED = 2;
    /** The pay server's paths, which the account server stand-in hands to handle. */
    public static final List<String> PATHS = Arrays.asList(
            Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_GET_ORDER_ID,
            Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_PURCHASE_ORDER,
            Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_ORDER_TYPE,
            Constants.HttpsConstants.FILE_REQUEST_PAY_SIGN,
            Constants.HttpsConstants.FILE_REQUEST_CHECK_CHARGE_LIMIT,
            Constants.HttpsConstants.FILE_REUQEST_PRE_CREATE_SCAN_v2,
            Constants.HttpsConstants.FILE_REUQEST_QUERY_SCAN_PAY_v2,
            Constants.HttpsConstants.FILE_REQUEST_PAY_DB,
            Constants.HttpsConstants.FILE_REQUEST_QUERY_DB,
            Constants.HttpsConstants.FILE_REQUEST_PULL_APP_REQUESTS);

    /** One order this server made, with the params it was made from. */
    public static class Order {
        public final String orderId;
        public final String path;
        public final Map<String, String> params;
        public int status = STATUS_UNPAID;

        Order(String orderId, String path, Map<String, String> params) {
            this.orderId = orderId;
            this.path = path;
            this.params = params;
        }
    }

    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final List<JSONObject> gameRequests = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final AtomicLong orderSeed = new AtomicLong(5000);

    /** The paths asked, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The orders made, in order. */
    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** Adds Lilith points to a player's balance. */
    public synchronized void givePoints(String appUid, int amount) {
        points.merge(appUid, amount, Integer::sum);
    }

    public synchronized int points(String appUid) {
        return points.getOrDefault(appUid, 0);
    }

    /** Keeps a game request from one player to another. */
    public synchronized void sendGameRequest(String reqId, String fromUid, String fromName, String toUid, String data)
            throws JSONException {
        gameRequests.add(new JSONObject().put("req_id", reqId).put("from_uid", fromUid).put("from_name", fromName)
                .put("to_uid", toUid).put("data", data));
    }

    /** Answers a request to one of PATHS on the server at url. */
    public void handle(HttpExchange exchange, String url) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> params = readParams(exchange);
            JSONObject data = new JSONObject();
            int code = answer(exchange.getRequestURI().getPath(), params, data, answer, url);
            answer.put("code", code);
            answer.put("msg", code == OK ? "ok" : "error " + code);
            if (code == OK) {
                answer.put("data", data);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int answer(String path, Map<String, String> p, JSONObject data, JSONObject top, String url)
            throws JSONException {
        requests.add(path);
        // Every order belongs to a player, except that a scan order's status is asked by its number.
        if (isEmpty(p.get(Constants.HttpsConstants.ATTR_APP_UID))
                && !Constants.HttpsConstants.FILE_REUQEST_QUERY_SCAN_PAY_v2.equals(path)) {
            return ERR_NO_USER;
        }
        switch (path) {
            case Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_GET_ORDER_ID: // 326
                if (isEmpty(p.get("product_id"))) return ERR_PARAMS;
                data.put("order_id", newOrder("GP", path, p).orderId);
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_PURCHASE_ORDER: // 327
            case Constants.HttpsConstants.FILE_REQUEST_GOOGLE_PAY_ORDER_TYPE: // 328
                if (isEmpty(p.get("orders"))) return ERR_PARAMS;
                data.put("order_list", unverified(new JSONArray(p.get("orders"))));
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_PAY_SIGN: // 40: MyCard and other channels
                if (isEmpty(p.get(Constants.HttpsConstants.ATTR_PAY_TYPE)) || isEmpty(p.get("total_fee"))) return ERR_PARAMS;
                Order applied = newOrder("PS", path, p);
                data.put("order_id", applied.orderId);
                data.put("pay_status", applied.status);
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_CHECK_CHARGE_LIMIT: // 301, 315
                if (isEmpty(p.get(Constants.HttpsConstants.ATTR_CHARGE_AMOUNT))) return ERR_PARAMS;
                data.put("forbidden", 0);
                return OK;
            case Constants.HttpsConstants.FILE_REUQEST_PRE_CREATE_SCAN_v2: // 607
                if (isEmpty(p.get("total_fee")) || "-1".equals(p.get(Constants.HttpsConstants.ATTR_PAY_TYPE))) return ERR_PARAMS;
                Order scan = newOrder("SC", path, p);
                data.put("order_no", scan.orderId);
                data.put("qr_code", url + "/scan/" + scan.orderId);
                data.put("ttl", 300);
                return OK;
            case Constants.HttpsConstants.FILE_REUQEST_QUERY_SCAN_PAY_v2: // 608
                Order order = orders.get(p.get("serials"));
                if (order == null) return ERR_UNKNOWN_ORDER;
                data.put("order_no", order.orderId);
                data.put("pay_status", order.status);
                data.put("total_fee", order.params.get("total_fee"));
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_PAY_DB: // spend Lilith points
                int amount = toInt(p.get("amount"));
                String uid = p.get(Constants.HttpsConstants.ATTR_APP_UID);
                if (amount <= 0) return ERR_PARAMS;
                if (amount > points(uid)) return ERR_NOT_ENOUGH_POINTS;
                points.put(uid, points(uid) - amount);
                newOrder("PT", path, p).status = STATUS_PAID;
                // The SDK reads the rest from the top level of the answer.
                top.put("rest_points", String.valueOf(points(uid)));
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_QUERY_DB: // the balance (query_lilith_points)
                data.put("result", "success");
                data.put("rest_points", String.valueOf(points(p.get(Constants.HttpsConstants.ATTR_APP_UID))));
                return OK;
            case Constants.HttpsConstants.FILE_REQUEST_PULL_APP_REQUESTS: // game requests, by id
                int page = toInt(p.get("page"));
                if (isEmpty(p.get("req_id")) || page < 1) return ERR_PARAMS;
                List<String> ids = java.util.Arrays.asList(p.get("req_id").split(","));
                JSONArray found = new JSONArray();
                for (JSONObject request : gameRequests) {
                    if (ids.contains(request.getString("req_id"))
                            && request.getString("to_uid").equals(p.get(Constants.HttpsConstants.ATTR_APP_UID))) {
                        found.put(request);
                    }
                }
                JSONArray pageItems = new JSONArray();
                for (int i = (page - 1) * REQUESTS_PER_PAGE; i < Math.min(found.length(), page * REQUESTS_PER_PAGE); i++) {
                    pageItems.put(found.get(i));
                }
                data.put("page", page);
                data.put("total_page", (found.length() + REQUESTS_PER_PAGE - 1) / REQUESTS_PER_PAGE);
                data.put("requests", pageItems);
                return OK;
            default:
                return ERR_PARAMS;
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Order newOrder(String prefix, String path, Map<String, String> params) {
        Order order = new Order(prefix + orderSeed.incrementAndGet(), path, params);
        orders.put(order.orderId, order);
        return order;
    }

    /** No purchase can be checked with Play here, so no order is ever deliverable. */
    private JSONArray unverified(JSONArray sent) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            Order known = orders.get(item.optString("order_id"));
            JSONObject entry = new JSONObject();
            entry.put("order_id", known == null ? "" : known.orderId);
            entry.put("google_order_id", item.optString("google_order_id"));
            entry.put("product_id", item.optString("product_id"));
            entry.put("product_type", item.optString("product_type"));
            entry.put("store_status", STATUS_UNVERIFIED);
            if (known != null) {
                known.status = STATUS_UNVERIFIED;
            }
            list.put(entry);
        }
        return list;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            putForm(params, query);
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            body = bytes.toString("UTF-8").trim();
        }
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } else if (!body.isEmpty()) {
            putForm(params, body);
        }
        return params;
    }

    private static void putForm(Map<String, String> params, String form) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}

package sh.lilith.lilithchat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.ChatCoreNative;

/**
 * Stand-in for the chat server (the game's, not to be had): a plain HTTP server on 127.0.0.1
 * that takes the chat's packets at /whmp/... and answers from what it holds: the sessions the
 * game's login opened, each user's chat list, the players known, the search categories, friends,
 * friend requests and blacklists. A packet whose token opens no session is refused with err_code
 * 401.
 */
public class ChatServerStandIn {
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<Long, JSONObject> chatLists = new HashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> users = new HashMap<Long, JSONObject>();
    private final JSONArray searchCategories = new JSONArray();
    private final Map<Integer, Set<Long>> categoryUsers = new HashMap<Integer, Set<Long>>();
    private final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> blacklists = new HashMap<Long, Set<Long>>();
    private final List<JSONObject> friendRequests = new ArrayList<JSONObject>();
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1; the base URL is the chat host setting's value. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/whmp/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The game server's login: the token now opens a session of this user. */
    public synchronized void openSession(long uid, String nickname, String token) throws JSONException {
        sessions.put(token, uid);
        users.put(uid, new JSONObject().put("uid", uid).put("nickname", nickname));
    }

    /** A player the server knows (no session). */
    public synchronized void addUser(long uid, String nickname) throws JSONException {
        users.put(uid, new JSONObject().put("uid", uid).put("nickname", nickname).put("avatar_url", ""));
    }

    /** A category of players to browse (user.availableSearch, then game.users by its type). */
    public synchronized void addSearchCategory(int type, String title, long... uids) throws JSONException {
        searchCategories.put(new JSONObject().put("type", type).put("title", title).put("subtitle", "").put("avatar_url", ""));
        Set<Long> set = new LinkedHashSet<Long>();
        for (long uid : uids) set.add(uid);
        categoryUsers.put(type, set);
    }

    public synchronized void addFriend(long uid, long friendUid) {
        relation(friends, uid).add(friendUid);
        relation(friends, friendUid).add(uid);
    }

    public synchronized void addToBlacklist(long uid, long blackUid) {
        relation(blacklists, uid).add(blackUid);
    }

    public synchronized Set<Long> blacklistOf(long uid) {
        return new LinkedHashSet<Long>(relation(blacklists, uid));
    }

    /** The friend requests sent so far: {uid, target_uid, request_source}. */
    public synchronized List<JSONObject> friendRequests() {
        return new ArrayList<JSONObject>(friendRequests);
    }

    /** Adds a chat to the user's list: list is user_list, group_list, room_list or bot_list. */
    public synchronized void addChat(long uid, String list, long id, String name) throws JSONException {
        JSONObject lists = chatLists.get(uid);
        if (lists == null) chatLists.put(uid, lists = new JSONObject());
        JSONArray chats = lists.optJSONArray(list);
        if (chats == null) lists.put(list, chats = new JSONArray());
        chats.put(new JSONObject().put("id", id).put("name", name).put("avatar", ""));
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] packet = readAll(exchange.getRequestBody());
        JSONObject reply;
        try {
            reply = handle(exchange.getRequestURI().getPath(), ChatCoreNative.tokenOf(packet),
                    ChatCoreNative.open(packet));
        } catch (JSONException e) {
            // A request that is no JSON gets no answer.
            throw new IOException(e);
        }
        byte[] body = ChatCoreNative.seal(reply.toString().getBytes("UTF-8"), "");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject handle(String path, String token, byte[] payload)
            throws JSONException, java.io.UnsupportedEncodingException {
        JSONObject reply = new JSONObject();
        if (payload == null) {
            return putResult(reply, 400, "not a packet");
        }
        Long sessionUid = sessions.get(token);
        if (sessionUid == null) {
            return putResult(reply, 401, "no session");
        }
        JSONObject params = payload.length == 0 ? new JSONObject() : new JSONObject(new String(payload, "UTF-8"));
        long uid = params.optLong("uid", sessionUid);
        if ("/whmp/user.getChatList".equals(path)) {
            JSONObject lists = chatLists.get(uid);
            reply = lists == null ? new JSONObject() : new JSONObject(lists.toString());
        } else if ("/whmp/user.basicInfo".equals(path) && users.containsKey(uid)) {
            reply = new JSONObject(users.get(uid).toString());
        } else if ((reply = contacts(path, uid, params)) == null) {
            return putResult(new JSONObject(), 404, "unknown request " + path);
        }
        return reply.has("RESULT") ? reply : putResult(reply, 0, "");
    }

    /** The contact requests; null for another path. */
    private JSONObject contacts(String path, long uid, JSONObject params) throws JSONException {
        if ("/whmp/user.availableSearch".equals(path)) {
            return new JSONObject().put("list", new JSONArray(searchCategories.toString()));
        } else if ("/whmp/game.users".equals(path)) {
            Set<Long> set = categoryUsers.get(params.optInt("type"));
            JSONArray list = new JSONArray();
            if (set != null) for (long id : set) if (id != uid && users.containsKey(id)) list.put(users.get(id));
            return new JSONObject().put("list", list);
        } else if ("/whmp/user.search".equals(path)) {
            JSONArray list = new JSONArray();
            JSONObject user = users.get(params.optLong("keyword"));
            if (user != null) list.put(user);
            return new JSONObject().put("list", list);
        } else if ("/whmp/friend.list".equals(path)) {
            return new JSONObject().put("list", usersOf(relation(friends, uid)));
        } else if ("/whmp/friend.sendRequest".equals(path)) {
            if (!users.containsKey(params.optLong("target_uid"))) return putResult(new JSONObject(), 404, "no such player");
            friendRequests.add(params);
            return new JSONObject();
        } else if ("/whmp/blacklist.list".equals(path)) {
            return new JSONObject().put("list", usersOf(relation(blacklists, uid)));
        } else if ("/whmp/blacklist.add".equals(path)) {
            relation(blacklists, uid).add(params.optLong("black_uid"));
            return new JSONObject();
        } else if ("/whmp/blacklist.remove".equals(path)) {
            relation(blacklists, uid).remove(params.optLong("black_uid"));
            return new JSONObject();
        }
        return null;
    }

    private JSONArray usersOf(Set<Long> uids) {
        JSONArray list = new JSONArray();
        for (long id : uids) if (users.containsKey(id)) list.put(users.get(id));
        return list;
    }

    private static Set<Long> relation(Map<Long, Set<Long>> map, long uid) {
        Set<Long> set = map.get(uid);
        if (set == null) map.put(uid, set = new LinkedHashSet<Long>());
        return set;
    }

    private static JSONObject putResult(JSONObject reply, int code, String message) throws JSONException {
        return reply.put("RESULT", new JSONObject().put("err_code", code).put("err_msg", message));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

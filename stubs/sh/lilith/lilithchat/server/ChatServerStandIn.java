package sh.lilith.lilithchat.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.ChatCoreNative;

/**
 * Stand-in for the chat server (the game's, not to be had): a plain HTTP server on 127.0.0.1
 * that takes the chat's packets at /whmp/... and answers from what it holds: the sessions the
 * game's login opened, each user's chat list, the players known, the search categories, friends,
 * friend requests (listed to both sides; one not listed before is offline), blacklists, groups, public accounts, channels (created, renamed, members added,
 * removed or quitting) and each user's mute settings. A
 * packet whose token opens no session is refused with err_code 401. Messages sent (msg.send) are
 * kept in order and each gets the next message id. It also stands in for the OSS bucket storage: /whmp/misc.getOSSToken hands out
 * a short-lived key for its bucket at &lt;base&gt;/oss, where objects are PUT and read back (GET);
 * /whmp/misc.checkUploadPic passes a picture's address when the bucket holds it with that MD5.
 * /whmp/translate.getText answers with the text unchanged (a translator can't be had here).
 * Its env config service answers POST /api/im/env over HTTPS (startEnv) with the env asked for
 * among those it holds, whose IM and biz hosts are this server.
 * The chat server also keeps each group's members, each room's send interval (handed back with
 * a message sent there), the reports of messages, the configs it is given (a user's, the chat's
 * UI and each group's UI) and answers the friend requests accepted or rejected; msg.pull pages
 * back through the messages sent to a conversation.
 * /whmp/im.event passes a captcha result that carries the captcha's token.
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
    private final List<JSONObject> sentMessages = new ArrayList<JSONObject>();
    private final Map<Long, JSONObject> groups = new HashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> publicAccounts = new HashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> channels = new HashMap<Long, JSONObject>();
    private final Map<String, Integer> recvSettings = new HashMap<String, Integer>();
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final Map<String, Long> ossKeys = new HashMap<String, Long>();
    private final List<JSONObject> translateRequests = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> envs = new HashMap<String, JSONObject>();
    private HttpsServer envServer;
    private final Map<Long, Set<Long>> groupMembers = new HashMap<Long, Set<Long>>();
    private final Map<Long, Integer> sendIntervals = new HashMap<Long, Integer>();
    private final List<JSONObject> reports = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();
    private HttpServer server;
    private String base;

    /** Starts on a free port of 127.0.0.1; the base URL is the chat host setting's value. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/whmp/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.createContext("/oss/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerObject(exchange);
            }
        });
        server.start();
        return base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (envServer != null) envServer.stop(0);
    }

    /**
     * Starts the env config service on a free port of 127.0.0.1, over HTTPS with the key of the
     * JVM's key store (javax.net.ssl.keyStore: the build's certificate for 127.0.0.1); returns its
     * host:port, the config host setting's value. Call start() first: the envs' hosts are this server.
     */
    public String startEnv() throws IOException {
        envServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            envServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        envServer.createContext("/api/im/env", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerEnv(exchange);
            }
        });
        envServer.start();
        return "127.0.0.1:" + envServer.getAddress().getPort();
    }

    /** An env a game may be configured for (SdkSettings' region is its id, its server address the name, its server URL the type). */
    public synchronized void addEnv(String envId, String name, String type, String protoVersion, long gameId, int accessType)
            throws JSONException {
        envs.put(envId, new JSONObject().put("md5", envId).put("name", name).put("type", type)
                .put("im_proto_version", protoVersion).put("game_id", gameId).put("access_type", accessType));
    }

    /** The env asked for by the form's env_id, with this server as its IM host and biz host; "fail" for an env not held. */
    private void answerEnv(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject reply;
        try {
            synchronized (this) {
                JSONObject env = envs.get(form.get("env_id"));
                URI self = URI.create(base);
                reply = env == null ? new JSONObject().put("result", "fail")
                        : new JSONObject().put("result", "success").put("env_info", new JSONObject(env.toString())
                        .put("im_configs", new JSONArray().put(new JSONObject().put("host", self.getHost())
                                .put("port", self.getPort()).put("detect_port", self.getPort())))
                        .put("biz_configs", new JSONArray().put(base)).put("biz_detect_port", self.getPort()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, "application/json", reply.toString().getBytes("UTF-8"));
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

    public synchronized String userAvatar(long uid) {
        return users.containsKey(uid) ? users.get(uid).optString("avatar_url", null) : null;
    }

    public synchronized Set<Long> blacklistOf(long uid) {
        return new LinkedHashSet<Long>(relation(blacklists, uid));
    }

    /** The friend requests sent so far: {uid, target_uid, request_source, timestamp}. */
    public synchronized List<JSONObject> friendRequests() {
        return new ArrayList<JSONObject>(friendRequests);
    }

    /** A friend request a player sent (as friend.sendRequest records it). */
    public synchronized void requestFriend(long uid, long targetUid) throws JSONException {
        friendRequests.add(new JSONObject().put("uid", uid).put("target_uid", targetUid)
                .put("timestamp", System.currentTimeMillis() / 1000));
    }

    private JSONObject requestEntry(int index, long otherUid) throws JSONException {
        JSONObject request = friendRequests.get(index);
        JSONObject other = users.containsKey(otherUid) ? users.get(otherUid) : new JSONObject();
        return new JSONObject().put("target_id", otherUid).put("request_id", index + 1)
                .put("timestamp", request.optLong("timestamp")).put("nickname", other.optString("nickname"))
                .put("avatar_url", other.optString("avatar_url"));
    }

    /** The messages sent so far, as sent: {uid, msg_type, target_id, content_type, content, ...}. */
    public synchronized List<JSONObject> sentMessages() {
        return new ArrayList<JSONObject>(sentMessages);
    }

    /** The translations asked for so far, as asked: {content, to}. */
    public synchronized List<JSONObject> translateRequests() {
        return new ArrayList<JSONObject>(translateRequests);
    }

    /** The user's mute setting (recv_msg_setting) of a friend, group or channel: 1 muted, 0 not. */
    public synchronized int recvSettingOf(long uid, long targetId) throws JSONException {
        return recvSetting(uid, new JSONObject().put("target_uid", targetId));
    }

    /** Adds a chat to the user's list: list is user_list, group_list, room_list or bot_list. */
    public synchronized void addChat(long uid, String list, long id, String name) throws JSONException {
        JSONObject lists = chatLists.get(uid);
        if (lists == null) chatLists.put(uid, lists = new JSONObject());
        JSONArray chats = lists.optJSONArray(list);
        if (chats == null) lists.put(list, chats = new JSONArray());
        chats.put(new JSONObject().put("id", id).put("name", name).put("avatar", ""));
    }

    /** A group (types 1 and 4) as group.basicInfo tells it, with its members (group.members). */
    public synchronized void addGroup(long groupId, String name, long... uids) throws JSONException {
        groups.put(groupId, new JSONObject().put("group_id", groupId).put("group_name", name).put("group_avatar_url", ""));
        Set<Long> members = relation(groupMembers, groupId);
        for (long uid : uids) members.add(uid);
    }

    /** The seconds a sender waits between two messages to the room (type 4). */
    public synchronized void setSendInterval(long roomId, int seconds) {
        sendIntervals.put(roomId, seconds);
    }

    /**
     * Sets a value of a config the server hands out: request is config.get (id: the user),
     * config.infoUI (id 0) or group.config (id: the group).
     */
    public synchronized void setConfig(String request, long id, String key, Object value) throws JSONException {
        String name = request + "/" + id;
        if (!configs.containsKey(name)) configs.put(name, new JSONObject());
        configs.get(name).put(key, value);
    }

    /** A subtitle of the player (a rank, a title...) under its key, as the UI configs name it. */
    public synchronized void addSubTitle(long uid, String key, String content) throws JSONException {
        JSONObject user = users.get(uid);
        if (!user.has("sub_title_list")) user.put("sub_title_list", new JSONArray());
        user.getJSONArray("sub_title_list").put(new JSONObject().put("key", key).put("content", content).put("bg_url", ""));
    }

    /** The messages reported so far, as sent: {uid, target_uid, group_id, msg_type, content_type, content}. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<JSONObject>(reports);
    }

    public synchronized Set<Long> friendsOf(long uid) {
        return new LinkedHashSet<Long>(relation(friends, uid));
    }

    /** A public account (type 3) as misc.paBasicInfo tells it. */
    public synchronized void addPublicAccount(long paId, String name) throws JSONException {
        publicAccounts.put(paId, new JSONObject().put("pa_id", paId).put("pa_name", name).put("pa_avatar_url", ""));
    }

    /** A channel (type 5) owned by the first member, as channel.info tells it; returns its id. */
    public synchronized long addChannel(String name, long... uids) throws JSONException {
        JSONArray members = new JSONArray();
        for (long uid : uids) members.put(uid);
        return createChannel(new JSONObject().put("name", name).put("uid", uids[0]).put("members", members));
    }

    private long createChannel(JSONObject params) throws JSONException {
        long id = 50000 + channels.size() + 1;
        long owner = params.optLong("uid");
        JSONArray given = params.optJSONArray("members");
        JSONArray members = new JSONArray().put(new JSONObject().put("uid", owner).put("role", 1));
        for (int i = 0; given != null && i < given.length(); i++) {
            if (given.optLong(i) != owner) members.put(new JSONObject().put("uid", given.optLong(i)).put("role", 0));
        }
        channels.put(id, new JSONObject().put("channelId", id).put("name", params.optString("name"))
                .put("extra", params.optJSONObject("extra") != null ? params.optJSONObject("extra") : new JSONObject())
                .put("members", members));
        return id;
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
        send(exchange, "application/octet-stream", ChatCoreNative.seal(reply.toString().getBytes("UTF-8"), ""));
    }

    /** Answers 200 with the body. */
    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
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
        } else if (("/whmp/user.basicInfo".equals(path) || "/whmp/personalPage.basicInfo".equals(path)) && users.containsKey(uid)) {
            reply = new JSONObject(users.get(uid).toString());
        } else if ("/whmp/user.personalPageRoc".equals(path) && users.containsKey(uid)) {
            JSONObject user = users.get(uid);
            reply = new JSONObject().put("name", user.optString("nickname")).put("avatar_url", user.optString("avatar_url"))
                    .put("subtitle", "UID " + uid).put("info_list", new JSONArray());
        } else if ("/whmp/user.setAvatar".equals(path) && users.containsKey(uid)) {
            users.get(uid).put("avatar_url", params.optString("avatar_url"));
            reply = new JSONObject();
        } else if ("/whmp/msg.send".equals(path)) {
            sentMessages.add(params);
            reply = new JSONObject().put("msg_id", sentMessages.size());
            // a room names its send interval, which starts the sender's cooldown
            if (params.optInt("msg_type") == 4) reply.put("send_interval", sendIntervalOf(params.optLong("target_id")));
        } else if ("/whmp/translate.getText".equals(path)) {
            translateRequests.add(params);
            // no translator to be had: the text comes back as it was sent
            reply = new JSONObject().put("translated", params.optString("content")).put("translator", "stand-in");
        } else if ("/whmp/im.event".equals(path)) {
            reply = imEvent(params);
        } else if ((reply = contacts(path, uid, params)) == null && (reply = targets(path, uid, params)) == null
                && (reply = details(path, uid, params)) == null) {
            return putResult(new JSONObject(), 404, "unknown request " + path);
        }
        return reply.has("RESULT") ? reply : putResult(reply, 0, "");
    }

    /**
     * An event of the chat (im.event): a captcha result (event_type 1, the captcha's token as
     * extra) passes when it carries a token; other events (0, a captcha shown or failed) pass none.
     */
    private static JSONObject imEvent(JSONObject params) throws JSONException {
        return new JSONObject().put("success", params.optInt("event_type") == 1 && params.optString("extra").length() > 0);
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
            friendRequests.add(params.put("timestamp", System.currentTimeMillis() / 1000));
            return new JSONObject();
        } else if ("/whmp/friend.requestList".equals(path)) {
            JSONArray received = new JSONArray();
            JSONArray sent = new JSONArray();
            for (int i = 0; i < friendRequests.size(); i++) {
                JSONObject request = friendRequests.get(i);
                if (request.optLong("target_uid") == uid) {
                    // a request the user has not been shown yet came while they were away
                    received.put(requestEntry(i, request.optLong("uid")).put("status", request.optInt("status"))
                            .put("is_offline_request", !request.optBoolean("listed")));
                    request.put("listed", true);
                } else if (request.optLong("uid") == uid) {
                    sent.put(requestEntry(i, request.optLong("target_uid")));
                }
            }
            return new JSONObject().put("receive_request", received).put("send_request", sent);
        } else if ("/whmp/blacklist.list".equals(path)) {
            return new JSONObject().put("list", usersOf(relation(blacklists, uid)));
        } else if ("/whmp/blacklist.add".equals(path)) {
            relation(blacklists, uid).add(params.optLong("black_uid"));
            return new JSONObject();
        } else if ("/whmp/blacklist.remove".equals(path)) {
            relation(blacklists, uid).remove(params.optLong("black_uid"));
            return new JSONObject();
        } else if ("/whmp/misc.getOSSToken".equals(path)) {
            String keyId = "ak-" + uid + "-" + (ossKeys.size() + 1);
            ossKeys.put(keyId, System.currentTimeMillis() / 1000 + 3600);
            return new JSONObject().put("data", new JSONObject().put("bucket", "chat").put("endpoint", base + "/oss")
                    .put("access_key_id", keyId).put("access_key_secret", "sk-" + keyId)
                    .put("security_token", "st-" + keyId).put("expiration", String.valueOf(ossKeys.get(keyId))));
        } else if ("/whmp/misc.checkUploadPic".equals(path)) {
            String url = params.optString("url");
            byte[] data = url.startsWith(base) ? objects.get(url.substring(base.length())) : null;
            if (data == null || !md5(data).equalsIgnoreCase(params.optString("md5"))) {
                return putResult(new JSONObject(), 404, "picture not uploaded");
            }
            return new JSONObject();
        }
        return null;
    }

    /** Groups, public accounts, channels and mute settings; null for another path. */
    private JSONObject targets(String path, long uid, JSONObject params) throws JSONException {
        JSONObject found = null;
        if ("/whmp/group.basicInfo".equals(path)) {
            found = groups.get(params.optLong("group_id"));
        } else if ("/whmp/misc.paBasicInfo".equals(path)) {
            found = publicAccounts.get(params.optLong("pa_id"));
        } else if ("/whmp/channel.info".equals(path)) {
            found = named(channels.get(params.optLong("channelId")));
        } else if ("/whmp/channel.create".equals(path)) {
            return new JSONObject().put("channelId", createChannel(params));
        } else if ("/whmp/channel.infoUpdate".equals(path) || "/whmp/channel.memAdd".equals(path)
                || "/whmp/channel.memRemove".equals(path) || "/whmp/channel.quit".equals(path)) {
            return updateChannel(path, uid, params);
        } else if ("/whmp/blacklist.isAdded".equals(path)) {
            return new JSONObject().put("is_added", relation(blacklists, uid).contains(params.optLong("black_uid")) ? 1 : 0);
        } else if ("/whmp/user.friendSetting".equals(path) || "/whmp/group.memberInfo".equals(path)) {
            return new JSONObject().put("recv_msg_setting", recvSetting(uid, params));
        } else if ("/whmp/user.updateSetting".equals(path) || "/whmp/group.updateSetting".equals(path)) {
            recvSettings.put(uid + "/" + params.optLong("target_uid", params.optLong("group_id")), params.optInt("recv_msg_setting"));
            return new JSONObject();
        } else if ("/whmp/channel.memSettingList".equals(path)) {
            JSONObject mute = new JSONObject().put("type", 1).put("state", recvSetting(uid, params));
            return new JSONObject().put("settings", new JSONArray().put(mute));
        } else if ("/whmp/channel.memSettingUpdate".equals(path)) {
            JSONObject mute = params.optJSONArray("settings") != null ? params.optJSONArray("settings").optJSONObject(0) : null;
            recvSettings.put(uid + "/" + params.optLong("channelId"), mute != null ? mute.optInt("state") : 0);
            return new JSONObject();
        } else {
            return null;
        }
        return found == null ? putResult(new JSONObject(), 404, "no such target") : new JSONObject(found.toString());
    }

    /** Group members, basic infos, reports, answers to friend requests, configs and history; null for another path. */
    private JSONObject details(String path, long uid, JSONObject params) throws JSONException {
        if ("/whmp/group.members".equals(path)) {
            return new JSONObject().put("list", usersOf(relation(groupMembers, params.optLong("group_id"))));
        } else if ("/whmp/multiinfo.basicInfo".equals(path)) {
            JSONArray asked = params.optJSONArray("user_basic_info");
            Set<Long> uids = new LinkedHashSet<Long>();
            for (int i = 0; asked != null && i < asked.length(); i++) uids.add(asked.optLong(i));
            return new JSONObject().put("user_basic_info", usersOf(uids));
        } else if ("/whmp/report.message".equals(path)) {
            reports.add(params);
            return new JSONObject();
        } else if ("/whmp/friend.acceptRequest".equals(path) || "/whmp/friend.rejectRequest".equals(path)) {
            // request_id is the request's place in the list, from 1 (as friend.requestList tells it)
            int index = (int) params.optLong("request_id") - 1;
            JSONObject request = index >= 0 && index < friendRequests.size() ? friendRequests.get(index) : null;
            if (request == null || request.optLong("target_uid") != uid) return putResult(new JSONObject(), 404, "no such request");
            boolean accept = path.endsWith("acceptRequest");
            // status 1 accepted, 2 rejected
            request.put("status", accept ? 1 : 2);
            if (accept) addFriend(uid, request.optLong("uid"));
            return new JSONObject();
        } else if ("/whmp/config.get".equals(path) || "/whmp/config.infoUI".equals(path) || "/whmp/group.config".equals(path)) {
            long id = path.endsWith("infoUI") ? 0 : path.endsWith("group.config") ? params.optLong("group_id") : uid;
            JSONObject config = configs.get(path.substring("/whmp/".length()) + "/" + id);
            return config == null ? new JSONObject() : new JSONObject(config.toString());
        } else if ("/whmp/msg.pull".equals(path)) {
            return history(uid, params);
        }
        return null;
    }

    /**
     * Up to 20 messages of the conversation sent before before_msg_id (0: the latest), oldest
     * first, with has_next when older ones remain; a one-to-one message is listed under the
     * other side's id, as it is pushed to the user.
     */
    private JSONObject history(long uid, JSONObject params) throws JSONException {
        int msgType = params.optInt("msg_type");
        long target = params.optLong("target_id");
        long before = params.optLong("before_msg_id");
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < sentMessages.size() && (before <= 0 || i + 1 < before); i++) {
            JSONObject sent = sentMessages.get(i);
            long from = sent.optLong("uid"), to = sent.optLong("target_id");
            if (sent.optInt("msg_type") == msgType && (msgType == 2
                    ? from == uid && to == target || from == target && to == uid : to == target)) {
                found.add(i);
            }
        }
        JSONArray list = new JSONArray();
        for (int i : found.subList(Math.max(0, found.size() - 20), found.size())) {
            JSONObject sender = users.get(sentMessages.get(i).optLong("uid"));
            list.put(new JSONObject(sentMessages.get(i).toString()).put("msg_id", i + 1).put("target_id", target)
                    .put("nickname", sender != null ? sender.optString("nickname") : ""));
        }
        return new JSONObject().put("msg_list", list).put("has_next", found.size() > 20);
    }

    /** A copy of the channel whose members carry their nicknames. */
    private JSONObject named(JSONObject channel) throws JSONException {
        if (channel == null) return null;
        JSONObject copy = new JSONObject(channel.toString());
        JSONArray members = copy.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject user = users.get(members.getJSONObject(i).optLong("uid"));
            members.getJSONObject(i).put("nickname", user != null ? user.optString("nickname") : "");
        }
        return copy;
    }

    private int sendIntervalOf(long roomId) {
        Integer seconds = sendIntervals.get(roomId);
        return seconds == null ? 0 : seconds;
    }

    /** Renames (name), sets extra, adds or removes members, or takes the user out (quit). */
    private JSONObject updateChannel(String path, long uid, JSONObject params) throws JSONException {
        JSONObject channel = channels.get(params.optLong("channelId"));
        if (channel == null) return putResult(new JSONObject(), 404, "no such channel");
        if (params.has("name")) channel.put("name", params.optString("name"));
        if (params.has("extra")) channel.put("extra", params.optJSONObject("extra"));
        JSONArray given = params.optJSONArray("members");
        Set<Long> changed = new LinkedHashSet<Long>();
        for (int i = 0; given != null && i < given.length(); i++) changed.add(given.optLong(i));
        if ("/whmp/channel.quit".equals(path)) changed.add(uid);
        JSONArray members = new JSONArray();
        JSONArray old = channel.optJSONArray("members");
        for (int i = 0; i < old.length(); i++) {
            long member = old.optJSONObject(i).optLong("uid");
            if (path.endsWith(".memAdd")) changed.remove(member);
            else if (changed.contains(member)) continue;
            members.put(old.optJSONObject(i));
        }
        if (path.endsWith(".memAdd")) for (long id : changed) members.put(new JSONObject().put("uid", id).put("role", 0));
        channel.put("members", members);
        return new JSONObject();
    }

    /** A channel as the server holds it: {channelId, name, extra, members: [{uid, role}]}. */
    public synchronized JSONObject channel(long channelId) throws JSONException {
        return new JSONObject(channels.get(channelId).toString());
    }

    private int recvSetting(long uid, JSONObject params) {
        Integer value = recvSettings.get(uid + "/" + params.optLong("target_uid", params.optLong("group_id", params.optLong("channelId"))));
        return value == null ? 0 : value;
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

    /** PUT stores the object when sent with an unexpired key this server handed out; GET reads it back. */
    private void answerObject(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status;
        synchronized (this) {
            if ("PUT".equals(exchange.getRequestMethod())) {
                Long expires = ossKeys.get(exchange.getRequestHeaders().getFirst("x-oss-access-key-id"));
                byte[] data = readAll(exchange.getRequestBody());
                status = expires != null && expires > System.currentTimeMillis() / 1000 ? 200 : 403;
                if (status == 200) objects.put(path, data);
            } else {
                byte[] data = objects.get(path);
                status = data == null ? 404 : 200;
                if (data != null) body = data;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject putResult(JSONObject reply, int code, String message) throws JSONException {
        return reply.put("RESULT", new JSONObject().put("err_code", code).put("err_msg", message));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}

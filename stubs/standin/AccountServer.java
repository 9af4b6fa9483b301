/*
 * Stand-in for the game's account server (the SDK's HTTPS backend), for runs and tests on this
 * machine. A plain server on 127.0.0.1 that answers the SDK's account commands from what it is
 * sent and keeps the accounts it registers in memory: an e-mail gets a code (306, read back
 * through mailbox()), a code registers the e-mail or resets its password (1, 330) or is verified
 * for a token that sets it (307, 308), the password
 * then logs it in (1) its heart beats (45) and real-name checks (314) are answered; a wrong password or an unknown account gets 11401, a wrong code 11010.
 * A bind (7) puts the e-mail on the logged-in account; a reset with a code (330) logs it in; a
 * device reset (5) gives the device that asked a new token, which logs the others out.
 * A guest's heart beats answer guest_timeout once its play time (guestMinutes) is used up.
 * A logged-in player's key-values are kept and read back (332);
 * version checks (313) are told of the build set with release(); captcha tickets (325) are
 * checked against the captcha stand-in served here (CaptchaService).
 * A bind (7) puts the e-mail on the logged-in account; a reset with a code (330) logs it in; a
 * device reset (5) gives the device that asked a new token, which logs the others out.
 * Steam: the login page (329) is Steam's OpenID login returning to login_redirect_result, which
 * hands the Steam id that signed in a one-time pass; that id and pass log in (1, type 16) the
 * account it has here, made at its first login.
 * A device counts as registered (334) once an account logged in from its install id; third-party
 * logins bound to a player (310) are listed back (323).
 * It also serves the pay server stand-in's paths (pay, PayServer) on its address, and a login
 * answers the player's Lilith points as the pay part holds them (rest_points).
 * Point the SDK at it with the meta-data "lilith_sdk_host" = url().
 */
package standin;

import com.galnotra.sdk.common.constant.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class AccountServer {

    public static final int OK = 0, ERR_PARAMS = 1001, ERR_CODE = 11010, ERR_EMAIL = 11012,
            ERR_LOGIN = 11401, ERR_AUTO_LOGIN = 113, ERR_CAPTCHA = 10021003;
    /** The load form of 332 (a GET). */
    private static final int CUSTOM_DATA_LOAD = -332;

    public static class Account {
        public String email;
        public final long appUid;
        public final long lilithId;
        public String pass;
        public String appToken;
        public int heartBeats;
        public boolean guest;
        public String identityCode;
        public final Map<String, String> customData = new HashMap<>();
        public String steamId;
        public final Map<String, String> thirdParty = new HashMap<>();

        Account(String email, long appUid, long lilithId) {
            this.email = email;
            this.appUid = appUid;
            this.lilithId = lilithId;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Account> byUid = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> passTokens = new HashMap<>();
    private final Map<String, String> steamPasses = new HashMap<>();
    private final Map<String, Account> bySteamId = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final AtomicLong uidSeed = new AtomicLong(100000);
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    public final LogService logService = new LogService();
    public final CaptchaService captcha = new CaptchaService();
    public final PayServer pay = new PayServer();
    public volatile int guestMinutes = 60;
    private int releasedVersion;
    private boolean releaseRequired;
    private String releaseUrl;

    public synchronized AccountServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/api/sdk/sls/", exchange -> logService.token(exchange, url()));
        server.createContext("/logstores/", logService::track);
        server.createContext("/captcha", captcha::page);
        server.createContext(Constants.HttpsConstants.FILE_RESPONSE_LOGIN_REDIRECT_RESULT, this::steamReturn);
        for (String path : PayServer.PATHS) {
            server.createContext(path, exchange -> pay.handle(exchange, url()));
        }
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A new build of the game is out: version checks (313) from older builds are told of it, and
     * must upgrade when it is required.
     */
    public synchronized void release(int versionCode, boolean required, String url) {
        releasedVersion = versionCode;
        releaseRequired = required;
        releaseUrl = url;
    }

    /**
     * The last code sent to this e-mail, as the player would read it in the mail.
     */
    public synchronized String mailbox(String email) {
        return codes.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> params = readParams(exchange);
            String path = exchange.getRequestURI().getPath();
            Integer cmd = commandOf(path);
            if (cmd != null && cmd == 332 && "GET".equals(exchange.getRequestMethod())) {
                cmd = CUSTOM_DATA_LOAD;
            }
            JSONObject data = new JSONObject();
            int code = cmd == null ? ERR_PARAMS : answer(cmd, params, data);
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

    /**
     * Where Steam's login page sends the player back: a signed-in Steam id gets a one-time pass.
     */
    private void steamReturn(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> params = readParams(exchange);
            String identity = params.get("openid.claimed_id");
            String prefix = "https://steamcommunity.com/openid/id/";
            boolean signedIn = "id_res".equals(params.get("openid.mode")) && identity != null
                    && identity.startsWith(prefix) && identity.substring(prefix.length()).matches("\\d+");
            answer.put("result", new JSONObject().put("code", signedIn ? OK : ERR_LOGIN));
            if (signedIn) {
                String steamId = identity.substring(prefix.length());
                String pass = UUID.randomUUID().toString().replace("-", "");
                synchronized (this) {
                    steamPasses.put(steamId, pass);
                }
                answer.put("data", new JSONObject().put("player_id", steamId).put("pass", pass));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Integer commandOf(String path) {
        for (Map.Entry<Integer, String> entry : Constants.HttpsConstants.CMD_FILE_MAP.entrySet()) {
            if (entry.getValue().equals(path)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private synchronized int answer(int cmd, Map<String, String> p, JSONObject data) throws JSONException {
        String email = p.containsKey("account") ? p.get("account") : p.get("player_id");
        Account account = email == null ? null : accounts.get(email);
        switch (cmd) {
            case 305: // check account
                if (!isEmail(email)) return ERR_EMAIL;
                data.put("is_reg", account != null);
                data.put("has_pass", account != null && account.pass != null);
                return OK;
            case 306: // send code
                if (!isEmail(email)) return ERR_EMAIL;
                codes.put(email, String.format("%06d", random.nextInt(1000000)));
                return OK;
            case 307: { // verify code: the code is used up for a token that sets the password (308)
                if (!useCode(email, p.get("code"))) return ERR_CODE;
                String token = UUID.randomUUID().toString().replace("-", "");
                passTokens.put(email, token);
                data.put("token", token);
                return OK;
            }
            case 1: // login
                return login(p, email, account, data);
            case 308: // set password with a code
            case 330: { // reset password with a code
                if (!isEmail(email) || p.get("pass") == null) return ERR_PARAMS;
                if (cmd == 308 ? p.get("token") == null || !p.get("token").equals(passTokens.remove(email))
                        : !useCode(email, p.get("code"))) return ERR_CODE;
                Account reset = register(email);
                reset.pass = p.get("pass");
                if (cmd == 330) { // the reset logs the account in
                    reset.appToken = UUID.randomUUID().toString().replace("-", "");
                    data.put("app_uid", reset.appUid).put("app_token", reset.appToken);
                }
                return OK;
            }
            case 331: // change password with the old one
                if (account == null || account.pass == null || !account.pass.equals(p.get("old_pass"))) return ERR_LOGIN;
                account.pass = p.get("pass");
                return OK;
            case 2: // bind_v2 is one path for cmds 2 and 7
            case 7: { // bind an e-mail to the logged-in user
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                if (accounts.containsKey(email) && accounts.get(email) != user) return ERR_EMAIL;
                if (!useCode(email, p.get("code"))) return ERR_CODE;
                accounts.remove(user.email);
                user.email = email;
                accounts.put(email, user);
                return OK;
            }
            case 310: { // bind a third-party login to the logged-in user
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                if (!isBlank(p.get("type"))) {
                    user.thirdParty.put(p.get("type"), p.get("player_id"));
                }
                return OK;
            }
            case 323: { // the third-party logins bound to the logged-in user
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> bound : user.thirdParty.entrySet()) {
                    list.put(new JSONObject().put("type", bound.getKey()).put("open_id", bound.getValue()));
                }
                data.put("third_userinfo_list", list);
                return OK;
            }
            case 45: { // play-time heart beat of the logged-in user
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                user.heartBeats++;
                data.put("online_limit", user.guest && user.heartBeats > guestMinutes ? "guest_timeout" : "normal");
                return OK;
            }
            case 314: { // real-name check of the logged-in user
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                if (isBlank(p.get("name")) || isBlank(p.get("identity_code"))) return ERR_PARAMS;
                user.identityCode = p.get("identity_code");
                data.put("result", "success");
                return OK;
            }
            case 313: { // version check of the game's build
                int version = Integer.parseInt(p.getOrDefault("version", "0"));
                boolean newer = version < releasedVersion;
                data.put("notify", newer);
                data.put("upgrade", newer && releaseRequired);
                if (newer) {
                    data.put("url", releaseUrl);
                    data.put("msg", "Version " + releasedVersion + " is out");
                }
                return OK;
            }
            case 325: // captcha ticket
                if (!captcha.validate(p.get("captcha_ticket"), p.get("captcha_randstr"))) return ERR_CAPTCHA;
                data.put("captcha_id", UUID.randomUUID().toString());
                return OK;
            case 332: { // keep the logged-in user's value of a key ("" deletes it)
                Account user = userOf(p);
                if (user == null || isBlank(p.get("key"))) return user == null ? ERR_AUTO_LOGIN : ERR_PARAMS;
                user.customData.put(p.get("key"), p.getOrDefault("value", ""));
                return OK;
            }
            case CUSTOM_DATA_LOAD: {
                Account user = userOf(p);
                if (user == null || isBlank(p.get("key"))) return user == null ? ERR_AUTO_LOGIN : ERR_PARAMS;
                data.put("value", user.customData.getOrDefault(p.get("key"), ""));
                return OK;
            }
            case 329: // Steam's login page, back to login_redirect_result
                data.put("url", "https://steamcommunity.com/openid/login?openid.mode=checkid_setup&openid.return_to="
                        + URLEncoder.encode(url() + Constants.HttpsConstants.FILE_RESPONSE_LOGIN_REDIRECT_RESULT, StandardCharsets.UTF_8));
                return OK;
            case 334: // has an account logged in from this device?
                data.put("is_register", devices.contains(p.get("install_id")) ? 1 : 0);
                return OK;
            case 5: { // reset the devices of the logged-in user: only this one stays logged in
                Account user = userOf(p);
                if (user == null) return ERR_AUTO_LOGIN;
                if (!useCode(user.email, p.get("code"))) return ERR_CODE;
                user.appToken = UUID.randomUUID().toString().replace("-", "");
                data.put("app_token", user.appToken);
                return OK;
            }
            default:
                return ERR_PARAMS;
        }
    }

    private int login(Map<String, String> p, String email, Account account, JSONObject data) throws JSONException {
        boolean isReg = false;
        if ("7".equals(p.get("type"))) { // auto login with the saved uid and token
            account = userOf(p);
            if (account == null) return ERR_AUTO_LOGIN;
        } else if ("16".equals(p.get("type"))) { // Steam: the id and the pass its return gave
            String pass = email == null ? null : steamPasses.get(email);
            if (pass == null || !pass.equals(p.get("pass"))) return ERR_LOGIN;
            steamPasses.remove(email);
            account = bySteamId.get(email);
            isReg = account == null;
            if (isReg) {
                account = new Account(null, uidSeed.incrementAndGet(), uidSeed.get() + 500000);
                account.steamId = email;
                bySteamId.put(email, account);
                byUid.put(account.appUid, account);
            }
        } else if (p.get("code") != null) {
            if (!useCode(email, p.get("code"))) return ERR_CODE;
            isReg = account == null;
            account = register(email);
        } else if (account == null || account.pass == null || !account.pass.equals(p.get("pass"))) {
            return ERR_LOGIN;
        }
        account.appToken = UUID.randomUUID().toString().replace("-", "");
        devices.add(p.get("install_id"));
        data.put("app_uid", account.appUid);
        data.put("app_token", account.appToken);
        data.put("svr_time", System.currentTimeMillis() / 1000);
        data.put("is_reg", isReg);
        data.put("rest_points", pay.points(String.valueOf(account.appUid)));
        JSONArray bindings = new JSONArray();
        data.put("bindings", bindings);
        if (account.steamId != null) bindings.put(16);
        if (account.email == null) return OK;
        bindings.put(1);
        data.put("lilith_bindings", new JSONArray().put(new JSONObject()
                .put("type", 0).put("id", account.email).put("lilith_id", String.valueOf(account.lilithId))
                .put("access_token", account.appToken).put("has_pass", account.pass != null)));
        return OK;
    }

    /**
     * A player who has logged in with this e-mail (its uid and a fresh token), as a run's or a
     * test's starting point.
     */
    public synchronized Account loggedIn(String email) {
        Account account = register(email);
        account.appToken = UUID.randomUUID().toString().replace("-", "");
        return account;
    }

    /**
     * A player who has logged in as a guest; a guest may play guestMinutes (one heart beat each),
     * after which its heart beats answer guest_timeout.
     */
    public synchronized Account loggedInGuest() {
        return guest();
    }

    /**
     * A logged-in guest: an account with no e-mail or other login bound yet.
     */
    public synchronized Account guest() {
        Account account = new Account(null, uidSeed.incrementAndGet(), uidSeed.get() + 500000);
        account.appToken = UUID.randomUUID().toString().replace("-", "");
        account.guest = true; // no e-mail or other login bound
        byUid.put(account.appUid, account);
        return account;
    }

    private Account register(String email) {
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(email, uidSeed.incrementAndGet(), uidSeed.get() + 500000);
            accounts.put(email, account);
            byUid.put(account.appUid, account);
        }
        return account;
    }

    private Account userOf(Map<String, String> p) {
        try {
            Account account = byUid.get(Long.parseLong(p.get("app_uid")));
            return account != null && account.appToken != null && account.appToken.equals(p.get("app_token")) ? account : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean codeMatches(String email, String code) {
        return code != null && email != null && code.equals(codes.get(email));
    }

    private boolean useCode(String email, String code) {
        return codeMatches(email, code) && codes.remove(email) != null;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * The params of a form or JSON body, and of the query.
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String body = bytes.toString("UTF-8").trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}

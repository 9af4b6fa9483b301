/*
 * The chat's services for a logged-in player, each driven through its entry point in a test. Every
 * test starts with the chat initialised and player 7 logged in, and with a game listener that
 * records each event sent to the game as its code, a space, and its data as text. The tests that
 * need JS open the chat's host Activity and poll until its React context exists. Settings are
 * shared statics and singletons, so tests that change them, or start a server or listener, put
 * them back in finally blocks. tearDown removes the game listener and disposes the ActiveAndroid
 * cache.
 */
package sh.lilith.lilithchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.activeandroid.Cache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.b.captcha.CaptchaManager;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.diagnose.DiagnoseManager;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.jni.ChatCoreNative;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.net.HostRotator;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.react.common.RNUtils;
import sh.lilith.lilithchat.react.network.RNHttpDataManagerWrapper;
import sh.lilith.lilithchat.pojo.ShareMessage;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.UserDataSync;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/**
 * The chat's services for a logged-in player: notifications to the game, permissions, diagnosis, the input dialog, the chat
 * sync, closing, image caches and cache configs JS asks for, and the captcha the chat server asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatServicesTest {
    /**
     * The logged-in player's id, also used as the sender of the stored gifts and expected as the
     * uid in the diagnosis report.
     */
    private static final long ME = 7L;
    /**
     * Each entry is the event code, a space and the data, so tests cut the JSON off after the
     * code's digits.
     */
    private final List<String> gameEvents = new ArrayList<>();

    @Before
    public void setUp() {
        LilithChatInternal.init(RuntimeEnvironment.getApplication());
        LilithChatInternal.login(ME, "t-7");
        // Installed for every test and removed in tearDown.
        ChatCoreNative.setGameListener(new ChatCoreNative.GameListener() {
            public void onChatEvent(int code, byte[] data) {
                gameEvents.add(code + " " + new String(data));
            }
        });
    }

    @After
    public void tearDown() {
        ChatCoreNative.setGameListener(null);
        // Disposes the ActiveAndroid cache after each test; saved models such as the gifts go
        // through it.
        Cache.dispose();
    }

    @Test
    public void gameIsToldTheUncollectedGiftsOfAChat() throws Exception {
        // Of the three gifts, only 101 is in chat 9 and has state 0; 102 has state 1 and 103 is in
        // chat 10, so the list sent is [101].
        gift(101L, 9L, 0);
        gift(102L, 9L, 1);
        gift(103L, 10L, 0);
        SdkSettings.getInstance().cacheEnabled = true;
        NativeNotifier.notifyShareMessagesFor(9L, 2);
        assertEquals(1, gameEvents.size());
        // substring(3) skips the two-digit code 17 and its space.
        JSONObject sent = new JSONObject(gameEvents.get(0).substring(3));
        assertEquals("17", gameEvents.get(0).substring(0, 2));
        assertEquals("[101]", sent.getJSONArray("messages").toString());
    }

    @Test
    public void permissionResultReachesTheRequestingPage() throws Exception {
        final LilithChatActivity chat = Robolectric.buildActivity(LilithChatActivity.class).setup().get();
        final List<String> answers = new ArrayList<>();
        PermissionHost page = new PermissionHost() {
            public Activity getOwnerActivity() { return chat; }
            public void onRequestPermissionsResult(int code, String[] permissions, int[] results, boolean userInAction, boolean callerCheck) {
                answers.add(code + " " + permissions[0] + " " + results[0]);
            }
            public String onShowRationalDialog(int code, String[] permissions) { return "why"; }
        };
        // The requester is registered before the request and unregistered at the end, so the
        // host's answer can find the page.
        PermissionHost.PermissionRequester requester = new PermissionHost.PermissionRequester(page);
        requester.register();
        requester.requestPermissions(5, new String[]{Manifest.permission.RECORD_AUDIO});
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);

        // the system answers the host Activity
        chat.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // The answer may arrive after posted work, so the loop idles and polls up to 300 times, 10
        // ms apart.
        for (int i = 0; i < 300 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[5 " + Manifest.permission.RECORD_AUDIO + " " + PackageManager.PERMISSION_DENIED + "]", answers.toString());
        requester.unregister();
    }

    @Test
    public void permissionsThatNeedARationaleAreAskedForToo() throws Exception {
        final LilithChatActivity chat = Robolectric.buildActivity(LilithChatActivity.class).setup().get();
        // CAMERA is marked as needing a rationale; it must still be in the request together with
        // RECORD_AUDIO.
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHost page = new PermissionHost() {
            public Activity getOwnerActivity() { return chat; }
            public void onRequestPermissionsResult(int code, String[] permissions, int[] results, boolean userInAction, boolean callerCheck) { }
            public String onShowRationalDialog(int code, String[] permissions) { return "why"; }
        };
        new PermissionHost.PermissionRequester(page).requestPermissions(6, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        shadowOf(Looper.getMainLooper()).idle();
        List<String> asked = java.util.Arrays.asList(shadowOf(chat).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.CAMERA) && asked.contains(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void diagnosisProbesTheConfiguredHostsAndUploadsItsReport() throws Exception {
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                // Only the report upload is answered; every other path gets 404, which is why the
                // report later shows config_get as failed.
                if (!"/diag/upload".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                reports.add(request.getBody().readUtf8());
                return new MockResponse().setBody("{\"ret\":\"ok\"}");
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // the settings point the config host, the IM server and the report at this machine
        List<String> defaultHosts = new ArrayList<>(SdkSettings.DEFAULT_HOSTS);
        SdkSettings.DEFAULT_HOSTS.clear();
        SdkSettings.DEFAULT_HOSTS.add("127.0.0.1:" + server.getPort());
        SdkSettings.getInstance().setHost("127.0.0.1");
        SdkSettings.getInstance().setPort(server.getPort());
        DiagnoseManager.reportUrl = server.url("/diag/upload").toString();
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        MessageListener progress = new MessageListener() {
            public void onReceiveMessage(Message2 msg) {
                int status = ((ReadableMap) msg.data).getInt("status");
                // Status 0 is ignored; the first non-zero status must be 1.
                if (status != 0) statuses.add(status);
            }
        };
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.DIAGNOSE_UPLOAD_PROGRESS_CHANGED, progress);
        try {
            DiagnoseManager.getInstance().startDiagnose();
            assertEquals(Integer.valueOf(1), statuses.poll(60, TimeUnit.SECONDS));
            // take blocks until the upload body has arrived.
            JSONObject report = new JSONObject(reports.take());
            assertEquals(ME, report.getLong("uid"));
            // The info field is Base64 of UTF-8 text; the connect check passes because the server
            // listens, and the config fetch fails on the 404.
            String info = new String(Base64.decode(report.getString("info"), Base64.DEFAULT), "UTF-8");
            assertTrue(info, info.contains("config_check 127.0.0.1:" + server.getPort() + " connect ok"));
            assertTrue(info, info.contains("config_get :fail"));
            assertTrue(info, info.contains("socket_connect ok, ip: 127.0.0.1"));
        } finally {
            MessageDispatcher.getInstance().unregisterAllListeners(progress);
            SdkSettings.DEFAULT_HOSTS.clear();
            SdkSettings.DEFAULT_HOSTS.addAll(defaultHosts);
            server.shutdown();
        }
    }

    @Test
    public void inputDialogTellsJsWhatIsTypedAndConfirmed() throws Exception {
        ReactContext js = openChatWithReact();
        final List<String> events = new ArrayList<>();
        // Replaces the context's event emitter; only input-dialog events are kept, as name, type
        // and text when there is one.
        js.setEventListener(new RCTDeviceEventEmitter() {
            public void emit(String name, Object data) {
                if (!"LLCInputDialogTextChanged".equals(name)) return;
                ReadableMap map = (ReadableMap) data;
                events.add(name + " " + map.getInt("type") + (map.hasKey("text") ? " " + map.getString("text") : ""));
            }
        });
        InputDialogManager.getInstance().presentDialog("Send", "hi", false);
        shadowOf(Looper.getMainLooper()).idle();
        View line = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText edit = find(line, EditText.class);
        assertEquals("hi", edit.getText().toString());
        // Drops the events from showing the dialog, so only those from typing and confirming
        // remain.
        events.clear();
        edit.getText().append("!");
        find(line, Button.class).performClick();
        // Appending "!" to "hi" must give a type 1 event carrying "!", not the whole "hi!".
        assertTrue(events.toString(), events.contains("LLCInputDialogTextChanged 1 !"));
        // The button click's event, type 5 with no text, must come last.
        assertEquals("LLCInputDialogTextChanged 5", events.get(events.size() - 1));
    }

    @Test
    public void syncedChatsReachTheGameWhenJsLoadsThem() throws Exception {
        ChatServerStandIn server = new ChatServerStandIn();
        // Points the chat's host list at the local server; the server is stopped in finally.
        HostRotator.getInstance().setHosts(Collections.singletonList(server.start()));
        try {
            server.openSession(ME, "Ann", "t-7");
            server.addChat(ME, "user_list", 8L, "Bob");
            ReactContext js = openChatWithReact();
            UserDataSync.fetchChatList(ME);
            // Waits, up to 500 times 10 ms apart, until the fetched chat list is stored.
            for (int i = 0; i < 500 && ConversationMessageDao.loadAvailableMessages().isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Cleared so that the first event is the answer to loadChatMessage.
            gameEvents.clear();
            js.getNativeModule(RNUtils.class).loadChatMessage(33);
            // This loop only sleeps; it does not idle the main looper.
            for (int i = 0; i < 500 && gameEvents.isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertTrue(gameEvents.toString(), gameEvents.get(0).startsWith("10001 "));
            // substring(6) skips the five-digit code 10001 and its space; the callback id 33 comes
            // back as passed.
            JSONObject sent = new JSONObject(gameEvents.get(0).substring(6));
            assertEquals(33, sent.getLong("callback_id"));
            assertEquals("Bob", sent.getJSONArray("chat_message_list").getJSONObject(0).getString("name"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void captchaPushAsksTheGameAndTheServerPassesItsResult() throws Exception {
        ChatPages host = new ChatPages().start(ME, "Ann", "t-7");
        final List<Boolean> statuses = new CopyOnWriteArrayList<>();
        // Each captcha status adds its flag: true when the push asks for a captcha, then false
        // once it is done.
        MessageListener status = msg -> statuses.add(((ReadableMap) msg.data).getBoolean("shouldTriggerCaptcha"));
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RECEIVED_CAPTCHA_STATUS, status);
        try {
            host.open();
            ChatPages.push(ChatMessageBroker.ACTION_CAPTCHA_TRIGGER,
                    new JSONObject().put("trigger_type", 1).put("provider_type", "qq").put("ext", "e1"));
            // The game is asked through a broadcast with the package name plus ".lilith.outside"
            // as its action.
            final String action = RuntimeEnvironment.getApplication().getPackageName() + ".lilith.outside";
            final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // the status reaches its listener on the dispatcher's thread, maybe after the broadcast
            ChatPages.waitFor(() -> !statuses.isEmpty() && !sent.isEmpty() && action.equals(sent.get(sent.size() - 1).getAction()));
            Intent asked = sent.get(sent.size() - 1);
            // The push's provider_type and ext come back as verify_service_type and context; 1004
            // is the type the test expects.
            assertEquals(1004, asked.getIntExtra("type", 0));
            assertEquals("qq", asked.getStringExtra("verify_service_type"));
            assertEquals("e1", asked.getStringExtra("context"));
            assertEquals(Collections.singletonList(true), statuses);

            // the game's captcha answers; the chat server passes the token and the captcha is done
            CaptchaManager.getInstance().onCaptchaResult(new Intent().putExtra("flag", asked.getStringExtra("flag"))
                    .putExtra("success", true).putExtra("token", "tk-1"));
            ChatPages.waitFor(() -> statuses.contains(false));
            // Once the captcha is done, no trigger info is left.
            assertNull(CaptchaManager.getInstance().getTriggerInfo());
        } finally {
            MessageDispatcher.getInstance().unregisterAllListeners(status);
            host.stop();
        }
    }

    @Test
    public void jsClosesTheChat() throws Exception {
        ReactContext js = openChatWithReact();
        // The Activity is taken before closeUI so that its finishing can be polled.
        Activity chat = ReactViewManager.getInstance().getActivity();
        js.getNativeModule(RNUtils.class).closeUI();
        ChatPages.waitFor(chat::isFinishing);
    }

    @Test
    public void jsMeasuresAndClearsTheImageCache() throws Exception {
        RNUtils utils = openChatWithReact().getNativeModule(RNUtils.class);
        // A three-byte file in Fresco's main disk cache directory; the size promise must resolve
        // with 3.0.
        File dir = Fresco.getImagePipelineFactory().getMainFileCache().getDirectory();
        dir.mkdirs();
        File image = new File(dir, "image.cnt");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        PromiseImpl size = new PromiseImpl();
        utils.getCachedImageSize(size);
        assertTrue(size.await(5000));
        assertEquals(3.0, size.getValue());
        PromiseImpl cleared = new PromiseImpl();
        utils.clearImageCache(cleared);
        assertTrue(cleared.await(5000));
        // Clearing resolves true and deletes the file.
        assertEquals(true, cleared.getValue());
        assertFalse(image.exists());
    }

    @Test
    public void jsAddsACacheConfigAndReadsWhatItKeeps() throws Exception {
        RNHttpDataManagerWrapper cache = openChatWithReact().getNativeModule(RNHttpDataManagerWrapper.class);
        JavaOnlyArray names = new JavaOnlyArray();
        names.pushString("guild_id");
        PromiseImpl added = new PromiseImpl();
        // Registers the path with one parameter name, guild_id; data set with the values [12] is
        // then read back by the same path and values.
        cache.addCacheConfig("/whmp/guild.info", 600, names, added);
        assertEquals(true, added.getValue());
        JavaOnlyArray params = new JavaOnlyArray();
        params.pushInt(12);
        JavaOnlyMap guild = new JavaOnlyMap();
        guild.putString("name", "Raiders");
        cache.setCacheData("/whmp/guild.info", guild, params, new PromiseImpl());
        PromiseImpl read = new PromiseImpl();
        cache.loadFromCacheOnly("/whmp/guild.info", params, read);
        // loadFromCacheOnly must answer from the data set for [12], giving name Raiders.
        assertEquals("Raiders", ((ReadableMap) read.getValue()).getString("name"));
    }

    /** Opens the chat's host Activity and waits for the React instance its start builds. */
    private static ReactContext openChatWithReact() throws InterruptedException {
        // setup runs the host Activity's start, which builds the React instance; the loop then
        // polls up to 500 times, 10 ms apart.
        Robolectric.buildActivity(LilithChatActivity.class).setup();
        for (int i = 0; i < 500 && (ReactViewManager.getInstance().getReactInstanceManager() == null
                || ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null if the React context was not ready within the polls.
        return ReactViewManager.getInstance().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Saves one share message row for player ME in a chat of type 2, with the given id, target
     * chat and state.
     */
    private static void gift(long id, long targetId, int state) {
        ShareMessage m = new ShareMessage();
        m.shareMessageId = id;
        m.uid = ME;
        m.targetId = targetId;
        m.chatType = 2;
        m.state = state;
        m.save();
    }
}

/*
 * Robolectric tests of three chat-page features: the command picker that a typed keyword opens,
 * the camera entry with its runtime permission, and translation from a row's menu. Each test logs
 * in as user 7, adds user 8 and opens the activity. Each then drives the views and checks the
 * requests the server recorded, the activities the shadow activity saw started, or the stored
 * message extras. tearDown resets the command entries and the proto version before stopping the
 * host.
 */
package sh.lilith.lilithchat.chatinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.ChatPages.texts;
import static sh.lilith.lilithchat.ChatPages.waitFor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.json.JSONArray;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;
import sh.lilith.lilithchat.sdk.SdkSettings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import sh.lilith.lilithchat.ChatPages;
import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.LilithChatActivity;
import sh.lilith.lilithchat.commands.ChatSelectManager;
import sh.lilith.lilithchat.common.db.ChatMessageExtDao;
import sh.lilith.lilithchat.pages.command.ChatSelectCommandPage;
import sh.lilith.lilithchat.server.ChatServerStandIn;

/** The chat screen's command picker, camera and translation. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageMoreTest {
    private static final long ME = 7L;
    private static final long BOB = 8L;
    private final ChatPages host = new ChatPages();
    private final ChatServerStandIn server = host.server;
    private LilithChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host.start(ME, "Ann", "t-7");
        server.addUser(BOB, "Bob");
        chat = host.open();
    }

    @After
    public void tearDown() {
        // Both values live on singletons, so they are cleared here or they would carry into the
        // next test.
        ChatSelectManager.getInstance().setCommandEntries(null);
        SdkSettings.getInstance().setProtoVersion(null);
        host.stop();
    }

    @Test
    public void aTypedCommandKeywordPicksTheTextInsertedAndSentAsACommand() throws Exception {
        // The command setup is one entry: keyword "/r" with suffix " ", holding one definition
        // named "Roll" that inserts "roll".
        ChatSelectManager.CommandDefinition roll = new ChatSelectManager.CommandDefinition();
        roll.id = "r1";
        roll.name = "Roll";
        roll.insertText = "roll";
        ChatSelectManager.CommandEntry entry = new ChatSelectManager.CommandEntry();
        entry.keyword = "/r";
        entry.suffix = " ";
        entry.definitions.add(roll);
        ChatSelectManager.getInstance().setCommandEntries(Collections.singletonList(entry));

        ChatPage page = host.openChat(BOB, "Bob");
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_message);
        // The text typed ends in the keyword, which opens the picker page on top listing the
        // entry's definitions by name.
        input.append("hi /r");
        ChatSelectCommandPage picker = (ChatSelectCommandPage) host.top();
        ListView list = (ListView) picker.getView().findViewById(R.id.lilithchat_sdk_lv_select_list);
        assertEquals("[Roll]", texts(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking a definition inserts its insertText plus the entry's suffix right after the
        // keyword: "hi /r" + "roll" + " ".
        assertEquals("hi /rroll ", input.getText().toString());
        assertTrue(host.top() instanceof ChatPage);

        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> server.sentMessages().size() == 1);
        JSONObject sent = server.sentMessages().get(0);
        assertTrue(sent.getString("content").startsWith("hi /rroll"));
        JSONObject command = sent.getJSONObject("ext_content").getJSONArray("chat_select_command").getJSONObject(0);
        assertEquals("/r", command.getString("keyword"));
        assertEquals("r1", command.getString("id"));
        // The ext_content records the command's span in the sent text. In "hi /rroll", "/" is at
        // index 3 and the last "l" at index 8, so start is 3 and end is 9, one past the span.
        assertEquals(3, command.getInt("start"));
        assertEquals(9, command.getInt("end"));
    }

    @Test
    public void theCameraEntryAsksForTheCameraThenStartsTheCapture() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the package manager resolves the
        // capture intent.
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ChatPage page = host.openChat(BOB, "Bob");
        page.getView().findViewById(R.id.lilithchat_sdk_iv_extension).performClick();
        GridView menu = (GridView) page.getView().findViewById(R.id.lilithchat_sdk_gridView);
        int item = -1;
        // The camera entry is found by its label rather than a fixed grid position. If no label
        // matches, item stays -1.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (texts(menu.getAdapter().getView(i, null, menu)).contains("[" + chat.getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera) + "]")) item = i;
        }
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        host.top();
        // The first click only requests CAMERA. Robolectric records that request as an activity
        // started for result with the same request code, and no capture activity follows yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), java.util.Arrays.asList(asked.requestedPermissions));
        // the system's permission dialog, not yet the capture
        assertEquals(asked.requestCode, shadowOf(chat).getNextStartedActivityForResult().requestCode);
        assertEquals(null, shadowOf(chat).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the callback with 0 (PackageManager.PERMISSION_GRANTED) makes the page
        // start the capture.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        // A one-slot array lets the lambda keep the intent it polled, because each
        // getNextStartedActivityForResult call takes one entry off.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(chat).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult capture = started[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent carries an EXTRA_OUTPUT target for the photo.
        assertTrue(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
    }

    @Test
    public void translateInARowsMenuShowsTheTranslationUnderTheText() throws Exception {
        // the env config's proto version, which the chat sends as the translation's target; v2 keeps messages in the database
        host.env("eu-1", "v2");
        // A private text from Bob with message id 1 and source language "es", pushed and stored
        // before the chat opens.
        JSONObject hello = new JSONObject().put("msg_type", 2).put("target_id", BOB).put("uid", BOB).put("nickname", "Bob")
                .put("content_type", 1).put("content", "hola").put("msg_id", 1)
                .put("ext_content", new JSONObject().put("source_lang", "es")).put("timestamp", 1000L);
        ChatPages.pushAndWait(new JSONArray().put(hello));

        ChatPage page = host.openChat(BOB, "Bob");
        final ListView list = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
        waitFor(() -> texts(list).contains("[hola]"));
        // Keeps the last position whose texts hold "[hola]", or -1 if none.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("[hola]")) row = i;
        }
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        OptionMenuPage menu = (OptionMenuPage) host.top();
        LinearLayout items = (LinearLayout) menu.getView().findViewById(R.id.lilithchat_sdk_layout_option_menu_items);
        String translate = chat.getString(R.string.lilithchat_sdk_translate);
        // Translate is the second menu item, right after Copy.
        assertTrue(texts(items), texts(items).startsWith("[Copy][" + translate + "]"));
        items.getChildAt(1).performClick();
        host.top();
        final String translated = "[" + chat.getString(R.string.lilithchat_sdk_translated) + "]";
        // A final copy of row, for use inside the lambdas.
        final int at = row;
        // The row counts as translated once it renders the translated label. Its translation view
        // is then visible and reads "hola".
        waitFor(() -> texts(list.getAdapter().getView(at, null, list)).contains(translated));
        TextView text = (TextView) list.getAdapter().getView(at, null, list).findViewById(R.id.lilithchat_sdk_tv_message_content_translated);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("hola", text.getText().toString());
        // The translation request's "to" field carries the proto version "v2" that host.env set.
        assertEquals("v2", server.translateRequests().get(0).getString("to"));

        // the store keeps the translation: the chat opened again shows it under the row
        waitFor(() -> String.valueOf(ChatMessageExtDao.loadExtJsons(2, BOB, 0, Integer.MAX_VALUE)).contains("\"translation_state\":2"));
        page.hide(false);
        final ListView again = (ListView) host.openChat(BOB, "Bob").getView().findViewById(R.id.lilithchat_sdk_lv_chat_history);
        // The reopened row shows the original text, then the translation, then the label, in that
        // order.
        waitFor(() -> texts(again).contains("[hola][hola]" + translated), () -> texts(again));
    }
}

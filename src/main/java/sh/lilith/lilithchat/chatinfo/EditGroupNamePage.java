/*
 * Renames a group chat: the page fills its text field with the current name, and the confirm menu
 * item sends a channel info update with the channel id, current user id and new name. Only when
 * the response result code is 0 does it request fresh channel info, update the stored conversation
 * name, post GROUP_NAME_CHANGED with the new name and close the page.
 */
package sh.lilith.lilithchat.chatinfo;

import android.view.MenuItem;
import android.widget.EditText;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.session.UserSession;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_edit_name")
public class EditGroupNamePage extends StatefulPage {
    @InjectViewByName("lilithchat_sdk_et_edit_name")
    private EditText nameInput;
    /**
     * Initial text for the field; targetKey supplies the channel id and message type used by the
     * request and the local update.
     */
    private String groupName;
    private MsgStorageKey targetKey;

    public EditGroupNamePage(PageActivity activity, String name, MsgStorageKey key) {
        super(activity);
        groupName = name;
        targetKey = key;
    }

    @Override
    public void onShow() {
        super.onShow();
        inflateMenu(R.menu.lilithchat_sdk_menu_confirm);
        setSubtitleRes(R.string.lilithchat_sdk_group_chat_name);
        nameInput.setText(groupName);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem item) {
        // The editor text, copied to a string here, so it holds the text as it was when the
        // request was sent.
        final String name = nameInput.getText().toString();
        // An empty name sends nothing; returning true still marks the menu item handled, and the
        // page stays open.
        if (name.length() == 0){
            return true;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("channelId", targetKey.targetId);
            object.put("uid", UserSession.getInstance().getUser().userId);
            object.put("name", name);
            PacketRequester.sendCommonRequest("/whmp/channel.infoUpdate", object.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject json, int resultCode, String errMsg) {
                    // Any other result code leaves the page open with nothing stored or posted.
                    if (resultCode == 0){
                        ChatApi.sendTemplateRequest(ChatApi.channelInfo, targetKey.targetId);
                        ConversationMessageDao.updateSenderName(targetKey.msgType, targetKey.targetId, name.toString());
                        MessageDispatcher.getInstance().post(Message2.MessageType.GROUP_NAME_CHANGED, name.toString());
                        hide(true);
                    }
                }
            });
        } catch (JSONException e) {
            // If building the request JSON fails, no request is sent.
            e.printStackTrace();
        }
        return true;
    }
}

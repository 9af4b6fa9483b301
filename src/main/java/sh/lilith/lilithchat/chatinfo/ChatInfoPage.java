/*
 * Shows and edits the settings of one conversation, identified by a message type and a target id
 * that newInstance stores in the page bundle and onShown reads back. onShown picks one of three
 * loaders by type. Each loader runs several requests together through Task2.all, then applies the
 * results on the main thread: the header, the mute, sticky-on-top and blacklist checkboxes and,
 * for group types, a member grid. The grid adapter and updateMemberListHeight share the fields
 * members, showAddButton, isOwner and spanCount, and must agree on the cell count. User toggles
 * and clicks send server requests, roll the control back on failure, and post MessageDispatcher
 * events so conversation lists refresh; the page listens for group name changes from construction
 * until onDestroy.
 */
package sh.lilith.lilithchat.chatinfo;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.ListenerDefs2;
import net.neevek.android.lib.paginize.annotation.SetListeners2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.functional.Loader;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.functional.ValueCallback2;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.db.ChatImageDao;
import sh.lilith.lilithchat.common.db.ConversationHelper;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.api.ResponseCallback;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.group.GroupChannelHelper;
import sh.lilith.lilithchat.b.items.ItemRepository;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pages.group.GroupMemberListPage;
import sh.lilith.lilithchat.pages.group.SelectContactListPage;
import sh.lilith.lilithchat.pages.group.SelectGroupMemberListPage;
import sh.lilith.lilithchat.pojo.Contact;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.UserSession;

/**
 * The layout is inserted into the container named in the annotation. The page implements every
 * listener interface itself, so the views, the contact and member pickers and the message
 * dispatcher all call back into this one object.
 */
@InsertPageLayoutByName(
        parent="lilithchat_sdk_layout_content_container",
        value="lilithchat_sdk_page_chat_info")
public class ChatInfoPage extends StatefulPage implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,
        SelectContactListPage.OnSelectContactConfirmClickedListener, SelectGroupMemberListPage.OnSelectGroupMemberConfirmClickedListener,MessageListener {

    @InjectViewByName("lilithchat_sdk_iv_avatar")
    private ImageView avatarView;

    @InjectViewByName(value = "lilithchat_sdk_iv_add", listenerTypes = View.OnClickListener.class)
    private ImageView addButton;

    @InjectViewByName("lilithchat_sdk_tv_name")
    private TextView nameText;

    @InjectViewByName("lilithchat_sdk_tv_name_bottom")
    private TextView nameBottomText;

    @InjectViewByName(value = "lilithchat_sdk_cb_mute_notifications", listenerTypes = View.OnClickListener.class)
    private CheckBox muteCheckBox;

    @InjectViewByName("lilithchat_sdk_cb_sticky_on_top")
    private CheckBox stickyCheckBox;

    @InjectViewByName("lilithchat_sdk_cb_add_blacklist")
    private CheckBox blacklistCheckBox;

    @InjectViewByName("lilithchat_sdk_layout_container0")
    private RelativeLayout containerLayout;

    @InjectViewByName("lilithchat_sdk_rl_edit_group_name")
    private RelativeLayout editGroupNameLayout;

    @InjectViewByName("lilithchat_sdk_rl_add_blacklist")
    private RelativeLayout addBlacklistLayout;

    @InjectViewByName("lilithchat_sdk_ll_group_member")
    private LinearLayout groupMemberLayout;

    @InjectViewByName("lilithchat_sdk_rv_group_member_list")
    private RecyclerView memberRecycler;

    @InjectViewByName("lilithchat_sdk_tv_group_members")
    private TextView groupMembersText;

    @InjectViewByName("lilithchat_sdk_btn_exit_gorup")
    private Button exitButton;

    @InjectViewByName("lilithchat_sdk_tv_edit_group_name")
    private TextView editGroupNameText;

    /**
     * Conversation type read from the bundle in onShown. A value of 2 takes the single-user
     * branches (target_uid, blacklist, friend loader), 5 takes the channel endpoints and member
     * editing, 4 hides the member grid in applyGroupInfo, and the rest use the group endpoints.
     */
    private int msgType;
    /**
     * Id of the other side: sent as target_uid when msgType is 2, otherwise as group_id or
     * channelId.
     */
    private long targetId;
    /**
     * Tags for the add and delete grid cells. onClick compares a cell's tag with equals, and
     * member cells carry their JSONObject as tag, so only these two Integer values open the
     * pickers.
     */
    private static final Integer ADD_ITEM_TAG = 1001;
    private static final Integer DELETE_ITEM_TAG = 1002;
    /**
     * Name shown in the header: the group or channel name, or the user's nickname when msgType is
     * 2. It also fills the clear-history confirmation text and is handed to EditGroupNamePage.
     */
    private String groupName;
    private String avatarUrl;
    /**
     * Member array from the last successful group response. It is null until a load fills it, and
     * the adapter, the height calculation, the pickers and updateGroupAvatar all read it.
     */
    private JSONArray members;
    private MemberAdapter adapter;
    /**
     * Blacklist state from the last friendInfo response; it stays null if that request failed.
     */
    private Boolean isAdded;
    /**
     * Number of grid columns: 4 in portrait and 8 in landscape, set by onShown and
     * onConfigurationChanged and used to turn a cell count into rows.
     */
    private int spanCount = 4;

    /**
     * Binds the listed views to this page's handlers. The mute box is also registered for clicks
     * through its injection, but onClick has no branch for its id, so only onCheckedChanged acts
     * on it.
     */
    @ListenerDefs2({
            @SetListeners2(listenerTypes = View.OnClickListener.class, viewName= "lilithchat_sdk_tv_clear_chat_history"),
            @SetListeners2(listenerTypes = CompoundButton.OnCheckedChangeListener.class, viewName= "lilithchat_sdk_cb_mute_notifications"),
            @SetListeners2(listenerTypes = CompoundButton.OnCheckedChangeListener.class, viewName= "lilithchat_sdk_cb_sticky_on_top"),
            @SetListeners2(listenerTypes = CompoundButton.OnCheckedChangeListener.class, viewName= "lilithchat_sdk_cb_add_blacklist"),
            @SetListeners2(listenerTypes = View.OnClickListener.class, viewName= "lilithchat_sdk_iv_avatar"),
            @SetListeners2(listenerTypes = View.OnClickListener.class, viewName= "lilithchat_sdk_rl_edit_group_name"),
            @SetListeners2(listenerTypes = View.OnClickListener.class, viewName= "lilithchat_sdk_btn_exit_gorup"),
    })
    private ChatInfoPage(PageActivity pageActivity) {
        // The constructor is private, so pages are built through newInstance, which fills the
        // bundle before onShown reads it.
        super(pageActivity);

        setSubtitleRes(R.string.lilithchat_sdk_chat_info);
        // The loading state stays until one of the loaders calls showContent from its main-thread
        // runnable.
        showLoading();
        // Registered here and removed in onDestroy. applyGroupDetail posts GROUP_NAME_CHANGED
        // itself, so this page also receives its own name updates.
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.GROUP_NAME_CHANGED, this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed is false for programmatic setChecked calls, such as the rollbacks in this
        // method and the states set after loading, so only a user's touch starts a request.
        // Without this check, each rollback would send the opposite request.
        if (!buttonView.isPressed()) {
            return;
        }

        // Adding to the blacklist asks for confirmation first; removing goes straight to the
        // server.
        if (buttonView.getId() == R.id.lilithchat_sdk_cb_add_blacklist) {
            if (isChecked) {
                new AlertDialog.Builder(getContext()).setMessage(getString(R.string.lilithchat_sdk_blacklist_add_tip))
                        .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToBlacklist(buttonView);
                            }
                        }).setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the box. The call is not a press, so it passes the
                        // isPressed check at the top and sends nothing.
                        buttonView.setChecked(!isChecked);
                    }
                }).setCancelable(false).show();
            } else {
                removeFromBlacklist(buttonView);
            }
        } else if (buttonView.getId() == R.id.lilithchat_sdk_cb_mute_notifications) {
            // Type 5 mute goes through the channel member-settings endpoint with a settings array,
            // where the entry of type 1 carries the state; applyGroupDetail reads that same entry
            // back. Example: checking the box sends settings [{type:1, state:1}] together with uid
            // and channelId.
            if(msgType == 5) {
                // The box stays disabled until the response arrives, so a second toggle cannot
                // overlap the pending request.
                buttonView.setEnabled(false);

                // The logged-in user's id is read once and reused in the follow-up settings
                // request inside the callback.
                final long uid = UserSession.getInstance().getUser().userId;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", uid);
                    jsonObject.put("channelId", targetId);
                    JSONArray mutes = new JSONArray();
                    mutes.put(new JSONObject().put("type", 1).put("state", isChecked? 1 : 0));

                    jsonObject.put("settings", mutes);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On success the settings list is requested again so cached settings catch up, the
                // local conversation's receive setting is updated and lists are told to refresh.
                // On failure the box is flipped back, a network error toast is shown and the path,
                // err and desc are logged.
                PacketRequester.sendCommonRequest("/whmp/channel.memSettingUpdate", jsonObject.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject result, int err, String desc) {
                        buttonView.setEnabled(true);
                        if (result != null && err == 0) {
                            ChatApi.sendRequest(ChatApi.channelMemSettingList, targetId, uid);
                            ConversationMessageDao.updateRecvSetting(msgType, targetId, isChecked);
                            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        } else {
                            buttonView.setChecked(!isChecked);
                            ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                            Logger.error("%s failed: %d, %s", "/whmp/channel.memSettingUpdate", err, desc);
                        }
                    }
                });
            }else {
                // Same disable, request and rollback pattern as the type 5 branch, but with a flat
                // recv_msg_setting field.
                buttonView.setEnabled(false);
                final long uid = UserSession.getInstance().getUser().userId;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", uid);
                    // msgType 2 addresses the user by target_uid and uses the user endpoint; every
                    // other type sends group_id to the group endpoint.
                    if (msgType == 2) {
                        jsonObject.put("target_uid", targetId);
                    } else {
                        jsonObject.put("group_id", targetId);
                    }

                    // 1 when checked and 0 when cleared, the same value applyGroupInfo and
                    // applyFriendInfo read to set the box.
                    jsonObject.put("recv_msg_setting", isChecked ? 1 : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String path = msgType == 2 ? "/whmp/user.updateSetting" : "/whmp/group.updateSetting";

                PacketRequester.sendCommonRequest(path, jsonObject.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject result, int err, String desc) {
                        buttonView.setEnabled(true);
                        if (result != null && err == 0) {
                            // The follow-up requests take their ids in different orders:
                            // friendSetting gets (uid, targetId) and groupSetting gets (targetId,
                            // uid).
                            if (msgType == 2) {
                                ChatApi.sendRequest(ChatApi.friendSetting, uid, targetId);
                            } else {
                                ChatApi.sendRequest(ChatApi.groupSetting, targetId, uid);
                            }
                            ConversationMessageDao.updateRecvSetting(msgType, targetId, isChecked);
                            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        } else {
                            buttonView.setChecked(!isChecked);
                            ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                            Logger.error("%s failed: %d, %s", path, err, desc);
                        }
                    }
                });
            }
        } else if (buttonView.getId() == R.id.lilithchat_sdk_cb_sticky_on_top) {
            // Sticky-on-top is stored only in the local conversation record. No server request is
            // made, so there is nothing to roll back.
            ConversationMessageDao.updateStickyByKey(msgType, targetId, isChecked);
            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        }
    }

    @Override
    public void onClick(View v) {
        // This link is wired only when a group's member array exceeds 40. It opens the full member
        // list, since the grid stops at 40 cells.
        if (v.getId() == R.id.lilithchat_sdk_tv_group_members) {
            //群成员查看界面
            GroupMemberListPage.newInstance(getContext(), targetId,msgType).show(true);
        } else if (v.getId() == R.id.lilithchat_sdk_btn_add_friend) {
            //添加好友
            findViewById(R.id.lilithchat_sdk_btn_add_friend).setEnabled(false);
            // On success the button stays disabled so the request is not sent twice; it is
            // re-enabled only when err is nonzero. The body is built by string concatenation from
            // the two numeric ids.
            PacketRequester.sendCommonRequest("/whmp/friend.sendRequest",
                    "{\"uid\": " + UserSession.getInstance().getUser().userId + ", \"request_source\": 4, \"target_uid\": " + targetId + "}",
                    new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject result, int err, String desc) {
                            if (err != 0) {
                                findViewById(R.id.lilithchat_sdk_btn_add_friend).setEnabled(true);
                                ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                            } else {
                                ToastUtils.show(getString(R.string.lilithchat_sdk_request_has_been_sent));
                            }
                        }
                    });
        } else if (v.getId() == R.id.lilithchat_sdk_tv_clear_chat_history) {
            // The confirmation text depends on msgType and embeds groupName, so it shows the name
            // the last loader or rename set.
            new AlertDialog.Builder(getContext()).setMessage(
                    getString(msgType == 2 ? R.string.lilithchat_sdk_clear_friend_chat_history_confirm
                    : R.string.lilithchat_sdk_clear_group_chat_history_confirm, groupName))
                    .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears stored messages, local chat images and the conversation's
                            // content, then closes the storage for this key after clearMessages
                            // has used it. CLEAR_CHAT_HISTORY and a list refresh are posted only
                            // after all local data is gone.
                            ChatMessageStorageManagerCompat.getInstance().clearMessages(MsgStorageKey.create(msgType, targetId));
                            //本地删除ChatImage
                            ChatImageDao.deleteChatImages(msgType, targetId);

                            ConversationMessageDao.clearContent(msgType, targetId);
                            ChatMessageStorageManagerCompat.getInstance().closeStorage(MsgStorageKey.create(msgType, targetId));
                            MessageDispatcher.getInstance().post(Message2.MessageType.CLEAR_CHAT_HISTORY);
                            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                        }
                    }).setNegativeButton(R.string.lilithchat_sdk_cancel, null).setCancelable(false).show();
        } else if (v.getId() == R.id.lilithchat_sdk_group_member_item) {
            // Add and delete cells exist only in type 5 grids, so other types ignore cell clicks
            // here.
            if(msgType != 5) {
                return;
            }
            Object tag = v.getTag();
            // Member cells carry a JSONObject tag, so clicks on them return here.
            if(!(tag instanceof Integer)){
                return;
            }
            Integer addOrDelete = (Integer) tag;
            if(addOrDelete == null){
                return;
            }
            if(addOrDelete.equals(ADD_ITEM_TAG)){
                // Every current member's uid goes to the contact picker as its option list. Its
                // confirm button calls onConfirmClicked in this class.
                List<Long> selectOption = new ArrayList<>();
                for(int i=0;i<members.length();i++){
                    selectOption.add(members.optJSONObject(i).optLong("uid"));
                }
                SelectContactListPage selectPage = new SelectContactListPage(getContext(), false, 1, selectOption);
                selectPage.setOnConfirmClickedListener(this);
                selectPage.show();
            }else if(addOrDelete.equals(DELETE_ITEM_TAG)){
                // The member picker gets the raw members array and reports the chosen uids through
                // onSelectGroupMembers.
                SelectGroupMemberListPage page = new SelectGroupMemberListPage(getContext(), members);
                page.setOnConfirmClickedListener(this);
                page.show();
            }
        } else if (v.getId() == R.id.lilithchat_sdk_rl_edit_group_name) {
            // The storage key tells the rename page which conversation the group belongs to.
            new EditGroupNamePage(getContext(), groupName, MsgStorageKey.create(msgType, targetId)).show();
        } else if (v.getId() == R.id.lilithchat_sdk_btn_exit_gorup) {
            // Leaving a channel: on success the local conversation is deleted, lists refresh, and
            // every page above the bottom one is popped.
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("channelId",targetId);
                jsonObject.put("uid",UserSession.getInstance().getUser().userId);

                PacketRequester.sendCommonRequest("/whmp/channel.quit", jsonObject.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject result, int err, String desc) {
                        if(err==0){
                            ConversationHelper.deleteConversationById(msgType, targetId);
                            MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                            // getPageCount() - 1 leaves only the first page. With 3 pages on the
                            // stack, 2 are popped.
                            getPageManager().popTopNPages(getPageManager().getPageCount() - 1, true);
                            //更新群头像
                            if (members != null) {
                                // true leaves the current user out of the rebuilt avatar, since
                                // they have just left.
                                updateGroupAvatar(true);
                            }
                        }
                    }
                });
            }catch (JSONException e){
                e.printStackTrace();
            }

        } else if(v.getId()==R.id.lilithchat_sdk_iv_add){
            // Starts a new group from this chat. targetId goes into the picker's option list, and
            // only a non-empty confirmed selection creates a channel.
            List<Long> selectOption = new ArrayList<>();
            selectOption.add(targetId);
            SelectContactListPage selectPage = new SelectContactListPage(getContext(), true, 1, null,selectOption);
            selectPage.setOnConfirmClickedListener(new SelectContactListPage.OnSelectContactConfirmClickedListener() {
                @Override
                public void onConfirmClicked(List<Contact> selectedContacts) {
                    if(selectedContacts==null || selectedContacts.size()==0){
                        return;
                    }
                    GroupChannelHelper.createGroupChannel(selectedContacts,getContext());
                }
            });
            selectPage.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the grid for the new orientation and recomputes the height, since the row count
        // depends on spanCount. Example: 12 cells take 3 rows at 4 columns and 2 rows at 8.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            spanCount = 4;
            // Vertical scrolling is turned off. Instead, updateMemberListHeight sizes the
            // RecyclerView to hold every row.
            memberRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {
            //横屏
            spanCount = 8;
            memberRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        updateMemberListHeight();
    }

    @Override
    public void onConfirmClicked(List<Contact> selectedContacts) {
        // A null or empty selection sends nothing.
        if (selectedContacts == null || selectedContacts.size() == 0) {
            return;
        }
        // Invited uids go in members. After a success, channel info is requested again and details
        // are reloaded with needAvatar true, so the group avatar is rebuilt from the new member
        // list.
        JSONArray invites = new JSONArray();
        for(Contact contact : selectedContacts){
            invites.put(contact.uid);
        }

        JSONObject addMemberData = new JSONObject();
        try{
            addMemberData.put("channelId",targetId);
            addMemberData.put("uid",UserSession.getInstance().getUser().userId);
            addMemberData.put("members",invites);

            PacketRequester.sendCommonRequest("/whmp/channel.memAdd", addMemberData.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject result, int err, String desc) {
                    if(err==0) {
                        ChatApi.sendRequest(ChatApi.channelInfo, targetId);
                        loadGroupDetails(true);
                    }else if(err!=500){
                        ToastUtils.show(desc);
                    }
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveMessage(Message2 message) {
        // The payload is read as the new name string, and a null payload is ignored.
        final String newGroupName = (String) message.data;
        if (newGroupName == null) {
            return;
        }
        // Listeners are called on background threads; the view changes on the UI thread.
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // groupName is updated too, so the clear-history dialog and EditGroupNamePage use
                // the new name.
                groupName = newGroupName;
                editGroupNameText.setText(newGroupName);
            }
        });
    }

    @Override
    public void onSelectGroupMembers(List<Long> selectUids) {
        // A null or empty selection removes no one.
        if(selectUids == null || selectUids.size() == 0){
            return;
        }
        JSONArray removes = new JSONArray();
        for(Long uid : selectUids){
            removes.put(uid);
        }

        JSONObject removeMember = new JSONObject();
        try{
            removeMember.put("channelId",targetId);
            removeMember.put("uid",UserSession.getInstance().getUser().userId);
            removeMember.put("members",removes);

            PacketRequester.sendCommonRequest("/whmp/channel.memRemove", removeMember.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject result, int err, String desc) {
                    // Channel info is requested again and details are reloaded whatever err is, so
                    // the grid follows the server's member list either way.
                    ChatApi.sendRequest(ChatApi.channelInfo, targetId);
                    loadGroupDetails(true);
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in the constructor, so the dispatcher stops calling this page
        // after it is destroyed.
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.GROUP_NAME_CHANGED, this);
    }

    @Override
    public void onShown() {
        super.onShown();

        // The values written by newInstance are read on every show, and the grid flags are reset,
        // before any loader starts.
        msgType = getBundle().getInt("param_msg_type");
        targetId = getBundle().getLong("param_target_id");
        showMembers = true;
        showAddButton = true;
        isOwner =false;

        // Three load paths: type 2 loads user data and shows the blacklist row, type 5 loads
        // channel details, and every other type loads group info.
        if (msgType == 2) {
            addBlacklistLayout.setVisibility(View.VISIBLE);
            loadFriendInfo();
        } else {
            addBlacklistLayout.setVisibility(View.GONE);
            if (msgType == 5) {
                loadGroupDetails(false);
            } else {
                loadGroupInfo();
            }
        }

        // Type 5 shows the rename and exit rows and sets showMembers false, which hides
        // containerLayout a few lines below.
        if (msgType == 5) {
            showMembers = false;
            editGroupNameLayout.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
        } else {
            editGroupNameLayout.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
        }

        containerLayout.setVisibility(showMembers ? View.VISIBLE : View.GONE);

        // Same grid setup as onConfigurationChanged, chosen from the current orientation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            spanCount = 4;
            memberRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }else{
            //横屏
            spanCount = 8;
            memberRecycler.setLayoutManager(new GridLayoutManager(getContext(), spanCount, GridLayoutManager.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        // A fresh adapter is set on each show. The apply methods call notifyDataSetChanged on it,
        // so it must exist before their main-thread runnables run.
        adapter = new MemberAdapter();
        memberRecycler.setAdapter(adapter);

    }

    //单聊信息的请求
    private void loadFriendInfo() {
        // Five loads run together: user settings, user info, the local conversation, whether
        // targetId is in the chat list, and the blacklist state. The network ones yield null on
        // error through createJsonCallback.
        final long uid = UserSession.getInstance().getUser().userId;

        Task2.all(
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.groupBasicInfo(uid, targetId, false, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.groupMemberInfo(targetId, false, true, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<ConversationMessage>() {
                    @Override
                    public void load(ValueCallback2<ConversationMessage> callback) {
                        // Reads the local conversation directly. It is null when none is stored,
                        // which the apply methods treat as not sticky.
                        callback.accept(ConversationMessageDao.findConversation(msgType, targetId));
                    }
                }),
                Task2.from(new Loader<Boolean>() {
                    @Override
                    public void load(final ValueCallback2<Boolean> callback) {
                        ChatApi.chatList(UserSession.getInstance().getUser().userId, false, false, new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result, boolean fromCache, int contentId, int err, String desc) {
                                // isFriend defaults to true on a request error or a missing list,
                                // so the add-friend button appears only when the list loaded and
                                // targetId is absent from it. Example: a list with uids 7 and 9
                                // and targetId 8 yields false.
                                boolean isFriend = true;
                                if (err != 0) {
                                    callback.accept(isFriend);
                                    return;
                                }

                                JSONArray friendArray = result.optJSONArray("list");
                                if (friendArray == null) {
                                    callback.accept(isFriend);
                                    return;
                                }

                                for (int i = 0; i < friendArray.length(); i++) {
                                    JSONObject friendObj = friendArray.optJSONObject(i);
                                    if (targetId == friendObj.optLong("uid")) {
                                        callback.accept(isFriend);
                                        return;
                                    }
                                }

                                callback.accept(false);
                            }
                        });
                    }
                }),

                //是否已加入黑名单
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.friendInfo(uid, targetId, false, createJsonCallback(callback));
                    }
                })
        ).then(new ResultMapper<Object[]>() {
            @Override
            public Object[] apply(final Object[] results) {
                // Results are cast by position, in the order the tasks were passed to Task2.all.
                // Reordering the tasks means reordering these casts.
                final JSONObject settings = (JSONObject) results[0];
                final JSONObject userInfo = (JSONObject) results[1];
                final ConversationMessage conversationMessage = (ConversationMessage) results[2];
                final Boolean isFriend = (Boolean) results[3];
                final JSONObject friendInfo = (JSONObject) results[4];
                // Views are touched only inside the posted runnable, on the main thread.
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loads may finish after the page is detached; in that case nothing is
                        // touched.
                        if (!isAttached()) {
                            return;
                        }
                        showContent();
                        applyFriendInfo(settings, userInfo, conversationMessage, isFriend, friendInfo);
                    }
                });
                return null;
            }
        });
    }

    //群聊信息的请求
    private void loadGroupInfo() {
        // Four loads run together. The member list comes from a raw group.members request that
        // passes null on error, which leaves members unchanged.
        final long uid = UserSession.getInstance().getUser().userId;

        Task2.all(
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.friendDetail(targetId, uid, false, false, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.paBasicInfo(targetId, false, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<ConversationMessage>() {
                    @Override
                    public void load(ValueCallback2<ConversationMessage> callback) {
                        callback.accept(ConversationMessageDao.findConversation(msgType, targetId));
                    }
                }),
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(final ValueCallback2<JSONObject> callback) {
                        PacketRequester.sendCommonRequest("/whmp/group.members",
                                "{\"group_id\": " + getBundle().getLong("param_target_id") + "}", new ResponseCallback() {
                                    @Override
                                    public void onResponse(final JSONObject result, int err, String desc) {
                                        if (err == 0) {
                                            callback.accept(result);
                                        } else {
                                            callback.accept(null);
                                        }
                                    }
                                });
                    }
                })
        ).then(new ResultMapper<Object[]>() {
            @Override
            public Object[] apply(final Object[] results) {
                // Positions follow the task order: settings, group info, conversation, member
                // list.
                final JSONObject settings = (JSONObject) results[0];
                final JSONObject info = (JSONObject) results[1];
                final ConversationMessage conversationMessage = (ConversationMessage) results[2];
                final JSONObject memberList = (JSONObject) results[3];
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAttached()) {
                            return;
                        }
                        showContent();
                        applyGroupInfo(settings, info, conversationMessage, memberList);
                    }
                });
                return null;
            }
        });
    }

    private boolean showMembers;
    private boolean showAddButton;
    private boolean isOwner;

    /**
     * Sets the RecyclerView's height to rows times item height. It computes the cell count the
     * same way as MemberAdapter.getItemCount, so the two must change together. It returns early
     * until members is loaded.
     */
    private void updateMemberListHeight(){
        if(members==null){
            return;
        }
        int itemCount = 0;
        if (members != null) {
            // Type 5 appends action cells. Example: 10 members with owner and add button give 12
            // cells, and without owner 11. 39 members give 40 cells (one extra slot), and 40 or
            // more members are capped at 40.
            if (msgType == 5) {
                if (members.length() < 40) {
                    if (members.length() == 39) {
                        if (!showAddButton) {
                            itemCount = members.length();
                        } else {
                            itemCount = members.length() + 1;
                        }
                    } else if (showAddButton && isOwner) {
                        itemCount = members.length() + 2;
                    } else if (!showAddButton) {
                        itemCount = members.length();
                    } else {
                        itemCount = members.length() + 1;
                    }
                } else {
                    itemCount = 40;
                }
            } else {
                // Other types have no action cells and are capped at 40 members.
                if (members.length() <= 40) {
                    itemCount = members.length();
                } else {
                    itemCount = 40;
                }
            }
        }
        float height = getResources().getDimension(R.dimen.lilithchat_sdk_group_info_page_recycler_item_height);

        ViewGroup.LayoutParams layoutParams = memberRecycler.getLayoutParams();
        // The item height is truncated to int before multiplying. Example: 13 cells at 4 columns
        // gives ceil(3.25) = 4 rows, so the height is 4 item heights.
        layoutParams.height = (int) height * (int)Math.ceil(itemCount * 1.0f / spanCount);
        memberRecycler.setLayoutParams(layoutParams);
    }

    /**
     * Three loads for the type 5 channel: member settings, channel info with name and members, and
     * the local conversation. onShown passes needAvatar false, while member add and remove pass
     * true so the shared avatar is recomputed.
     */
    private void loadGroupDetails(final boolean needAvatar) {
        final long uid = UserSession.getInstance().getUser().userId;

        Task2.all(
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.userSettings(targetId, uid, false, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<JSONObject>() {
                    @Override
                    public void load(ValueCallback2<JSONObject> callback) {
                        ChatApi.targetBasicInfo(targetId, false, createJsonCallback(callback));
                    }
                }),
                Task2.from(new Loader<ConversationMessage>() {
                    @Override
                    public void load(ValueCallback2<ConversationMessage> callback) {
                        callback.accept(ConversationMessageDao.findConversation(msgType, targetId));
                    }
                })
        ).then(new ResultMapper<Object[]>() {
            @Override
            public Object[] apply(final Object[] results) {
                // Positions follow the three tasks above.
                final JSONObject settings = (JSONObject) results[0];
                final JSONObject info = (JSONObject) results[1];
                final ConversationMessage conversationMessage = (ConversationMessage) results[2];

                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAttached()) {
                            return;
                        }
                        showContent();
                        applyGroupDetail(settings, info, conversationMessage, needAvatar);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Members with no uid, or with uid 0, are skipped. With excludeSelf false, every remaining member
     * contributes to the avatar. With excludeSelf true (after leaving), everyone but the current user
     * does. This must only run after members has been loaded.
     */
    private void updateGroupAvatar(boolean excludeSelf){
        List<Long> uids = new ArrayList<>();
        for(int i = 0; i < members.length(); ++i) {
            JSONObject member = members.optJSONObject(i);
            if(member!=null){
                Long mid = member.optLong("uid");
                if (mid != 0) {
                    if(excludeSelf) {
                       if(mid != UserSession.getInstance().getUser().userId){
                           uids.add(mid);
                       }
                    }else{
                        uids.add(mid);
                    }
                }
            }
        }
        // The combined URL built from the remaining uids is sent as extra.avatar to
        // channel.infoUpdate. On success channel info is requested again so cached info matches.
        String avatarUrl = GroupChannelHelper.joinAvatarUrls(uids);
        JSONObject extraData = new JSONObject();
        try{
            extraData.put("avatar", avatarUrl);

            JSONObject avatarData = new JSONObject();
            avatarData.put("channelId",targetId);
            avatarData.put("uid",UserSession.getInstance().getUser().userId);
            avatarData.put("extra",extraData);

            PacketRequester.sendCommonRequest("/whmp/channel.infoUpdate", avatarData.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject result, int err, String desc) {
                    if(err==0){
                        ChatApi.sendRequest(ChatApi.channelInfo, targetId);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header, the mute and sticky boxes and, except when msgType is 4, the member grid.
     * Each part is skipped when its load returned null.
     */
    private void applyGroupInfo(final JSONObject settings, final JSONObject groupInfo, final ConversationMessage conversationMessage, final JSONObject memberList) {
        if (groupInfo != null) {
            groupName = groupInfo.optString("group_name");
            avatarUrl = groupInfo.optString("group_avatar_url");

            nameText.setVisibility(View.VISIBLE);
            nameText.setText(groupName);

            ImageLoader.display(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
        }

        if (settings != null) {
            muteCheckBox.setEnabled(true);
            // recv_msg_setting 1 checks the mute box. Any other value, or a missing key, for which
            // optInt gives 0, clears it.
            muteCheckBox.setChecked(settings.optInt("recv_msg_setting") == 1);
        }

        stickyCheckBox.setEnabled(true);
        // With no local conversation, the box shows not sticky.
        stickyCheckBox.setChecked(conversationMessage != null && conversationMessage.isSticky);

        if(msgType != 4) {
            groupMemberLayout.setVisibility(View.VISIBLE);

            if (memberList != null) {
                // members is replaced only when the member request succeeded; a failed request
                // keeps the previous array.
                members = memberList.optJSONArray("list");
                adapter.notifyDataSetChanged();

                if(members != null){
                    // Above 40 members the grid is full, so the link to the full member list is
                    // shown and wired to onClick.
                    if(members.length() > 40){
                        groupMembersText.setVisibility(View.VISIBLE);
                        groupMembersText.setOnClickListener(this);
                    }else{
                        groupMembersText.setVisibility(View.GONE);
                    }
                    updateMemberListHeight();
                }
            }
        } else {
            groupMemberLayout.setVisibility(View.GONE);
        }
    }

    private void applyGroupDetail(final JSONObject settings, final JSONObject groupInfo, final ConversationMessage conversationMessage, final boolean needAvatar){
        // This local members shadows the field. The field is replaced only when the response holds
        // an array, so a failed info load keeps the old one.
        JSONArray members = null;

        if (groupInfo != null) {
            members = groupInfo.optJSONArray("members");
            groupName = groupInfo.optString("name");
            if (groupName != null) {
                // The name is written to the conversation record and broadcast as
                // GROUP_NAME_CHANGED, which this page also receives in onReceiveMessage.
                editGroupNameText.setText(groupName);
                ConversationMessageDao.updateSenderName(msgType, targetId, groupName);
                MessageDispatcher.getInstance().post(Message2.MessageType.GROUP_NAME_CHANGED, groupName);
            }
            if (avatarView != null && avatarUrl != null) {
                ImageLoader.display(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
            }
        }

        muteCheckBox.setEnabled(true);
        if (settings != null) {
            // Only entries of type 1 set the box, and if several match, the last one wins. A
            // missing settings array leaves the box as it was.
            JSONArray muteState = settings.optJSONArray("settings");
            if(muteState != null){
                final int count = muteState.length();
                for(int i=0;i<count;i++){
                    JSONObject data = muteState.optJSONObject(i);
                    if (data != null && data.optInt("type") == 1) {
                        muteCheckBox.setChecked(data.optInt("state") == 1);
                    }
                }
            }
        }

        stickyCheckBox.setEnabled(true);
        stickyCheckBox.setChecked(conversationMessage!=null && conversationMessage.isSticky);

        groupMemberLayout.setVisibility(View.VISIBLE);
        if(members != null){
            this.members = members;
            final List<Long> userIds = new ArrayList<>();
            List<UserBasicInfo> idList = new ArrayList<>();
            for(int i=0;i<members.length();i++){
                JSONObject member = members.optJSONObject(i);
                // isOwner is set only when a member with role 1 is the current user. Nothing here
                // clears it; onShown resets it on each show.
                if(member.optInt("role")==1 && member.optLong("uid")==UserSession.getInstance().getUser().userId){
                    isOwner = true;
                }
                UserBasicInfo userInfo = new UserBasicInfo();
                userInfo.userId = member.optLong("uid");
                userIds.add(userInfo.userId);
                idList.add(userInfo);
            }
            // Missing profiles are fetched into UserBasicInfoCache before the grid refreshes,
            // because bindItem reads type 5 names and avatars from that cache.
            UserBasicInfoCache.getInstance().fetchMissingInfos(idList, true, new UserBasicInfoCache.CompletionCallback() {
                @Override
                public void onDone() {
                    // The conversation avatar is rebuilt from all member uids, stored locally and
                    // lists refreshed. Then the grid, the members link and the height are updated,
                    // and the server avatar changes only when needAvatar is true.
                    final String avatarUrl = GroupChannelHelper.joinAvatarUrls(userIds);
                    ChatApi.sendRequest(ChatApi.channelInfo, targetId);
                    ConversationMessageDao.updateAvatarUrl(msgType, targetId, avatarUrl);
                    MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                    adapter.notifyDataSetChanged();
                    if(ChatInfoPage.this.members != null){
                        if(ChatInfoPage.this.members.length() > 40){
                            groupMembersText.setVisibility(View.VISIBLE);
                            groupMembersText.setOnClickListener(ChatInfoPage.this);

                        }else{
                            groupMembersText.setVisibility(View.GONE);
                        }
                        updateMemberListHeight();
                    }
                    if(needAvatar) {
                        updateGroupAvatar(false);
                    }
                }
            });
        }

    }

    /**
     * Grid of member cells, plus trailing add and delete cells for type 5. It binds from the
     * page's members field and flags.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MemberViewHolder(
                    getContext().getLayoutInflater().inflate(
                            R.layout.lilithchat_sdk_group_member_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // Action cells are found by distance from the end: with owner and add button, the last
            // cell is delete and the one before it is add. Example: 10 members give 12 cells, with
            // add at position 10 and delete at 11. With 39 members there are 40 cells, so
            // positions 38 and 39 are add and delete and bindItem covers 0 to 37.
            int count = getItemCount();
            if(msgType == 5){
                if (showAddButton && isOwner){
                    if (position == count - 1) { // 删除图标
                        holder.root.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_delete));
                        holder.nickname.setText("");
                        holder.root.setTag(DELETE_ITEM_TAG);
                    } else if (position == count - 2) { // 添加图标
                        holder.root.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_add));
                        holder.nickname.setText("");
                        holder.root.setTag(ADD_ITEM_TAG);
                    } else {
                        bindItem(holder, position);
                    }
                }else if (showAddButton) {
                    // Non-owners get only the add cell, in the last position.
                    if (position == count - 1) {
                        holder.root.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
                        holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.lilithchat_sdk_group_detail_icon_add));
                        holder.nickname.setText("");
                        holder.root.setTag(ADD_ITEM_TAG);
                    } else {
                        bindItem(holder, position);
                    }
                } else {
                    bindItem(holder, position);
                }

            }else{
                bindItem(holder, position);
            }
        }

        private void bindItem(MemberViewHolder holder, int position){
            // position indexes members directly, so action cells must sit after every bound
            // member.
            JSONObject item = members.optJSONObject(position);
            holder.root.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
            // Type 5 members are bound by uid, with name and avatar taken from the cache; other
            // types read avatar_url and nickname from the member JSON.
            if(msgType == 5){
                long uid = item.optLong("uid");
                // A member whose profile is not cached gets the default avatar and an empty
                // nickname.
                UserBasicInfo userBasicInfo = UserBasicInfoCache.getInstance().getUserBasicInfo(uid);
                if(userBasicInfo != null){
                    ImageLoader.displayRecycled(holder.avatar, userBasicInfo.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                    holder.nickname.setText(userBasicInfo.nickname);
                }else{
                    ImageLoader.displayRecycled(holder.avatar, "", R.drawable.lilithchat_sdk_user_default_avatar);
                    holder.nickname.setText("");
                }
            }else{
                ImageLoader.displayRecycled(holder.avatar,  item.optString("avatar_url"), R.drawable.lilithchat_sdk_user_default_avatar);
                holder.nickname.setText(item.optString("nickname"));
            }
            // The member JSON becomes the tag, which onClick's Integer check passes over.
            holder.root.setTag(item);
        }

        @Override
        public int getItemCount() {
            // Must return the same count as updateMemberListHeight, or the sized height and the
            // bound cells will not match.
            int count = 0;
            if (members != null) {
                if(msgType == 5){
                    if (members.length() < 40) {
                        if(members.length() == 39){
                            if(!showAddButton){
                                count = members.length();
                            }else{
                                count = members.length() + 1;
                            }
                        }else{
                            if (showAddButton && isOwner){
                                count = members.length() + 2;
                            }else if(!showAddButton){
                                count = members.length();
                            } else {
                                count = members.length() + 1;
                            }
                        }
                    } else {
                        count = 40;
                    }
                } else {
                    if (members.length() <= 40) {
                        count = members.length();
                    } else {
                        count = 40;
                    }
                }
            }
            return count;
        }

        class MemberViewHolder extends RecyclerView.ViewHolder {

            View root;
            ImageView avatar;
            TextView nickname;

            public MemberViewHolder(View itemView) {
                super(itemView);

                root = itemView;
                avatar = (ImageView) itemView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                nickname = (TextView) itemView.findViewById(R.id.lilithchat_sdk_tv_nickname);

                // Every cell's clicks go to the page's onClick, which tells action cells from
                // member cells by their tag.
                root.setOnClickListener(ChatInfoPage.this);
            }
        }
    }

    /**
     * Adapts a cached-response callback into a Task2 value: a nonzero err yields null, otherwise
     * the result. Every apply method must therefore handle null for each network value. fromCache
     * and contentId are not used.
     */
    private sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject> createJsonCallback(final ValueCallback2<JSONObject> callback) {
        return new sh.lilith.lilithchat.net.cache.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, boolean fromCache, int contentId, int err, String desc) {
                if (err != 0) {
                    callback.accept(null);
                    return;
                }
                callback.accept(result);
            }
        };
    }

    /**
     * For msgType 2, the nickname goes into groupName and the lower name text, and isFriend
     * decides which action button shows.
     */
    private void applyFriendInfo(final JSONObject settings, final JSONObject userInfo, final ConversationMessage conversationMessage, final boolean isFriend, final JSONObject friendInfo) {
        if (userInfo != null) {
            groupName = userInfo.optString("nickname");
            avatarUrl = userInfo.optString("avatar_url");

            nameBottomText.setText(groupName);
            nameBottomText.setVisibility(View.VISIBLE);

            ImageLoader.display(avatarView, avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar_big);
        }

        if (settings != null) {
            muteCheckBox.setEnabled(true);
            muteCheckBox.setChecked(settings.optInt("recv_msg_setting") == 1);
        }

        stickyCheckBox.setEnabled(true);
        stickyCheckBox.setChecked(conversationMessage != null && conversationMessage.isSticky);

        blacklistCheckBox.setEnabled(true);
        // Non-friends get the add-friend button, which is wired to onClick, and the create-group
        // button is hidden; friends get the create-group button.
        if (!isFriend) {
            final View addFriendButton = findViewById(R.id.lilithchat_sdk_btn_add_friend);
            addFriendButton.setVisibility(View.VISIBLE);
            addFriendButton.setOnClickListener(this);

            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        if(friendInfo != null) {
            // Any nonzero is_added checks the blacklist box. This setChecked is not a press, so
            // onCheckedChanged sends nothing.
            isAdded = friendInfo.optInt("is_added") != 0;
            blacklistCheckBox.setChecked(isAdded);
        }
    }

    /**
     * On success the item repository is refreshed and the blacklist state requested again. err 2
     * shows the blacklist-limit message and other errors show a network error.
     */
    private void addToBlacklist(final CompoundButton buttonView) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UserSession.getInstance().getUser().userId);
            jsonObject.put("black_uid", targetId);

            PacketRequester.sendCommonRequest("/whmp/blacklist.add", jsonObject.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject result, int err, String desc) {
                    if (err == 0) {
                        ItemRepository.getInstance().refresh(true);
                        ChatApi.sendRequest(ChatApi.blacklistIsAdded, UserSession.getInstance().getUser().userId, targetId);
                    } else if (err == 2) {
                        // The box is flipped from its state at response time, undoing the user's
                        // toggle.
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastUtils.show(getString(R.string.lilithchat_sdk_blacklist_max_count));
                    } else {
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same refresh-on-success pattern as addToBlacklist. Every error flips the box back and shows
     * a network error.
     */
    private void removeFromBlacklist(final CompoundButton buttonView) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UserSession.getInstance().getUser().userId);
            jsonObject.put("black_uid", targetId);

            PacketRequester.sendCommonRequest("/whmp/blacklist.remove", jsonObject.toString(), new ResponseCallback() {
                @Override
                public void onResponse(JSONObject result, int err, String desc) {
                    if (err == 0) {
                        ItemRepository.getInstance().refresh(true);
                        ChatApi.sendRequest(ChatApi.blacklistIsAdded, UserSession.getInstance().getUser().userId, targetId);
                    } else {
                        buttonView.setChecked(!buttonView.isChecked());
                        ToastUtils.show(getString(R.string.lilithchat_sdk_network_error));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The way to create the page: type and target go into the bundle under the keys onShown reads,
     * so the key strings must match.
     */
    public static ChatInfoPage newInstance(PageActivity pageActivity, int msgType, long targetId) {
        ChatInfoPage page = new ChatInfoPage(pageActivity);
        Bundle bundle = page.getBundle();
        bundle.putInt("param_msg_type", msgType);
        bundle.putLong("param_target_id", targetId);
        return page;
    }

}

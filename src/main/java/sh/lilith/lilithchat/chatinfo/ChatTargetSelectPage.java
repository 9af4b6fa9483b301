/*
 * Lists the conversations a message can be forwarded to and, when one is tapped, sends the stored
 * message there and opens that chat. A factory method puts the message type, content and extension
 * JSON in the page bundle and sets the filter flags. onShow attaches a fresh adapter and starts
 * loadMessages, which reads and filters conversations on a background thread. Back on the UI
 * thread it swaps in the list, sorts it, refreshes the adapter and shows either the list or an
 * empty state. The messages list is shared by the adapter and onItemClick and is only replaced on
 * the UI thread.
 */
package sh.lilith.lilithchat.chatinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.ListViewPage;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.b.items.ItemRepository;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 转发消息的目标选择页面
 */
public class ChatTargetSelectPage extends ListViewPage {


    /**
     * Bundle keys for the pending message: NAME_KEY holds the message type, ICON_URL_KEY the
     * content text and EXT_CONTENT_KEY the extension JSON as a string, written by create and
     * createFiltered and read back in onItemClick.
     */
    private static final String NAME_KEY = ChatTargetSelectPage.class.getName() + "_key_name";
    private static final String ICON_URL_KEY = ChatTargetSelectPage.class.getName() + "_key_iconurl";
    private static final String EXT_CONTENT_KEY = ChatTargetSelectPage.class.getName() + "_key_extcontent";

    // 控制显示哪些类型的对话，默认全部显示
    private boolean includeStrangers = true;
    /**
     * Controls type 5 conversations, while includeStrangers controls type 2.
     */
    private boolean includeNotices = true;
    private boolean mentionAll = false;
    /**
     * Applies only to conversation types 1 and 4; other types ignore it.
     */
    private List<Long> allowedSenderIds; // null for no filtering

    private MessageListAdapter adapter;
    /**
     * Replaced as a whole by loadMessages on the UI thread; the adapter and onItemClick both index
     * it by position, so they agree on order after sortMessages.
     */
    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();


    private ChatTargetSelectPage(PageActivity activity) {
        super(activity);
    }

    /**
     * 数据来源
     */
    private void loadMessages() {
        // The DAO read and filtering run off the UI thread, and only the finished list is handed
        // back, so the adapter never sees a half-built list.
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<ConversationMessage> filtered = new ArrayList<ConversationMessage>();
                List<ConversationMessage> loaded = ConversationMessageDao.loadAvailableMessages();
                for (ConversationMessage message : loaded) {
                    // Types 1 and 4 pass through the sender filter when allowedSenderIds is set;
                    // type 2 is kept only when strangers are included and the sender is not in
                    // ItemRepository; type 5 only when notices are included; any other type is
                    // dropped.
                    switch (message.msgType) {
                        case 1:
                        case 4:
                            if (ChatTargetSelectPage.this.allowedSenderIds != null) {
                                if (ChatTargetSelectPage.this.allowedSenderIds.contains(message.senderId)) {
                                    filtered.add(message);
                                }
                            }
                            else {
                                filtered.add(message);
                            }
                            break;
                        case 2:
                            if (ChatTargetSelectPage.this.includeStrangers) {
                                if (!ItemRepository.getInstance().containsId(message.senderId)) {
                                    filtered.add(message);
                                }
                            }
                            break;
                        case 5:
                            if (ChatTargetSelectPage.this.includeNotices) {
                                filtered.add(message);
                            }
                            break;
                    }
                }
                BackgroundExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatTargetSelectPage.this.messages = filtered;

                        // !! Important: Sort messages according to their sticky status and timestamp.
                        sortMessages();

                        ChatTargetSelectPage.this.adapter.notifyDataSetChanged();
                        // Runs after notifyDataSetChanged because it decides from the adapter's
                        // count, which is now the new list size.
                        updateEmptyState();
                    }
                });
            }
        });
    }

    /**
     * Shows the no-messages error view for an empty list; otherwise switches to the content view
     * only if it is not already showing.
     */
    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            showErrorOnUiThread(R.string.lilithchat_sdk_no_messages, false, 0, R.drawable.lilithchat_sdk_icon_no_data);
        }
        else if (!isContentVisible()) {
            showContent();
        }
    }

    /**
     * Puts sticky conversations first, then newest timestamp first within each group. Example: A
     * sticky at 100, B not sticky at 500, C sticky at 300 sorts to C, A, B.
     */
    private void sortMessages() {
        if (messages.size() > 1) {
            Collections.sort(messages, new Comparator<ConversationMessage>() {
                @Override
                public int compare(ConversationMessage left, ConversationMessage right) {
                    int lhs = left.isSticky ? 1 : 0;
                    int rhs = right.isSticky ? 1 : 0;
                    if (lhs > rhs) return -1;
                    if (lhs < rhs) return 1;

                    long leftTimestamp = left.timestamp;
                    long rightTimestamp = right.timestamp;
                    if (leftTimestamp > rightTimestamp) return -1;
                    if (leftTimestamp < rightTimestamp) return 1;
                    return 0;
                }
            });
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position maps straight into messages because the adapter serves this same list.
        ConversationMessage message = messages.get(position);
        if (message == null) {
            return;
        }

        // Target key from the conversation's type and sender id, used by both the mention message
        // and the shared message.
        MsgStorageKey key = MsgStorageKey.create(message.msgType, message.senderId);
        // 向目标发送 @全体成员 消息
        if (mentionAll){
            try {
                final String title = new JSONObject(getBundle().getString(EXT_CONTENT_KEY)).optString("title");
                String mentionText = String.format("%s %s", getResources().getString(R.string.lilithchat_sdk_mention_all_members), title);
                JSONObject ext = new JSONObject();
                ext.put("chat_mention_all_members", true);
                ext.put("chat_mention_all_members_with_share_message", true);
                ChatMessage chatMessage = ChatMessage.makeSentChatMessage(key, UserSession.getInstance().getUser().userId, 1, mentionText, ext);

                // Name and avatar fall back to empty strings when no conversation is found.
                ConversationMessage conversationMessage = ConversationMessageDao.findConversation(message.msgType, key.targetId);
                String name = "";
                String avatar = "";
                if (conversationMessage != null){
                    name = conversationMessage.senderName;
                    avatar = conversationMessage.avatarUrl;

                }
                ChatMessageBroker.getInstance().sendMessage(chatMessage, name, avatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 消息分享
        try {
            // Rebuilds the forwarded message from the values the factory method stored, with the
            // current user as sender.
            int type = getBundle().getInt(NAME_KEY);
            String content = getBundle().getString(ICON_URL_KEY);
            JSONObject json = new JSONObject(getBundle().getString(EXT_CONTENT_KEY));
            // 将要转发的消息内容更新到目标 conversation.
            ChatMessage chatMessage = ChatMessage.makeSentChatMessage(key, UserSession.getInstance().getUser().userId, type, content, json);

            // Unlike the mention branch, name and avatar stay null when no conversation is found.
            String name = null;
            String avatar = null;
            ConversationMessage conversationMessage = ConversationMessageDao.findConversation(message.msgType, message.senderId);
            if (conversationMessage != null){
                name = conversationMessage.senderName;
                avatar = conversationMessage.avatarUrl;
            }
            ChatMessageBroker.getInstance().sendMessage(chatMessage, name, avatar);

            ChatPage.newInstance(getContext(), key, name, avatar, null).show(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onShow() {
        super.onShow();
        setSubtitleRes(R.string.lilithchat_sdk_select_target_title);

        // A new adapter and a reload on every show keep the list current; the adapter must exist
        // before the load callback notifies it.
        adapter = new MessageListAdapter();
        getListView().setAdapter(adapter);

        loadMessages();
    }

    /**
     * Builds an unfiltered page: strangers and notices included, no mention, no sender filter;
     * content must be non-null because its string form is stored.
     */
    public static ChatTargetSelectPage create(PageActivity activity, int msgType, String msgContent, JSONObject content) {
        ChatTargetSelectPage page = new ChatTargetSelectPage(activity);
        // 保存内容，选择目标后用到
        Bundle bundle = page.getBundle();
        bundle.putInt(NAME_KEY, msgType);
        bundle.putString(ICON_URL_KEY, msgContent);
        bundle.putString(EXT_CONTENT_KEY, content.toString());
        return page;
    }

    // 过滤的ChatTargetSelectPage的创建
    public static ChatTargetSelectPage createFiltered(PageActivity activity,
                                                      int msgType, String content, boolean includeStrangers, boolean includeNotices,
                                                      boolean mentionAll, List<Long> allowedSenderIds,JSONObject ext) {
        // Stores the same bundle values as create, plus the filter flags; allowedSenderIds is kept
        // as the given reference, and null disables sender filtering.
        ChatTargetSelectPage page = new ChatTargetSelectPage(activity);
        // 保存内容，选择目标后用到
        Bundle bundle = page.getBundle();
        bundle.putInt(NAME_KEY, msgType);
        bundle.putString(ICON_URL_KEY, content);
        bundle.putString(EXT_CONTENT_KEY, ext.toString());
        page.includeStrangers = includeStrangers;
        page.includeNotices = includeNotices;
        page.mentionAll = mentionAll;
        page.allowedSenderIds = allowedSenderIds;
        return page;
    }

    private class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View listItem = view;
            ViewHolder holder;
            // New rows inflate the common layout, inflate its content stub once and cache child
            // views in a ViewHolder tag; recycled rows reuse that holder.
            if (listItem == null) {
                holder = new ViewHolder();
                listItem = LayoutInflater.from(getContext()).inflate(
                        R.layout.lilithchat_sdk_common_list_item, viewGroup, false);
                ViewStub stub = (ViewStub) listItem.findViewById(R.id.lilithchat_sdk_vs_content);
                stub.inflate();

                holder.avatarView = (ImageView) listItem.findViewById(R.id.lilithchat_sdk_iv_avatar);
                holder.titleView = (TextView) listItem.findViewById(R.id.lilithchat_sdk_tv_title);
                holder.subtitleView = (TextView) listItem.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                holder.actionButton = (Button) listItem.findViewById(R.id.lilithchat_sdk_btn_action);
                // The action button is hidden on every row; the subtitle view is cached but never
                // filled.
                holder.actionButton.setVisibility(View.GONE);

                listItem.setTag(holder);

            } else {
                holder = (ViewHolder) listItem.getTag();
            }

            ConversationMessage message = (ConversationMessage) getItem(i);
            if (message != null) {
                // Both branches set the view, so a recycled row never keeps the previous
                // conversation's avatar or name.
                if (message.avatarUrl != null) {
                    BitmapHelper.display(holder.avatarView, message.avatarUrl);
                } else {
                    holder.avatarView.setImageDrawable(null);
                }
                if (message.senderName != null) {
                    holder.titleView.setText(message.senderName);
                } else {
                    holder.titleView.setText("");
                }
            }
            return listItem;
        }

        private class ViewHolder {
            private ImageView avatarView;
            private TextView titleView;
            private TextView subtitleView;
            private Button actionButton;
        }
    }
}

/*
 * Shows the signed-in user's recent conversations as a list that follows dispatcher events.
 * Construction attaches the adapter, registers for eight message types and starts a load.
 * loadConversations reads rows from the DAO on a background thread, swaps them in on the UI
 * thread, sorts them sticky-first and then newest-first, and posts the total unread count. Events
 * and taps edit the shared conversations list in place, re-sort it and redraw the adapter. Sticky
 * and unread changes are written to the database on background threads, and a load refreshes names
 * and avatars from the server at most once per fifteen minutes.
 */
package sh.lilith.lilithchat.conversation;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationHelper;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.page.InnerStatePage;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.IChatMessageRange;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.chatinfo.ChatPage;
import sh.lilith.lilithchat.main.page.conversation.ConversationListAdapter;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.UserDataSync;
import sh.lilith.lilithchat.session.UserSession;
import sh.lilith.lilithchat.functional.ResultMapper;
import sh.lilith.lilithchat.functional.Task2;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;

@InsertPageLayoutByName(value = "lilithchat_sdk_page_common_listview", parent = "lilithchat_sdk_layout_content_container")
public class ConversationListPage extends InnerStatePage implements AdapterView.OnItemClickListener, AdapterView
        .OnItemLongClickListener, MessageListener {
    /**
     * Prefixed with the class name so the saved list position does not clash with other keys in
     * the same state bundle.
     */
    private static final String LISTVIEW_STATE_KEY = ConversationListPage.class.getName() + "_listview_state";
    /**
     * Shared by every instance; the comparator holds no state, so one copy is enough.
     */
    private static ConversationComparator comparator = new ConversationComparator();

    @InjectViewByName(value = "lilithchat_sdk_lv_general_list", listenerTypes = {AdapterView.OnItemClickListener.class, AdapterView.OnItemLongClickListener.class})
    private OverScrollListView listView;
    /**
     * A network failure event shows this view, and a connect event or showing the page hides it.
     * It may be null, and doShowContent tolerates that.
     */
    @InjectViewByName("lilithchat_sdk_layout_network_notice")
    private View networkNoticeView;

    private ConversationListAdapter adapter;
    /**
     * Captured once at construction; updateUnreadCount does nothing while it is null or invalid.
     */
    protected UserInfo2 account;
    /**
     * List scroll state from a restored bundle, kept until the next load has filled the adapter
     * and then applied once.
     */
    private Parcelable savedListState;
    /**
     * Replaced wholesale by each load and edited in place by events; long-press positions, less
     * the header rows, index into this list.
     */
    protected List<ConversationMessage> conversations = new ArrayList<>(50);

    /**
     * initView runs here, so listeners, the loading state and the first load start as soon as the
     * page is built.
     */
    public ConversationListPage(ViewWrapper viewWrapper) {
        super(viewWrapper);
        initView();
    }

    /**
     * Reads the stored conversations off the UI thread, then publishes them on it. The UI step
     * sorts, hands the list to the adapter, restores any saved scroll position only after rows
     * exist, and then updates the empty view and unread total. The server refresh runs afterwards
     * on the background thread, using a shallow copy, so the ConversationMessage objects it
     * updates are the same ones the list shows.
     */
    private void loadConversations() {
        BackgroundExecutor.runInBackground(() -> {
            List<ConversationMessage> conversations = ConversationMessageDao.loadAvailableMessages();
            // the UI thread sorts the list while the refresh walks it here: the refresh takes a copy
            List<ConversationMessage> refreshed = new ArrayList<>(conversations);
            BackgroundExecutor.runOnUiThread(() -> {
                // Swapped on the UI thread, the thread onMessage also uses, so event edits and the
                // swap do not interleave.
                this.conversations = conversations;
                sortConversations();

                adapter.setConversations(conversations);
                adapter.notifyDataSetChanged();
                if (savedListState != null) {
                    listView.onRestoreInstanceState(savedListState);
                    // Cleared so the saved position is applied once and not on every later reload.
                    savedListState = null;
                }

                updateEmptyState();
                updateUnreadCount();
            });

            // Still on the background thread here; the preferences read and the task setup stay
            // off the UI thread.
            refreshConversationInfo(refreshed);
        });
    }

    /**
     * Shows the no-messages error state when the adapter has no rows. Otherwise it switches to
     * content only if content is not already visible, so repeated calls on a filled list do
     * nothing.
     */
    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            showErrorOnUiThread(R.string.lilithchat_sdk_no_messages, false, 0, R.drawable.lilithchat_sdk_icon_no_data);
        } else if (!isContentVisible()) {
            showContentOnUiThread(false);
        }
    }

    private void sortConversations() {
        // Lists of zero or one item are already in order.
        if (conversations.size() > 1) {
            Collections.sort(conversations, comparator);
        }
    }

    /**
     * Stamps the type 3 entry for sender 10000 in the database with the current time and the
     * localized support name. It then posts a refresh and fires NativeNotifier.notifyEvent3. With
     * the new timestamp, the entry sorts ahead of older non-sticky entries after the reload.
     */
    private void openSupportChat() {
        ConversationMessage msg = new ConversationMessage();
        msg.msgType = 3;
        msg.senderId = 10000L;
        msg.senderName = getResources().getString(R.string.lilithchat_sdk_contact_support);
        msg.timestamp = System.currentTimeMillis();

        ConversationMessageDao.updateTimestamp(msg.msgType, msg.senderId, msg.timestamp);
        ConversationMessageDao.updateSenderName(msg.msgType, msg.senderId, msg.senderName);

        // Posting true asks listeners for a full reload from the database rather than a redraw.
        MessageDispatcher.getInstance().post(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
        NativeNotifier.notifyEvent3();
    }

    /**
     * Unregisters the same eight types that initView registers. A type added there must be removed
     * here too, or the dispatcher keeps a reference to this page and keeps notifying it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.USER_SESSION_INITIALIZED, this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE,
                this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST,
                this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT,
                this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.CHANGE_RECEIVE_NOTIFICATION_SETTING,
                this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.GROUP_NAME_CHANGED, this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.NETWORK_STATE_CONNECTED, this);
        MessageDispatcher.getInstance().unregisterListener(Message2.MessageType.NETWORK_STATE_CONNECT_FAILED, this);
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConversationMessage message = (ConversationMessage) parent.getItemAtPosition(position);
        // A row with no item behind it is ignored.
        if (message == null) {
            return;
        }

        // the contact-support entry opens the support chat instead of a conversation
        if (message.msgType == 3 && message.senderId == 10000L) {
            openSupportChat();
        } else {
            openChat(message);
        }
    }

    /**
     * Offers two options. The first option's label follows the item's current sticky flag and
     * toggles it; the second deletes the conversation and then rechecks the empty view. List
     * positions count header rows, so the header count is subtracted to get the index into
     * conversations. Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ConversationMessage itemMsg = (ConversationMessage) listView.getItemAtPosition(position);
        OptionMenuPage optionMenu = new OptionMenuPage(getContext())
                .addOption(getString(itemMsg.isSticky ? R.string.lilithchat_sdk_remove_from_top : R.string
                        .lilithchat_sdk_sticky_on_top), false)
                .addOption(getString(R.string.lilithchat_sdk_delete), true)
                .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                    @Override
                    public void onOptionMenuItemClicked(int index) {
                        switch (index) {
                            case 0:
                                toggleSticky(position - listView.getHeaderViewsCount());
                                break;
                            case 1:
                                removeConversation(position - listView.getHeaderViewsCount());
                                updateEmptyState();
                                break;
                        }
                    }
                });
        optionMenu.showMenu((Object) null);
        return true;
    }

    /** The dispatcher calls listeners on its worker threads: the list is changed on the UI thread. */
    @Override
    public void onReceiveMessage(Message2 message) {
        // The message is recycled once listeners return, so its fields are read here.
        final Message2.MessageType type = message.type;
        final Object data = message.data;
        BackgroundExecutor.runOnUiThread(() -> onMessage(type, data));
    }

    /**
     * Runs on the UI thread. The type of data depends on the event: a ConversationMessage for a
     * new message, a Boolean for refresh and notification-setting events, and a MsgStorageKey for
     * clearing an unread count.
     */
    private void onMessage(Message2.MessageType type, Object data) {
        switch (type) {
            case USER_SESSION_INITIALIZED:
                loadConversations();
                break;
            case RECEIVED_NEW_CONVERSATION_MESSAGE:
                upsertConversation((ConversationMessage) data);
                break;
            case REFRESH_CONVERSATION_MESSAGE_LIST:
                if (Logger.DEBUG) {
                    Logger.debug("refresh main recent message list: %b", data);
                }
                // True reloads from the database; false only redraws rows from the objects already
                // in memory.
                if ((boolean) data) {
                    loadConversations();
                } else {
                    adapter.notifyDataSetChanged();
                }
                break;
            case ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT:
                Logger.debug(">>>>>>>>>>>>>>>>>> ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT: %s", this);
                clearUnread((MsgStorageKey) data);
                break;
            case CHANGE_RECEIVE_NOTIFICATION_SETTING:
                // Turning notifications on recomputes the total from a non-empty list, and turning
                // them off posts zero. Both cases then redraw.
                boolean autoNotify = (boolean) data;
                if (autoNotify) {
                    if (conversations != null && conversations.size() > 0) {
                        updateUnreadCount();
                    }
                } else {
                    MessageDispatcher.getInstance().post(Message2.MessageType.SET_MESSAGE_UNREAD_COUNT, 0);
                }
                adapter.notifyDataSetChanged();
                break;
            case GROUP_NAME_CHANGED:
                loadConversations();
                break;
            case NETWORK_STATE_CONNECTED:
                // Connecting hides the network notice, and a failed connection shows it.
                doShowContent(false);
                break;
            case NETWORK_STATE_CONNECT_FAILED:
                doShowContent(true);
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Null when no list state was saved; loadConversations then skips the restore.
        savedListState = savedState.getParcelable(LISTVIEW_STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle stateToSave) {
        super.onSaveInstanceState(stateToSave);

        stateToSave.putParcelable(LISTVIEW_STATE_KEY, listView.onSaveInstanceState());
    }

    @Override
    public void onShown() {
        super.onShown();

        // Each time the page is shown, the network notice starts hidden until a failure event
        // shows it again.
        doShowContent(false);
    }

    private void doShowContent(boolean isShow) {
        // The view is injected by name and may be absent; network events then have no visible
        // effect.
        if (networkNoticeView == null) {
            return;
        }

        if (isShow) {
            networkNoticeView.setVisibility(View.VISIBLE);
        } else {
            networkNoticeView.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches the adapter, registers the listeners, shows the loading state, starts the local
     * load and then fetches the chat list for the current user from the server. Listeners are
     * registered before the load, so a session or refresh event that arrives meanwhile triggers
     * its own reload.
     */
    private void initView() {
        account = UserSession.getInstance().getUser();
        adapter = new ConversationListAdapter(getContext());
        listView.setAdapter(adapter);

        // The getColor overload taking a Theme exists only from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listView.setBackgroundColor(getResources().getColor(android.R.color.white, getContext().getTheme()));
        } else {
            listView.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        MessageDispatcher.getInstance().registerListener(Message2.MessageType.USER_SESSION_INITIALIZED, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.RECEIVED_NEW_CONVERSATION_MESSAGE, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.CHANGE_RECEIVE_NOTIFICATION_SETTING, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.GROUP_NAME_CHANGED, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.NETWORK_STATE_CONNECTED, this);
        MessageDispatcher.getInstance().registerListener(Message2.MessageType.NETWORK_STATE_CONNECT_FAILED, this);
        // The loading view stays until the first load finishes and updateEmptyState replaces it.
        showLoadingOnUiThread(0, false);

        // 从本地加载最近的消息
        loadConversations();

        UserDataSync.fetchChatList(UserSession.getInstance().getUser().userId);
    }

    /**
     * Flips the sticky flag at index and ignores indexes outside the list. Pinning also sets the
     * timestamp to now, so the item sorts first among sticky ones: with sticky items at 100 and
     * 200, pinning at 300 puts it above both. Unpinning keeps the old timestamp, so the item falls
     * back among the others by time. The list is re-sorted at once, and
     * ConversationMessageDao.updateSticky runs asynchronously.
     */
    public void toggleSticky(int index) {
        if (index < 0 || index >= conversations.size()) {
            return;
        }

        final ConversationMessage conversation = conversations.get(index);
        conversation.isSticky = !conversation.isSticky;
        if (conversation.isSticky) {
            conversation.timestamp = System.currentTimeMillis();
        }

        sortConversations();
        BackgroundExecutor.runAsync(new Runnable() {
            @Override
            public void run() {
                ConversationMessageDao.updateSticky(conversation);
            }
        });

        adapter.notifyDataSetChanged();
    }

    /**
     * Sums unreadCount over the conversations whose isUnreadCounted is true and posts the sum as
     * SET_MESSAGE_UNREAD_COUNT. For example, counts 3, 5 and 2 where the 5 is not counted post 5.
     */
    protected void updateUnreadCount() {
        if (account == null || !account.isValid()) {
            return;
        }

        int unreadCount = 0;
        for (int i = 0; i < conversations.size(); i++) {
            ConversationMessage cmsg = conversations.get(i);
            unreadCount += cmsg.isUnreadCounted() ? cmsg.unreadCount : 0;
        }

        MessageDispatcher.getInstance().post(Message2.MessageType.SET_MESSAGE_UNREAD_COUNT, unreadCount);
    }

    /**
     * Looks up an existing entry with indexOf, which relies on ConversationMessage.equals. On a
     * match it copies the incoming fields onto that entry, so the object already in the list is
     * kept; otherwise it appends the message. The total is recomputed only when the incoming
     * message counts and has unread items. The empty view is rechecked because a first message
     * replaces the no-messages state.
     */
    private void upsertConversation(ConversationMessage message) {
        int convIndex = conversations.indexOf(message);
        if (convIndex != -1) {
            ConversationMessage conv = conversations.get(convIndex);
            // Notify-me data is only ever set here, so a later ordinary message keeps a pending
            // notify-me; clearUnread is what clears it.
            if (message.notifyMe) {
                conv.notifyMe = true;
                conv.notifyMeMsgIndex = message.notifyMeMsgIndex;
                conv.notifyMeContent = message.notifyMeContent;
            }
            conv.msgType = message.msgType;
            conv.senderId = message.senderId;
            conv.contentType = message.contentType;
            conv.avatarUrl = message.avatarUrl;
            conv.senderName = message.senderName;
            conv.content = message.content;
            conv.recvMsgSetting = message.recvMsgSetting;
            conv.extSetting = message.extSetting;
            conv.unreadCount = message.unreadCount;
            conv.unreadIndex = message.unreadIndex;
            conv.timestamp = message.timestamp;
            conv.isSticky = message.isSticky;
            conv.draft = message.draft;
            conv.uid = message.uid;
        } else {
            conversations.add(message);
        }

        sortConversations();
        adapter.notifyDataSetChanged();

        if (message.isUnreadCounted() && message.unreadCount > 0) {
            updateUnreadCount();
        }

        updateEmptyState();
    }

    /**
     * Each builder wraps a loader in a Task2; the loader writes server data onto the given
     * conversation object in place.
     */
    private Task2<Object> buildUserInfoTask(ConversationMessage message) {
        return Task2.create(new UserInfoLoader(this, message));
    }

    private Task2<Object> buildGroupInfoTask(ConversationMessage message) {
        return Task2.create(new GroupInfoLoader(this, message));
    }

    private Task2<Object> buildGroupMembersTask(final ConversationMessage message) {
        return Task2.create(new GroupMembersLoader(this, message));
    }

    /**
     * Opens the chat page first, then queries a range of one stored message for an alert. The
     * range starts at the notify-me index when notifyMe is set and notifyMeMsgIndex is not -1, and
     * at the unread index otherwise. The matching callback shows its alert on the UI thread once
     * storage returns the message.
     */
    private void openChat(ConversationMessage message) {
        if (Logger.DEBUG) {
            Logger.debug("enter chat page: %d, %d", message.msgType, message.senderId);
        }
        ChatPage chatPage = ChatPage.newInstance(getContext(), MsgStorageKey.create(message.msgType, message.senderId),
                message.senderName, message.avatarUrl, null);
        chatPage.show(true);

        MsgStorageKey msgKey = MsgStorageKey.create(message.msgType, message.senderId);
        if (message.notifyMe && message.notifyMeMsgIndex != -1) {
            IChatMessageIndex queryIndex = message.getNotifyMeMessageIndex();
            IChatMessageRange queryRange = ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeFromCount(queryIndex, 1);
            ChatMessageStorageManagerCompat.getInstance().queryRange(msgKey, queryRange, new FirstMessageCallback
                    (this, chatPage, message));
        } else {
            IChatMessageIndex queryIndex = message.getUnreadMessageIndex();
            IChatMessageRange queryRange = ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeFromCount(queryIndex, 1);
            ChatMessageStorageManagerCompat.getInstance().queryRange(msgKey, queryRange, new UnreadMessageCallback
                    (this, chatPage, message));
        }
    }

    /**
     * Removes and returns the entry at index, or returns null for an index outside the list. The
     * row is dropped from memory and redrawn before ConversationHelper deletes it. The total is
     * recomputed only if the removed entry had counted unread items. Callers update the empty view
     * themselves.
     */
    public ConversationMessage removeConversation(int index) {
        if (index < 0 || index >= conversations.size()) {
            return null;
        }

        ConversationMessage conv = conversations.remove(index);
        adapter.notifyDataSetChanged();

        if (conv.isUnreadCounted() && conv.unreadCount > 0) {
            updateUnreadCount();
        }
        ConversationHelper.deleteConversationMessage(conv);

        return conv;
    }

    /**
     * Zeroes the unread count and notify-me flag of the first conversation matching the key's
     * msgType and targetId. A null key or a count already at zero does nothing. The stored row is
     * updated on a background thread, which also resyncs through ChatMessageBroker when
     * recvMsgSetting is zero or less. The list redraws right away, and the total is recomputed if
     * the entry counts toward it.
     */
    private void clearUnread(MsgStorageKey msgKey) {
        if (msgKey == null) {
            return;
        }

        for (int i = 0; i < conversations.size(); ++i) {
            final ConversationMessage conv = conversations.get(i);
            if (conv.msgType == msgKey.msgType && conv.senderId == msgKey.targetId) {
                if (conv.unreadCount > 0) {
                    conv.unreadCount = 0;
                    conv.notifyMe = false;

                    BackgroundExecutor.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            ConversationMessageDao.clearUnreadForMessage(conv);

                            if (conv.recvMsgSetting <= 0) {
                                ChatMessageBroker.getInstance().syncUnreadCount();
                            }
                        }
                    });

                    adapter.notifyDataSetChanged();

                    if (conv.isUnreadCounted()) {
                        updateUnreadCount();
                    }
                }

                // Stops at the first match, even when that entry had nothing to clear.
                break;
            }
        }
    }

    /**
     * Runs on the background thread that loadConversations uses. Each conversation gets one loader
     * task by msgType: type 2 gets user info, types 1 and 4 get group info, type 5 gets group
     * members, and other types get none. When all tasks complete, the adapter redraws to show the
     * names and avatars the callbacks wrote onto the shared objects.
     */
    private void refreshConversationInfo(List<ConversationMessage> conversationList) {
        SharedPreferences preferences = AppCacheStore.getPreferences(this.getContext());

        long refreshTimestamp = preferences.getLong("refresh_conv_msg_timestamp", 0);
        // The interval is 15 * 60 * 1000 = 900000 ms. A refresh 10 minutes ago gives 600000 <
        // 900000 and returns; with no stored value the default 0 lets the refresh run.
        if (System.currentTimeMillis() - refreshTimestamp < 15 * 60 * 1000) {
            return;
        }

        // Stored before any request is sent, so a round whose requests fail still waits the full
        // interval.
        preferences.edit().putLong("refresh_conv_msg_timestamp", System.currentTimeMillis()).apply();

        List<Task2<Object>> tasks = new ArrayList<>();
        for (ConversationMessage conversation : conversationList) {
            switch (conversation.msgType) {
                case 2:
                    tasks.add(buildUserInfoTask(conversation));
                    break;
                case 1:
                case 4:
                    tasks.add(buildGroupInfoTask(conversation));
                    break;
                case 5:
                    tasks.add(buildGroupMembersTask(conversation));
            }
        }

        Task2.whenAll(tasks.toArray())
                .then(new ResultMapper<Object[]>() {
                    @Override
                    public Object[] apply(Object[] input) {
                        Logger.debug(">>>>>> refresh list after updating all conversation messages: %s", adapter);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return null;
                    }
                });
    }

    /**
     * Puts sticky entries before non-sticky ones, then newer timestamps before older ones. A
     * sticky entry at 100 precedes a non-sticky one at 500, and between two non-sticky entries 500
     * precedes 100. Entries equal on both compare as 0 and keep their order, because
     * Collections.sort is stable.
     */
    private static class ConversationComparator implements Comparator<ConversationMessage> {
        @Override
        public int compare(ConversationMessage o1, ConversationMessage o2) {
            int sticky1 = o1.isSticky ? 1 : 0;
            int sticky2 = o2.isSticky ? 1 : 0;
            if (sticky1 > sticky2) {
                return -1;
            } else if (sticky1 < sticky2) {
                return 1;
            }

            if (o1.timestamp > o2.timestamp) {
                return -1;
            } else if (o1.timestamp < o2.timestamp) {
                return 1;
            }

            return 0;
        }
    }

}

/*
 * Runs a single chat conversation screen inside a paginize page stack. When the page is shown it
 * reads the conversation key and target from its bundle and loads history in pages of 20, either
 * from local storage or by pulling from ChatMessageBroker. The history is drawn by
 * ChatMessageAdapter in an OverScrollListView. Outgoing text, emotion, voice and image messages
 * are built with ChatMessage.makeSentChatMessage, handed to the broker and appended to the list at
 * once. MessageDispatcher events arrive on background threads and are replayed on the main thread.
 * Every history load rebuilds the shared fields earliestLoadedMessage, pagePosition, messageRange
 * and chatItems. The input bar switches between text and voice and hosts the emotion and extension
 * panels, and onShown relies on loadArguments from onShow having set msgStorageKey and the
 * adapter.
 */
package sh.lilith.lilithchat.chatinfo;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.ListenerDefs2;
import net.neevek.android.lib.paginize.annotation.SetListeners2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.commands.ChatSelectManager;
import sh.lilith.lilithchat.common.db.ChatImageDao;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserBasicInfoCache;
import sh.lilith.lilithchat.common.page.OptionMenuPage;
import sh.lilith.lilithchat.common.page.ToolbarContainerPage;
import sh.lilith.lilithchat.im.ChatItemFactory;
import sh.lilith.lilithchat.im.ChatItemProvider;
import sh.lilith.lilithchat.im.ChatMessageAdapter;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message2.BaseSentMessageItem;
import sh.lilith.lilithchat.im.message2.MessageItem;
import sh.lilith.lilithchat.im.message2.TimestampItem;
import sh.lilith.lilithchat.im.storage.ChatMessageStorage;
import sh.lilith.lilithchat.im.storage.ChatMessageStorageManagerCompat;
import sh.lilith.lilithchat.im.storage.IChatMessageIndex;
import sh.lilith.lilithchat.im.storage.IChatMessageRange;
import sh.lilith.lilithchat.im.storage.IChatMessageStorageReadable;
import sh.lilith.lilithchat.im.storage.MsgStorageKey;
import sh.lilith.lilithchat.lib.emotion.EmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.emotion.EmotionSelector;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.lib.ui.KeyboardAwareLayout;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.FileUtils;
import sh.lilith.lilithchat.lib.util.HtmlUtils;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.lib.util.KeyboardUtil;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayControl;
import sh.lilith.lilithchat.pages.chat.voice.VoiceRecordHelper;
import sh.lilith.lilithchat.pages.chat.voice.ui.ContinuousButton;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordView;
import sh.lilith.lilithchat.pages.command.AtGroupMemberPage;
import sh.lilith.lilithchat.pages.command.ChatSelectCommandPage;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.GroupMemberEntry;
import sh.lilith.lilithchat.pojo.GroupMemberInfo;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.pojo.UserInfo2;
import sh.lilith.lilithchat.providers.SDKFileProvider;
import sh.lilith.lilithchat.mention.MentionHelper;
import sh.lilith.lilithchat.chatmenu.ChatExtMenuPage;
import sh.lilith.lilithchat.chatmenu.EmotionSelectorPage;
import sh.lilith.lilithchat.conversation.MainPage;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.api.HttpCacheManager;
import sh.lilith.lilithchat.api.PacketRequester;
import sh.lilith.lilithchat.b.items.ItemRepository;
import sh.lilith.lilithchat.app.web.BridgeContext;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.Message2.MessageType;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.im.message.MessageListener;
import sh.lilith.lilithchat.b.filter.SensitiveWordFilter;
import sh.lilith.lilithchat.group.GroupChannelHelper;
import sh.lilith.lilithchat.net.NetworkUtils;
import sh.lilith.lilithchat.ratelimit.MessageCooldownManager;
import sh.lilith.lilithchat.bridge.BridgeModuleRegistry;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.uiconfig.ChatUiConfigManager;
import sh.lilith.lilithchat.uiconfig.GroupUiConfigManager;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 聊天主页面
 *
 */
@InnerPageContainerLayoutName("lilithchat_sdk_layout_toolbar_container")
@InsertPageLayoutByName(
    parent = "lilithchat_sdk_layout_content_container",
    value = "lilithchat_sdk_page_chat"
)
public class ChatPage extends ToolbarContainerPage implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        AdapterView.OnItemLongClickListener,
        OverScrollListView.OnRefreshListener,
        MessageListener,
        BridgeContext, View.OnTouchListener, View.OnLayoutChangeListener,
        KeyboardAwareLayout.OnKeyboardStateChangeListener, TextWatcher {

    /**
     * Keys for the instance-state Bundle. Each one is prefixed with the class name, so it cannot
     * clash with keys that super.onSaveInstanceState writes into the same Bundle.
     */
    private static final String LISTVIEW_STATE_KEY = ChatPage.class.getName() + "_listview_state";
    private static final String NEXT_PAGE_KEY = ChatPage.class.getName() + "_next_page";
    private static final String LOADED_PAGE_START_KEY = ChatPage.class.getName() + "_loaded_page_start";
    private static final String LOADED_PAGE_POSITION_KEY = ChatPage.class.getName() + "_loaded_page_position";
    private static final String EDIT_TEXT_STATE_KEY = ChatPage.class.getName() + "_edit_text_state";
    /**
     * The photo output path is saved across a configuration change. Without it, a capture started
     * before a rotation could not be found again in onActivityResult.
     */
    private static final String TAKE_PHOTO_OUTPUT_PATH_KEY = ChatPage.class.getName() + "_take_photo_ouput_path";

    /**
     * Set by onKeyboardShown and onKeyboardHidden, and forced to false in onConfigurationChanged.
     * onClick uses it to decide whether a second tap on a panel button reopens the keyboard.
     * onTouch uses it to decide whether a tap on the list mask collapses the panel container.
     */
    private boolean isKeyboardShown;
    /**
     * Written by onPause from isListAtBottom and read once by onResume, which clears it and
     * scrolls back down. A user who had scrolled up stays where they were.
     */
    private boolean wasAtBottomOnPause;
    /**
     * Stops loadMoreMessages from starting a second load while one is running. It is cleared
     * either by MessageLoadCallback.onComplete or by pullListener, depending on which path started
     * the load.
     */
    private boolean isLoadingHistory;

    /**
     * A pull on the header reaches onRefresh, which loads the next older page. A long press on a
     * row reaches onItemLongClick, which shows the copy, translate and report menu.
     */
    @InjectViewByName(
            value = "lilithchat_sdk_lv_chat_history",
            listenerTypes = {
                    OverScrollListView.OnRefreshListener.class,
                    AdapterView.OnItemLongClickListener.class
            }
    )
    protected OverScrollListView listView;
    /**
     * Created by initAdapter during loadArguments, so it is null until the page has been shown
     * once. Item listeners look rows up in it by the Integer position stored in each view's tag.
     */
    private ChatMessageAdapter chatAdapter;

    /**
     * Besides the send action and touch listeners, the TextWatcher registration drives three
     * things: whole-mention deletion (beforeTextChanged and afterTextChanged), command-span
     * bookkeeping, and emotion spans (onTextChanged).
     */
    @InjectViewByName(
            value = "lilithchat_sdk_et_chat_message",
            listenerTypes = { TextView.OnEditorActionListener.class,
                View.OnTouchListener.class,
                TextWatcher.class }
    )
    protected EditText editText;
    @InjectViewByName(
            value = "lilithchat_sdk_iv_switch_to_voice_or_text",
            listenerTypes = View.OnClickListener.class
    )
    protected ImageView voiceSwitchButton;
    @InjectViewByName("lilithchat_sdk_btn_press_and_speak")
    private ContinuousButton pressToSpeakButton;
    @InjectViewByName(
            value = "lilithchat_sdk_iv_extension",
            listenerTypes = View.OnClickListener.class
    )
    private ImageView extensionButton;
    @InjectViewByName(
            value = "lilithchat_sdk_iv_emotion",
            listenerTypes = View.OnClickListener.class
    )
    private ImageView emotionButton;
    /**
     * A transparent view laid over the list. It is shown when a panel opens or the list area
     * shrinks. The first touch on it collapses the panels and the keyboard, and the event is then
     * passed on to the list.
     */
    @InjectViewByName(
            value = "lilithchat_sdk_view_listview_transparent_mask",
            listenerTypes = View.OnTouchListener.class
    )
    private View listViewMask;
    /**
     * When a layout change moves this wrapper's bottom edge up, onLayoutChange pins the list to
     * its last row. The wrapper is also the host view for VoiceRecordView.
     */
    @InjectViewByName(
            value = "lilithchat_sdk_layout_listview_wrapper",
            listenerTypes = View.OnLayoutChangeListener.class
    )
    private ViewGroup listViewWrapper;

    /**
     * Inner pages shown in the container under the input bar. emotionPage is built in
     * initEmotionPanel; extensionPage is created lazily the first time the extension button is
     * used.
     */
    private EmotionSelectorPage emotionPage;
    private ChatExtMenuPage extensionPage;

    /**
     * Each MessageLoadCallback builds a fresh list: the newly loaded page first, then the rows
     * already on screen. The list is pushed into the adapter by onComplete on a first load, or by
     * onRefreshAnimationEnd on later loads. The jump alerts and highlightItem index into the same
     * list.
     */
    List<MessageItem> chatItems;
    /**
     * msgType and targetId together identify the conversation. Every dispatcher event and storage
     * call here is filtered or keyed by both values.
     */
    protected MsgStorageKey msgStorageKey;
    /**
     * The storage range for the next history query. buildMessageRange rebuilds it after each load,
     * a history clear or a new message list, and the jump alerts replace it with a range ending at
     * a chosen message.
     */
    private IChatMessageRange messageRange;

    /**
     * The oldest message loaded so far, or null before any load. buildMessageRange pages backwards
     * from it, and the jump alerts compare against it to decide whether a target is already in the
     * list.
     */
    private ChatMessage earliestLoadedMessage;
    /**
     * The storage layer's description of the loaded page. reachesHead ends paging, and
     * isPreviousValidInLocal chooses between a local query and a server pull starting at
     * headMessage. It is null before the first load.
     */
    private IChatMessageStorageReadable.ChatMessagePagePosition pagePosition;

    /**
     * Read from the bundle and then updated by fetchTargetInfo and by rename events. Both values
     * are passed to the broker with each sent message and used for the toolbar title.
     */
    private String targetName;
    private String targetAvatarUrl;

    /**
     * Storage singleton used by loadMoreMessages for local range queries; it is fetched once in
     * the constructor.
     */
    private ChatMessageStorage messageStorage;


    /******************************
     * recording data stored for rotation
     ******************************/
    /***
     * save scroll position when rotated
     */
    private Parcelable pendingListViewState;
    /**
     * The single character just deleted; afterTextChanged() uses it to remove a whole mention.
     */
    private CharSequence pendingDeletedText;
    /**
     * Set after a page of history has loaded, -1 when nothing is pending.
     * This is used with onRefreshAnimationEnd();
     */
    private int pendingScrollPosition = -1;
    /**
     * Set only by the unread and notify-me alerts just before they start a refresh.
     * onRefreshAnimationEnd then shows the new page from row 0 and highlights it instead of
     * keeping the reading position, and clears the flag.
     */
    private boolean pendingScrollToBottom;
    /**
     * The draft text as last stored or loaded. saveDraft writes only when the trimmed input
     * differs from it, so with an empty input and no stored draft nothing is written.
     */
    private String savedDraft = "";
    /**
     * to record photo taking
     */
    private String takePhotoOutputPath;
    /**
     * this flag indicates whether sending private message is allowed
     */
    private boolean isRestrictedTarget = false;

    /**
     * Taken from UserSession once, at construction. Its userId is the sender id on every message
     * this page builds.
     */
    protected UserInfo2 currentUser;

    /**
     * Maps uid to display name for mentions inserted since the last send. It is created lazily by
     * addAtMention and the member picker, and emptied by buildExtJson when a text message is sent.
     */
    private LongSparseArray<String> atMentionNames;
    /**
     * Built on a background thread in initVoiceInput, so it stays null for a while after the page
     * is shown. fetchFriendStatus and onDestroy check it for null before use.
     */
    private VoiceRecordHelper voiceRecordHelper;
    /**
     * Command spans inserted through the command picker.
     */
    private final List<ChatSelectManager.CommandSpan> commandSpans = new ArrayList<>();
    /**
     * One provider shared by the adapter and by every item that ChatItemFactory creates. Each of
     * its listeners is therefore created once and reused for every row.
     */
    private ChatItemProvider itemActions = new ChatItemActionsImpl();
    /**
     * Maps each message index to its extra JSON, which includes the translation state. It is
     * filled from stored extJson during history loads and by translateMessage, and items read it
     * through ChatItemProvider.toJson.
     */
    private Map<IChatMessageIndex, JSONObject> translationCache;

    /**
     * Private: pages are built by newInstance, which fills the bundle that loadArguments reads.
     * The annotation registers the page as keyboard-state listener of the layout named there,
     * which feeds onKeyboardShown and onKeyboardHidden.
     */
    @ListenerDefs2(
            {
                    @SetListeners2(
                            listenerTypes = KeyboardAwareLayout.OnKeyboardStateChangeListener.class,
                            viewName = "lilithchat_sdk_layout_chat_page"
                    )
            }
    )
    private ChatPage(PageActivity context) {
        super(context);

        // The cache starts empty for every page instance. It is filled again when history loads
        // and stored extJson is parsed.
        this.translationCache = new HashMap<>();
        this.currentUser = UserSession.getInstance().getUser();
        this.messageStorage = ChatMessageStorageManagerCompat.getInstance();
    }

    /**
     * Listeners and context handed to the chat message items.
     */
    class ChatItemActionsImpl implements ChatItemProvider {
        /**
         * Each listener field is null until its getter is first called; the getter then creates
         * and keeps it. Every listener reads the row position from v.getTag() as an Integer, so
         * item views must carry that tag or the cast throws.
         */
        View.OnClickListener avatarClickListener;
        View.OnLongClickListener avatarLongClickListener;
        View.OnLongClickListener itemLongClickListener;
        View.OnClickListener resendClickListener;
        View.OnClickListener retryClickListener;
        ClickSpan.OnClickListener linkClickListener;
        View.OnClickListener itemClickListener;

        @Override
        public View.OnClickListener getItemClickListener() {
            // Tapping a row whose message has content type 1 starts a translation, or toggles one
            // that already exists, through translateMessage. Other content types ignore the tap.
            if (itemClickListener == null) {
                itemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        MessageItem item = (MessageItem) chatAdapter.getItem(position);
                        ChatMessage message = item.getMessage();
                        if (message.getMessageContentType() == 1) {
                            translateMessage(message);
                        }
                    }
                };
            }
            return itemClickListener;
        }

        @Override
        public ClickSpan.OnClickListener getLinkClickListener() {
            // The tapped link text is parsed into a Uri and routed through handleUri. Any
            // exception, including one from a malformed link, is printed instead of being thrown
            // into the click handler.
            if (linkClickListener  == null) {
                linkClickListener = new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick(String url) {
                        try {
                            Uri uri = Uri.parse(url);
                            handleUri(uri);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            return linkClickListener;
        }

        @Override
        public View.OnClickListener getAvatarClickListener() {
            // Only content type 3 reacts to this click. The list of chat images is read on a
            // background thread, and the image viewer is opened at the image belonging to the
            // tapped message.
            if (avatarClickListener == null) {
                avatarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        int position = (Integer) v.getTag();
                        MessageItem item = (MessageItem) chatAdapter.getItem(position);
                        final ChatMessage message = item.getMessage();

                        switch (message.getMessageContentType()) {
                            case 3:
                                BackgroundExecutor.runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The image list is read from ChatImageDao off the main
                                        // thread, using the conversation's msgType and targetId.
                                        List<ChatImage> images = ChatImageDao.getChatImages(msgStorageKey.msgType, msgStorageKey.targetId);
                                        ArrayList<String> imageUrls = new ArrayList<>();
                                        if (images != null && images.size() != 0) {
                                            // imageIndex stays 0 when no image matches the tapped
                                            // message, so the viewer then opens at the first
                                            // image. Example: images A, B, C with B tapped gives
                                            // index 1.
                                            int imageIndex = 0;
                                            for (int i = 0; i < images.size(); i++) {
                                                ChatImage image = images.get(i);
                                                imageUrls.add(image.url);
                                                if (image.getChatMessageIndex().equals(message.getMessageIndex())) {
                                                    imageIndex = i;
                                                }
                                            }
                                            // The viewer is started only when the DAO returned at
                                            // least one image; a null or empty list does nothing.
                                            ImagePickerActivity.start(getContext(), 0, ImagePickerActivity.Mode.IMAGE_VIEWER, null, imageUrls, imageIndex, true);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                };
            }
            return avatarClickListener;
        }

        @Override
        public View.OnClickListener getResendClickListener() {
            // Passes the row's message back to the broker, then asks the row to redraw its send
            // state. The cast assumes the row is a BaseSentMessageItem.
            if (resendClickListener == null) {
                resendClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        MessageItem item = (MessageItem) chatAdapter.getItem(position);
                        // resend to current targetUser
                        ChatMessageBroker.getInstance().resend(item.getMessage());
                        ((BaseSentMessageItem) item).refreshSendState();
                    }
                };
            }
            return resendClickListener;
        }

        @Override
        public View.OnLongClickListener getItemLongClickListener() {
            // Returns false, so a long press on the item view is not consumed by this listener.
            if (itemLongClickListener == null) {
                itemLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                };
            }
            return itemLongClickListener;
        }

        @Override
        public View.OnLongClickListener getAvatarLongClickListener() {
            // In conversations with msgType 1, 4 or 5, a long press on an avatar inserts an
            // @-mention of the sender. In other conversations the press is consumed and nothing
            // happens.
            if (avatarLongClickListener == null) {
                avatarLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = (Integer) v.getTag();
                        MessageItem item = (MessageItem) chatAdapter.getItem(position);
                        final ChatMessage message = item.getMessage();
                        if (message.msgType != 1 &&
                                message.msgType != 4 &&
                                message.msgType != 5) {
                            return true;
                        }
                        // A non-empty cached group nickname is used at once. Otherwise the cache
                        // is handed a member and basic-info record carrying only the ids, the
                        // nickname is requested from the server, and the mention is inserted when
                        // a non-empty nickname arrives.
                        GroupMemberInfo groupMember = UserBasicInfoCache.getInstance().getGroupMemberInfo(message.targetId, message.uid);
                        if (groupMember != null && groupMember.nickname != null && groupMember.nickname.length() != 0) {
                            addAtMention(message.uid, groupMember.nickname);
                        } else {
                            GroupMemberInfo member = new GroupMemberInfo();
                            member.userId = message.uid;
                            member.groupId = message.targetId;
                            UserBasicInfo basicInfo = new UserBasicInfo();
                            basicInfo.userId = message.uid;
                            UserBasicInfoCache.getInstance().refreshMember(member, basicInfo, false);
                            ChatApi.groupMemberInfo(message.uid, false, true, new ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                                    if (errorcode == 0 && result != null) {
                                        try {
                                            String nickname = result.getString("nickname");
                                            if (nickname != null && nickname.length() > 0) {
                                                addAtMention(message.uid, nickname);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                        // Returns true on both paths, whether or not a nickname is found in time,
                        // so the long press is always consumed once the msgType check passes.
                        return true;
                    }
                };
            }
            return avatarLongClickListener;
        }

        @Override
        public Context getContext2() {
            return getContext();
        }

        @Override
        public View.OnClickListener getRetryClickListener() {
            // The only action taken for these four msgType values is hiding the keyboard; other
            // values do nothing.
            if (retryClickListener == null) {
                retryClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        MessageItem item = (MessageItem) chatAdapter.getItem(position);
                        int msgType = item.getMessage().msgType;
                        if (msgType == 1
                                || msgType == 4
                                || msgType == 2
                                || msgType == 5) {
                            KeyboardUtil.hideKeyboard(editText);
                        }
                    }
                };
            }
            return retryClickListener;
        }

        @Override
        public JSONObject toJson(IChatMessageIndex index) {
            // Returns the cached object itself, or null for a message with no extra data. Changes
            // made to it by translateMessage are therefore seen by the items on their next redraw.
            JSONObject extJson = translationCache.get(index);
            return extJson;
        }
    }

    /**
     * Called from onShow each time the page is shown. It reads the bundle, sets up the toolbar and
     * menu, then builds the list. initAdapter must run before reloadMessages, because the load
     * callback touches chatAdapter. Listeners are registered before the draft is loaded.
     */
    private void loadArguments() {
        Bundle bundle = getBundle();
        // The storage key is required: newInstance always puts it in the bundle, and the rest of
        // this method dereferences msgStorageKey without a null check.
        msgStorageKey = bundle.getParcelable("param_msg_storage_key");
        targetName = bundle.getString("param_target_name");
        targetAvatarUrl = bundle.getString("param_target_avatar_url");

        setNavigationVisible(true);
        setBackNavigation(true);
        setTitle(targetName);
        fetchTargetInfo();

        setupMenu();

        // msgType 1, 4 and 5 refresh the group UI config for the target, and msgType 4 also hides
        // the extension button. msgType 2 reloads the chat UI config instead. Other values do
        // neither.
        int msgType = msgStorageKey.msgType;
        if (msgType == 4
                || msgType == 1
                || msgType == 5) {
            if (msgStorageKey.msgType == 4) {
                extensionButton.setVisibility(View.GONE);
            }
            GroupUiConfigManager.getInstance().refreshGroupConfig(msgStorageKey.targetId);
        } else if (msgType == 2) {
            ChatUiConfigManager.getInstance().reload();
        }

        // A new pull-to-refresh header is inflated and installed on every call.
        View pullToRefreshView = getContext()
                .getLayoutInflater().inflate(
                        R.layout.lilithchat_sdk_pull_to_refresh_header,
                        null
                );
        listView.setPullToRefreshHeaderView(pullToRefreshView);

        // Initialize voice input
        initVoiceInput();

        // The adapter must exist before reloadMessages, because MessageLoadCallback.onComplete
        // reads chatAdapter.getItems().
        initAdapter();
        reloadMessages();
        initEmotionPanel();
        registerMessageListeners();
        // Setting the draft text fires the TextWatcher, so emotion spans are applied to a restored
        // draft as well.
        loadDraft();

        fetchFriendStatus();
        refreshInputHint();

        // The unread total is counted on a background thread; the title is then updated on the
        // main thread.
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int n = ConversationMessageDao.getTotalUnreadCount();
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showUnreadTotal(n);
                    }
                });
            }
        });
    }

    /**
     * The unread total of all chats follows the title, e.g. "Ann (3)".
     */
    private void showUnreadTotal(int n) {
        // With a null targetName and n = 3 the title becomes " (3)". With n = 0 the plain
        // targetName is used, which may be null.
        setTitle(n > 0 ? (targetName == null ? "" : targetName) + " (" + n + ")" : targetName);
    }

    private void setupMenu() {
        // msgType 2 uses the friend chat-info menu; every other msgType uses the group menu. Any
        // item from either menu opens ChatInfoPage through onMenuItemSelected.
        if (msgStorageKey.msgType == 2) {
            inflateMenu(R.menu.lilithchat_sdk_menu_friend_chat_info);
        } else {
            inflateMenu(R.menu.lilithchat_sdk_menu_group_chat_info);
        }
    }

    /**
     * The recorder needs the conversation key and a VoiceRecordView over listViewWrapper, and is
     * built on a background thread. A main-thread runnable then installs it as the press-to-speak
     * touch listener and enables the switch button. The first two lines use whatever
     * voiceRecordHelper holds at call time.
     */
    private void initVoiceInput() {
        pressToSpeakButton.setTouchListener(voiceRecordHelper);
        voiceSwitchButton.setEnabled(true);

        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                MsgStorageKey key = msgStorageKey;
                voiceRecordHelper = new VoiceRecordHelper(
                        getContext(),
                        new VoiceRecordView(listViewWrapper),
                        key.msgType,
                        key.targetId
                );
                // The restriction flag is copied when the helper is built. fetchFriendStatus
                // updates the helper directly if its result arrives after this point.
                voiceRecordHelper.restrictedTarget = isRestrictedTarget;
                voiceRecordHelper.setVoiceRecordListener(new VoiceRecordHelper.VoiceRecordListener() {
                    @Override
                    public void onRecordFinish(String voiceUrl, int duration) {
                        JSONObject extJson = new JSONObject();
                        try {
                            extJson.put("duration", duration);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ChatMessage message = ChatMessage.makeSentChatMessage(
                                msgStorageKey, currentUser.userId, 2, voiceUrl, extJson);
                        ChatMessageBroker.getInstance().send(message, targetName, targetAvatarUrl);
                        appendMessage(message);
                    }
                });

                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        pressToSpeakButton.setTouchListener(voiceRecordHelper);
                        voiceSwitchButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Drops messages from other conversations: both msgType and targetId must match. The list
     * follows the new row only if the user was already at the bottom.
     */
    private void appendNewMessage(ChatMessage message) {
        int msgType = message.msgType;
        MsgStorageKey key = msgStorageKey;
        if (msgType != key.msgType || message.targetId != key.targetId) {
            return;
        }

        // Bottom state is measured before the row is added. After the add, the new last row is
        // still off-screen, so the check would report false.
        boolean shouldScrollToBottom = isListAtBottom();
        MessageItem item = ChatItemFactory.createItem(itemActions, message);

        chatAdapter.addItem(item, true, false);
        if (shouldScrollToBottom) {
            scrollToBottom();
        }
    }

    /**
     * Only the first message's msgType and targetId are checked; if it matches, the whole batch is
     * added. An empty or null list returns before any work.
     */
    private void appendMessageList(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return;

        boolean shouldScrollToBottom = isListAtBottom();
        ChatMessage firstMessage = messages.get(0);
        int msgType = firstMessage.msgType;
        MsgStorageKey key = msgStorageKey;
        if (msgType != key.msgType || firstMessage.targetId != key.targetId) {
            return;
        }

        int size = messages.size();
        for (int i = 0; i < size; ++i) {
            ChatMessage message = messages.get(i);
            // The second flag passed to addItem is true only for the last message of the batch,
            // and the third is false for all of them.
            chatAdapter.addItem(ChatItemFactory.createItem(itemActions, message),
                    (i == size - 1), false);
        }
        if (shouldScrollToBottom) {
            scrollToBottom();
        }

        // Only a batch whose first index has type 2 can move the paging anchor; other batches are
        // shown without changing the paging state.
        if (firstMessage.getMessageIndex().getType() != 2) {
            return;
        }
        // compareTo returning anything other than -1 means the batch starts at or after the
        // current earliest message, so the anchor and paging state stay as they are.
        if (earliestLoadedMessage != null && firstMessage.compareTo(earliestLoadedMessage) != -1) {
            return;
        }

        earliestLoadedMessage = firstMessage;
        ChatMessage lastMsg = messages.get(size - 1);
        // The head is kept only when the new earliest message is a position head, and the tail
        // only when the last message is a position tail. isPreviousValidInLocal is true when there
        // is no head, so the next load queries local storage instead of pulling from the server.
        ChatMessage head = earliestLoadedMessage.isPositionHead() ? earliestLoadedMessage : null;
        ChatMessage tail = lastMsg.isPositionTail() ? lastMsg : null;

        pagePosition = new IChatMessageStorageReadable.ChatMessagePagePosition();
        pagePosition.reachesHead = head != null && head.reachesHead();
        pagePosition.reachesTail = false;

        pagePosition.isPreviousValidInLocal = head == null;
        pagePosition.isPostValidInLocal = tail == null;
        pagePosition.headMessage = head;
        pagePosition.tailMessage = tail;

        // Rebuilt from the new earliest message, so the next pull-to-refresh pages back from this
        // batch.
        messageRange = buildMessageRange();
    }

    /**
     * A message in state 768 shows the failed-to-send toast. The toast runs before the
     * conversation check, so it also appears for messages of other conversations.
     */
    private void updateSendState(ChatMessage message, MessageType messageType) {
        if (message.getMessageState() == 768) {
            ToastUtils.show(getString(R.string.lilithchat_sdk_failed_to_send_message));
        }

        int msgType = message.msgType;
        MsgStorageKey key = msgStorageKey;
        if (msgType != key.msgType || message.targetId != key.targetId) {
            return;
        }

        // On success the send time is recorded for cooldown tracking, and refreshInputHint updates
        // the countdown hint; that hint is shown only for msgType 4.
        if (messageType == MessageType.SEND_CHAT_MSG_SUCCEED) {
            MessageCooldownManager cooldownManager = MessageCooldownManager.getInstance();
            cooldownManager.recordSend(
                    System.currentTimeMillis(),
                    msgStorageKey.targetId,
                    msgStorageKey.msgType
            );
            refreshInputHint();
        }

        // Searches from the last row back to one row above the first visible row. Example: first
        // visible 10 searches from count-1 down to 9. Only sent items are compared, and the first
        // match from the end takes the new state.
        int start = listView.getFirstVisiblePosition() - 1;
        if (start < 0) start = 0;

        for (int i = chatAdapter.getCount() - 1; i >= start; --i) {
            MessageItem item = (MessageItem) chatAdapter.getItem(i);
            if (!(item instanceof BaseSentMessageItem)) {
                continue;
            }
            ChatMessage itemMessage = item.getMessage();
            if (itemMessage.getMessageIndex().equals(message.getMessageIndex())) {
                itemMessage.setMessageState(message.getMessageState());
                break;
            }
        }
        // The adapter is notified even when no row matched, for example when the sent row has
        // scrolled out of the searched span.
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the content of the matching sent row. Unlike updateSendState, it searches every row
     * from the end and makes no adapter notification.
     */
    private void updateMessageContent(ChatMessage message) {
        MsgStorageKey key = msgStorageKey;
        int msgType = message.msgType;
        if (msgType != key.msgType || message.targetId != key.targetId) {
            return;
        }

        for (int i = chatAdapter.getCount() - 1; i >= 0; --i) {
            MessageItem item = (MessageItem) chatAdapter.getItem(i);
            if (!(item instanceof BaseSentMessageItem)) {
                continue;
            }
            ChatMessage itemMessage = item.getMessage();
            if (itemMessage.getMessageIndex().equals(message.getMessageIndex())) {
                itemMessage.content = message.content;
                break;
            }
        }
    }

    private void initAdapter() {
        chatAdapter = new ChatMessageAdapter(itemActions);
        listView.setAdapter(chatAdapter);
    }

    /**
     * Both emotion callbacks check canSendMessage first. A built-in emotion is sent as content
     * type 6 with its id in the ext JSON. A package emotion is sent as content type 7 with the
     * package fields and image path and URL, and a null tag is sent as "".
     */
    private void initEmotionPanel() {
        emotionPage = new EmotionSelectorPage(this);
        emotionPage.setEmotionListener(new EmotionSelector.OnEmotionSelectedListener() {
            @Override
            public void onEmotionSelected(int id, String content) {
                if (!canSendMessage())
                    return;

                JSONObject extJson = new JSONObject();
                try {
                    extJson.put("id", id);
                } catch (Exception e) { /* ignored */ }
                sendMessage(6, content, extJson);
            }

            @Override
            public void onExtEmotionSelected(EmotionItem em) {
                if (!canSendMessage())
                    return;

                JSONObject extJson = new JSONObject();
                try {
                    extJson.put("package_id", String.valueOf(em.getPack().id));
                    extJson.put("package_name", em.getPack().name);
                    extJson.put("package_cover_url", em.getPack().coverUrl);
                    extJson.put("package_download_url", em.getPack().downloadUrl);
                    extJson.put("img_path", em.getPath());
                    extJson.put("img_url", em.getUrl());
                } catch (Exception e) { /* ignored */ }
                sendMessage(7, em.getTag() == null ? "" : em.getTag(), extJson);
            }

        });
        // attachInput connects the panel to the message field.
        emotionPage.attachInput(editText);
    }

    /**
     * Restores the stored draft for this conversation; a null draft becomes "" in savedDraft. With
     * no stored conversation row, the input and savedDraft are left unchanged.
     */
    private void loadDraft() {
        MsgStorageKey key = msgStorageKey;
        ConversationMessage message = ConversationMessageDao.findConversation(key.msgType, key.targetId);
        if (message != null) {
            editText.setText(message.draft);
            savedDraft = message.draft == null ? "" : message.draft;
        }
    }

    /**
     * With no anchor, buildMessageRange targets the latest page. After CLEAR_CHAT_HISTORY has
     * nulled the anchor, this reloads the newest page.
     */
    private void reloadMessages() {
        messageRange = buildMessageRange();
        loadMoreMessages();
    }

    /**
     * msgType 2 is refused when the target id is in ItemRepository or isRestrictedTarget is set,
     * each with its own toast. msgType 4 is refused while a cooldown remains. Every other msgType,
     * and those cases when not blocked, returns true.
     */
    private boolean canSendMessage() {
        int msgType = msgStorageKey.msgType;
        if (msgType == 2) {
            if (ItemRepository.getInstance().containsId(msgStorageKey.targetId)) {
                ToastUtils.show(getString(R.string.lilithchat_sdk_blacklist_cant_send_msg));
                return false;
            }
            if (isRestrictedTarget) {
                ToastUtils.show(getString(R.string.lilithchat_sdk_blacklist_cant_send_msg2));
                return false;
            }
        } else if (msgType == 4) {
            MessageCooldownManager cooldownManager = MessageCooldownManager.getInstance();
            long remaining = cooldownManager.getRemainingCooldown(
                    msgStorageKey.targetId,
                    msgStorageKey.msgType
            );
            if (remaining > 0L) {
                TimestampItem item = new TimestampItem(
                        itemActions,
                        getString(R.string.lilithchat_sdk_send_message_too_fast)
                );
                // The too-fast notice is added straight into the adapter's list, not to storage,
                // so it is dropped the next time the list is rebuilt from storage. The input is
                // cleared and the list scrolled down to show it.
                chatAdapter.getItems().add(item);
                editText.setText("");
                chatAdapter.notifyDataSetChanged();
                scrollToBottom();
                return false;
            }
        }
        return true;
    }

    /**
     * Only msgType 2 asks the server. A non-zero is_added in a successful result sets
     * isRestrictedTarget, and also sets the recorder's flag if it already exists. Errors or a null
     * result leave the flag unchanged.
     */
    private void fetchFriendStatus() {
        if (msgStorageKey.msgType == 2) {
            ChatApi.chatList(msgStorageKey.targetId, UserSession.getInstance().getUser().userId, false, new ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result, boolean isCache,
                        int subcode, int errorcode, String errormsg) {
                    // The do-while(false) acts as a block that break can leave early.
                    do {
                        if (errorcode != 0 || result == null) {
                            break;
                        }

                        boolean isRestrictedTarget = result.optInt("is_added") != 0;
                        ChatPage.this.isRestrictedTarget = isRestrictedTarget;
                        if (voiceRecordHelper != null) {
                            voiceRecordHelper.restrictedTarget = isRestrictedTarget;
                        }
                    } while (false);
                }
            });
        }
    }

    /**
     * 每次一页20条消息
     */
    private void loadMoreMessages() {
        // Reset before the guards, so a refresh that loads nothing leaves no stale position for
        // onRefreshAnimationEnd to apply.
        pendingScrollPosition = -1;

        if (isLoadingHistory) return;
        // reachesHead means storage has no older messages. The header shows its no-more state and
        // no query starts.
        if (pagePosition != null && pagePosition.reachesHead) {
            listView.showNoMore();
            return;
        }
        isLoadingHistory = true;
        // A first load, where pagePosition is null, or a page whose older neighbours are still
        // valid locally, queries storage with a fresh callback; that callback resets chatItems.
        // Otherwise the broker pulls older messages from the server, starting at the head message.
        if (pagePosition == null || pagePosition.isPreviousValidInLocal) {
            messageStorage.queryRange(msgStorageKey, messageRange,
                    new MessageLoadCallback()
            );
        } else {
            ChatMessageBroker.getInstance().pullChatMessages(msgStorageKey, pagePosition.headMessage, pullListener);
        }
    }
    /**
     * Clears the loading flag and ends the refresh animation on the main thread, if a load is
     * still marked as running. It does not touch the list itself.
     */
    private final ChatMessageBroker.PullChatMessageListener pullListener = new ChatMessageBroker.PullChatMessageListener() {
        @Override
        public void onChatMessagePullFinished(boolean hasNext, int count, String message, List<MsgStorageKey> changedConversations) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (isLoadingHistory) {
                        isLoadingHistory = false;
                        listView.finishRefresh();
                    }
                }
            });
        }
    };

    @Override
    public void onRefresh(Object data) {
        loadMoreMessages();
    }

    @Override
    public void onRefreshAnimationEnd() {
        // -1 means no page is waiting, either because none loaded or because a new load reset the
        // value.
        if (pendingScrollPosition == -1) {
            return;
        }
        if (!pendingScrollToBottom) {
            // Keeps the same row on screen after older rows are added above it. Example: first
            // visible 2, adapter 30 rows, chatItems 52 rows, 1 header gives addedCount 22 and
            // position 2 + 22 + 1 = 25.
            int addedCount = chatItems.size() - chatAdapter.getCount();
            int position = listView.getFirstVisiblePosition() + addedCount + listView.getHeaderViewsCount();
            chatAdapter.setItems(chatItems);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The kept row is placed 6 dp below the top edge. This branch calls
                // setSelectionFromTop only from Lollipop on; the items are set either way.
                listView.setSelectionFromTop(position, AppUtils2.dpToPx(getContext(), 6.0F));
            }
            return;
        }
        // Jump path: the loaded range starts at the target message, so after the items are set the
        // list selects row 0 and flashes it. The flag is cleared so later refreshes keep the
        // reading position again.
        chatAdapter.setItems(chatItems);
        pendingScrollToBottom = false;
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
                highlightItem(0);
            }
        });
    }

    /**
     * Briefly flashes the background of the item at the given position.
     */
    private void highlightItem(final int position) {
        // A position at or beyond chatItems.size() is ignored; the flash runs on the main thread
        // only when the platform level is 12 or higher.
        if (position < chatItems.size() && Build.VERSION.SDK_INT >= 12) {
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int index = position;
                    // If the row is a timestamp row and a next row exists, the following message
                    // row is flashed instead.
                    if (chatItems.get(index) instanceof TimestampItem) {
                        int next = index + 1;
                        if (next < chatItems.size()) {
                            index = next;
                        }
                    }
                    final View itemView = chatItems.get(index).getContentView();
                    final int backgroundColor = getContext().getResources().getColor(R.color.lilithchat_sdk_background);
                    // The animated value, from 0 to 40, is used as the alpha of a fixed colour
                    // over the row. With 1000 ms per pass, 3 repeats and REVERSE mode, it fades in
                    // and out twice over four seconds. On end or cancel the row's background is
                    // reset to the page background colour.
                    final ValueAnimator animator = ValueAnimator.ofInt(0, 40);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (itemView != null) {
                                itemView.setBackgroundColor(Color.argb((Integer) animator.getAnimatedValue(), 0, 122, 255));
                            }
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator anim) {
                            if (itemView != null) {
                                itemView.setBackgroundColor(backgroundColor);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator anim) {
                            if (itemView != null) {
                                itemView.setBackgroundColor(backgroundColor);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator anim) {
                        }

                        @Override
                        public void onAnimationStart(Animator anim) {
                        }
                    });
                    animator.setDuration(1000L);
                    animator.setRepeatCount(3);
                    animator.setRepeatMode(ValueAnimator.REVERSE);
                    animator.start();
                    // Scrolling away cancels the flash and removes this listener. Installing it
                    // replaces any scroll listener the list had before.
                    final int firstVisiblePosition = listView.getFirstVisiblePosition();
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            if (firstVisiblePosition != firstVisibleItem) {
                                animator.cancel();
                                listView.setOnScrollListener(null);
                            }
                        }

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the chat target's name and avatar when missing; one-to-one chats are always refreshed.
     */
    private void fetchTargetInfo() {
        // Returns early only when both name and avatar are known and msgType is not 2. msgType 2
        // fetches every time the page is shown.
        if (targetName != null && targetAvatarUrl != null && msgStorageKey.msgType != 2) {
            return;
        }

        // Each case fetches the target's details, writes name and avatar into the fields and the
        // bundle so later shows reuse them, and sets the title. msgType 1 and 4 read the group
        // fields, 3 reads the pa_ fields, and 5 builds the avatar from member ids. Any error or
        // null result leaves the current values unchanged.
        switch (msgStorageKey.msgType) {
            case 1:
                ChatApi.paBasicInfo(
                        msgStorageKey.targetId, false, new ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                                if (errorcode != 0 || result == null) return;

                                targetName = result.optString("group_name");
                                targetAvatarUrl = result.optString("group_avatar_url");
                                getBundle().putString("param_target_name", targetName);
                                getBundle().putString("param_target_avatar_url", targetAvatarUrl);
                                setTitle(targetName);
                            }
                        }
                );
                break;
            case 2:
                ChatApi.groupMemberInfo(
                        msgStorageKey.targetId, false, true, new ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                                if (errorcode != 0 || result == null) {
                                    return;
                                }

                                targetName = result.optString("nickname");
                                targetAvatarUrl = result.optString("avatar_url");
                                getBundle().putString("param_target_name", targetName);
                                getBundle().putString("param_target_avatar_url", targetAvatarUrl);
                                setTitle(targetName);

                                // msgType 2 also builds a UserBasicInfo for the target and feeds
                                // it into UserBasicInfoCache. A REFRESH_CONVERSATION_MESSAGE_LIST
                                // event is then posted so other screens can pick up the new info.
                                UserBasicInfo info = new UserBasicInfo();
                                info.userId = msgStorageKey.targetId;

                                String avatarUrl = result.optString("avatar_url");
                                if (avatarUrl == null) return;
                                String nickname = result.optString("nickname");
                                if (nickname == null) return;

                                info.avatarUrl = avatarUrl;
                                info.nickname = nickname;
                                JSONObject guildJson = result.optJSONObject("guild");
                                if (guildJson != null) {
                                    String title = guildJson.optString("name");
                                    if (title != null) {
                                        info.title = title;
                                    }
                                }
                                JSONObject kingdomJson = result.optJSONObject("kingdom");

                                if (kingdomJson != null) {
                                    String tag = kingdomJson.optString("avatar_url");
                                    if (tag != null) {
                                        info.badgeUrl = tag;
                                    }
                                }

                                JSONArray subTitleArray = result.optJSONArray("sub_title_list");
                                if (subTitleArray != null) {
                                    info.subTitleList = subTitleArray.toString();
                                }

                                String avatarFrameUrl = result.optString("avatar_frame_url");
                                if (avatarFrameUrl != null) {
                                    info.avatarFrameUrl = avatarFrameUrl;
                                }

                                JSONObject bubbleConfigsJson = result.optJSONObject("bubble_configs");
                                if (bubbleConfigsJson != null) {
                                    info.bubbleConfigsJSON = bubbleConfigsJson.toString();
                                }

                                // optInt gives 0 when vip_level is absent.
                                info.vipLevel = result.optInt("vip_level");

                                JSONObject guildJson2 = result.optJSONObject("guild");
                                if (guildJson2 != null) {
                                    info.guildJSON = guildJson2.toString();
                                }
                                // normalize runs before the timestamp is stamped and the info is
                                // handed to the cache.
                                info.normalize();

                                info.timestamp = System.currentTimeMillis();
                                UserBasicInfoCache.getInstance().onResult(info);
                                MessageDispatcher.getInstance().post(MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, false);
                            }
                        }
                );
                break;
            case 4:
                ChatApi.paBasicInfo(
                        msgStorageKey.targetId, false, new ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                                if (errorcode != 0 || result == null) return;

                                targetName = result.optString("group_name");
                                targetAvatarUrl = result.optString("group_avatar_url");
                                getBundle().putString("param_target_name", targetName);
                                getBundle().putString("param_target_avatar_url", targetAvatarUrl);
                                setTitle(targetName);
                            }
                        }
                );
                break;
            case 5:
                ChatApi.strangerGroupInfo(msgStorageKey.targetId, false, new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                        if (errorcode!= 0 || result == null) return;

                        String name = result.optString("name");
                        // Member uids are collected from the members array, skipping entries that
                        // are not objects, and joined into one avatar URL by GroupChannelHelper.
                        JSONArray membersArray = result.optJSONArray("members");
                        List<Long> ids = new ArrayList<>();
                        for (int i = 0; i < membersArray.length(); ++i) {
                            JSONObject memberJson = membersArray.optJSONObject(i);
                            if (memberJson != null) {
                                ids.add(memberJson.optLong("uid"));
                            }
                        }
                        String avatarUrl = GroupChannelHelper.joinAvatarUrls(ids);

                        targetAvatarUrl = avatarUrl;
                        targetName = name;
                        getBundle().putString("param_target_name", targetName);
                        getBundle().putString("param_target_avatar_url", targetAvatarUrl);
                        setTitle(targetName);
                    }
                });
                break;
            case 3:
                ChatApi.userBasicInfo(
                        msgStorageKey.targetId,
                        currentUser.userId, false, new ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result, boolean isCache, int subcode, int errorcode, String errormsg) {
                                if (errorcode != 0 || result == null) return;
                                targetName = result.optString("pa_name");
                                targetAvatarUrl = result.optString("pa_avatar_url");
                                getBundle().putString("param_target_name", targetName);
                                getBundle().putString("param_target_avatar_url", targetAvatarUrl);
                                setTitle(targetName);
                            }
                        }
                );
                break;
        }
    }

    /**
     * True only when the last adapter row is visible and its bottom edge lies within the list's
     * height. An empty list, with no children, counts as not at the bottom. A row cut off below
     * the edge also counts as not at the bottom.
     */
    private boolean isListAtBottom() {
        int count = listView.getChildCount();

        return count > 0 &&
                listView.getLastVisiblePosition() == listView.getCount() - 1 &&
                listView.getChildAt(count - 1).getBottom() <= listView.getHeight();
    }

    /**
     * Nine event types are registered here and the same nine are unregistered in onDestroy;
     * onReceiveMessage handles each of them.
     */
    private void registerMessageListeners() {
        MessageDispatcher.getInstance().registerListener(MessageType.RECEIVE_NEW_MESSAGE, this);
        MessageDispatcher.getInstance().registerListener(MessageType.RECEIVE_NEW_MESSAGE_LIST, this);
        MessageDispatcher.getInstance().registerListener(MessageType.SEND_CHAT_MSG_SUCCEED, this);
        MessageDispatcher.getInstance().registerListener(MessageType.SEND_CHAT_MSG_FAILED, this);
        MessageDispatcher.getInstance().registerListener(MessageType.MSG_CONTENT_UPDATED, this);
        MessageDispatcher.getInstance().registerListener(MessageType.CHANGED_GROUP_NAME, this);
        MessageDispatcher.getInstance().registerListener(MessageType.CLEAR_CHAT_HISTORY, this);
        MessageDispatcher.getInstance().registerListener(MessageType.GROUP_NAME_CHANGED, this);
        MessageDispatcher.getInstance().registerListener(MessageType.SET_MESSAGE_UNREAD_COUNT, this);
    }

    @Override
    public void onReceiveMessage(Message2 message) {
        // The dispatcher calls listeners on background threads and recycles the message after;
        // the list and views change on the UI thread.
        final MessageType type = message.type;
        final Object data = message.data;
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onReceiveMessage(type, data);
            }
        });
    }

    /**
     * Runs on the main thread. Each cast assumes the payload type the dispatcher posts for that
     * event: ChatMessage, List, Pair, String or Integer.
     */
    private void onReceiveMessage(MessageType type, Object data) {
        switch (type) {
            case RECEIVE_NEW_MESSAGE:
                appendNewMessage((ChatMessage) data);
                break;
            case RECEIVE_NEW_MESSAGE_LIST:
                appendMessageList((List<ChatMessage>) data);
                break;
            case SEND_CHAT_MSG_FAILED:
            case SEND_CHAT_MSG_SUCCEED:
                updateSendState((ChatMessage) data, type); break;
            case MSG_CONTENT_UPDATED:
                updateMessageContent((ChatMessage) data); break;
            case CHANGED_GROUP_NAME: {
                Pair<Integer, String> nameChange = (Pair<Integer, String>) data;
                int msgType = msgStorageKey.msgType;
                if (msgType == 1
                        || msgType == 4) {
                    // Renames apply only to msgType 1 or 4 conversations whose targetId equals the
                    // pair's first value; the Integer is unboxed for the comparison.
                    if (msgStorageKey.targetId == nameChange.first) {
                        targetName = nameChange.second;
                        setTitle(targetName);
                    }
                }
                break;
            }
            // Drops the paging anchor and empties the adapter before reloading, so the reload
            // starts again from the newest page.
            case CLEAR_CHAT_HISTORY:
                earliestLoadedMessage = null;
                messageRange = buildMessageRange();
                pendingScrollPosition = -1;
                if (chatAdapter.getItems() != null) {
                    chatAdapter.getItems().clear();
                    chatAdapter.notifyDataSetChanged();
                }
                reloadMessages();
                break;
            case GROUP_NAME_CHANGED: {
                String name = (String) data;
                // A null name is ignored. Unlike CHANGED_GROUP_NAME, this event sets the title
                // without checking msgType or targetId.
                if (name == null) return;
                setTitle(name);
                targetName = name;
                break;
            }
            case SET_MESSAGE_UNREAD_COUNT: {
                int n = (Integer) data;
                showUnreadTotal(n);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Used for messages sent from this page. Unlike appendNewMessage it scrolls to the bottom no
     * matter where the user was.
     */
    private void appendMessage(ChatMessage message) {
        MessageItem item = ChatItemFactory.createItem(itemActions, message);
        chatAdapter.addItem(item, true, true);
        scrollToBottom();
    }

    private void unregisterMessageListeners() {
        MessageDispatcher.getInstance().unregisterListener(MessageType.RECEIVE_NEW_MESSAGE, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.RECEIVE_NEW_MESSAGE_LIST, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.SEND_CHAT_MSG_SUCCEED, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.SEND_CHAT_MSG_FAILED, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.MSG_CONTENT_UPDATED, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.CHANGED_GROUP_NAME, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.CLEAR_CHAT_HISTORY, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.GROUP_NAME_CHANGED, this);
        MessageDispatcher.getInstance().unregisterListener(MessageType.SET_MESSAGE_UNREAD_COUNT, this);
    }

    /**
     * Runs on the serial background executor, so successive draft saves are written in order. The
     * stored state value is 0 while the press-to-speak button is visible and 1 otherwise. After a
     * write, the conversation list is asked to refresh. Any exception is dropped.
     */
    private void saveDraft() {
        BackgroundExecutor.runSerially(new Runnable() {
            @Override
            public void run() {
                try {
                    String draft = editText.getText().toString().trim();

                    if (!draft.equals(savedDraft)) {
                        ConversationMessageDao.updateStateAndDraft(
                                msgStorageKey.msgType,
                                msgStorageKey.targetId,
                                pressToSpeakButton.getVisibility() == View.VISIBLE ? 0 : 1,
                                draft
                        );

                        MessageDispatcher.getInstance().post(MessageType.REFRESH_CONVERSATION_MESSAGE_LIST, true);
                    }
                } catch (final Exception e) {
                    e.fillInStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the main thread. setSelection jumps to the end at once, and smoothScrollToPosition
     * follows, so the end is reached even while rows are still being laid out.
     */
    private void scrollToBottom() {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount());
                listView.smoothScrollToPosition(listView.getCount());
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME send action, or an Enter key-down event, sends the message and returns true to
        // consume the event. Any other action returns false so the default handling runs.
        do {
            if (actionId != EditorInfo.IME_ACTION_SEND &&
                    (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
                return false;
            }

            sendTextMessage();
        } while (false);

        return true;
    }

    private void sendTextMessage() {
        if (!canSendMessage())
            return;

        // Checks run in this order: blank input, length, masking, mention-all, then sending in
        // chunks; the input is cleared only after sending.
        String str = editText.getText().toString();
        int length = str.length();

        do {
            // Empty or whitespace-only input shows a toast and keeps the text in the field.
            if (length == 0 || AppUtils2.isBlank(str)) {
                ToastUtils.show(getString(R.string.lilithchat_sdk_message_cannot_be_empty));
                break;
            }
            // Each run of CR and LF characters becomes a single "\n". Example: "a\r\n\r\nb"
            // becomes "a\nb".
            str = str.replaceAll("[\\r\\n]+", NewLine);

            // length was taken before newlines were collapsed, so the 5000 limit applies to the
            // text as typed. Over the limit, a toast is shown and nothing is sent.
            if (length > 5000) {
                ToastUtils.show(getString(R.string.lilithchat_sdk_message_too_long, 5000));
                break;
            }

            JSONObject extJson = null;
            // When the filter masks anything, the masked text is sent and buildExtJson is not
            // called. Pending mentions and command spans then remain for the next send.
            String s = SensitiveWordFilter.getInstance().maskSensitiveWords(str);
            if (!s.equals(str)) {
                // masked text is sent without mention or command data
                str = s;
            } else {
                extJson = buildExtJson(str);
            }

            // If the text contains the mention-all marker, chat_mention_all_members is set,
            // creating the ext JSON if needed.
            if (str.contains(MentionHelper.mentionAll())) {
                try {
                    if (extJson == null) {
                        extJson = new JSONObject();
                    }
                    extJson.put("chat_mention_all_members", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Text up to 1000 characters goes out as one content type 1 message. Longer text is
            // cut into 1000-character pieces that all share the same ext JSON. Example: 2500
            // characters gives pieces 0-1000, 1000-2000 and 2000-2500.
            if (length <= 1000) {
                sendMessage(1, str, extJson);
            } else {
                int from = 0;
                do {
                    sendMessage(1, str.substring(from,
                            Math.min(from + 1000, str.length())), extJson);
                    from += 1000;
                } while (from < str.length());
            }
            editText.setText("");
        } while (false);
    }

    /**
     * Builds the mention and command data for a text message and clears the pending ones.
     */
    private JSONObject buildExtJson(String text) {
        // Reports only uids whose mention text still appears in the message, then clears every
        // pending mention whether or not it matched. Every command span is serialised and removed.
        // Returns null when neither produced data.
        JSONObject extJson = null;
        if (atMentionNames != null && atMentionNames.size() > 0) {
            JSONArray uidArray = new JSONArray();
            ArrayList<Integer> matchedPositions = new ArrayList<>();
            for (int i = 0; i < atMentionNames.size(); i++) {
                long uid = atMentionNames.keyAt(i);
                if (text.contains(MentionHelper.mention(atMentionNames.valueAt(i)))) {
                    uidArray.put(uid);
                    matchedPositions.add(i);
                }
            }
            if (uidArray.length() > 0) {
                extJson = new JSONObject();
                try {
                    extJson.put("at_sign_notify_uid_list", uidArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            atMentionNames.clear();
        }
        if (commandSpans != null && commandSpans.size() > 0) {
            JSONArray commandArray = new JSONArray();
            Iterator<ChatSelectManager.CommandSpan> iterator = commandSpans.iterator();
            while (iterator.hasNext()) {
                ChatSelectManager.CommandSpan commandSpan = iterator.next();
                if (commandSpan != null) {
                    JSONObject spanJson = commandSpan.toJson();
                    if (spanJson != null) {
                        commandArray.put(spanJson);
                    }
                }
                iterator.remove();
            }
            if (commandArray.length() > 0) {
                if (extJson == null) {
                    extJson = new JSONObject();
                }
                try {
                    extJson.put("chat_select_command", commandArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return extJson;
    }

    /**
     * The message is built with the current user as sender, handed to the broker with the target's
     * name and avatar, and shown locally right away.
     */
    private void sendMessage(int type, String content, JSONObject extJson) {
        ChatMessage msg = ChatMessage.makeSentChatMessage(msgStorageKey,
                currentUser.userId, type, content, extJson);
        ChatMessageBroker.getInstance().send(msg, targetName, targetAvatarUrl);
        appendMessage(msg);
    }

    @Override
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        // The menu item is not inspected: any selection opens ChatInfoPage for this conversation
        // and hides the keyboard.
        ChatInfoPage.newInstance(getContext(), msgStorageKey.msgType, msgStorageKey.targetId).show(true);
        KeyboardUtil.hideKeyboard(editText);
        return true;
    }

    @Override
    protected void navigateBack() {
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        do {
            int id = v.getId();
            // Switching between voice and text also closes any open panel.
            if (id == R.id.lilithchat_sdk_iv_switch_to_voice_or_text) {
                toggleVoiceInput();
                unsetInnerPage();
            } else if (id == R.id.lilithchat_sdk_iv_emotion) {
                // The panel opens and the keyboard is hidden. If the keyboard was already hidden
                // and this button was selected, this is a second tap, so the keyboard is reopened.
                // The selection then flips.
                showEmotionPanel();
                KeyboardUtil.hideKeyboard(editText);

                if (!isKeyboardShown) {
                    if (emotionButton.isSelected()) {
                        KeyboardUtil.showKeyboard(editText);
                    }
                }

                emotionButton.setSelected(!emotionButton.isSelected());
            } else if (id == R.id.lilithchat_sdk_iv_extension) {
                // For msgType 2 the extension panel is blocked on the same two conditions as
                // canSendMessage; break leaves the do-while without opening anything.
                int msgType = msgStorageKey.msgType;
                if (msgType == 2) {
                    if (ItemRepository.getInstance().containsId(msgStorageKey.targetId)) {
                        ToastUtils.show(getString(R.string.lilithchat_sdk_blacklist_cant_send_msg));
                        break;
                    }
                    if (isRestrictedTarget) {
                        ToastUtils.show(getString(R.string.lilithchat_sdk_blacklist_cant_send_msg2));
                        break;
                    }
                }

                showExtensionPanel();
                KeyboardUtil.hideKeyboard(editText);

                if (!isKeyboardShown) {
                    if (extensionButton.isSelected()) {
                        KeyboardUtil.showKeyboard(editText);
                    }
                }

                extensionButton.setSelected(!extensionButton.isSelected());
            }
        } while (false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The keyboard is closed on rotation. The panel container is sized to the stored keyboard
        // height in portrait and to 180 dp in landscape.
        isKeyboardShown = false;
        KeyboardUtil.hideKeyboard(editText);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContainerHeight(KeyboardUtil.getKeyboardHeight(getContext()));
        } else {
            setContainerHeight(AppUtils2.dpToPx(getContext(), 180.0F));
        }
    }

    /**
     * switch or toggle voice/text input layout
     */
    private void toggleVoiceInput() {
        // Text mode shows the field, puts the cursor at the end and opens the keyboard. Voice mode
        // hides the field and the keyboard. Both modes hide the extension button for msgType 4 and
        // show it otherwise.
        if (pressToSpeakButton.getVisibility() == View.VISIBLE) {
            // -> text input
            voiceSwitchButton.setImageResource(R.drawable.lilithchat_sdk_inputbar_voice_button_selector);
            pressToSpeakButton.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            int length = editText.length();
            if (msgStorageKey.msgType == 4) {
                extensionButton.setVisibility(View.GONE);
            } else {
                extensionButton.setVisibility(View.VISIBLE);
            }
            editText.requestFocus();
            editText.setSelection(length);
            KeyboardUtil.showKeyboard(editText);
        } else {
            // -> voice input
            voiceSwitchButton.setImageResource(R.drawable.lilithchat_sdk_inputbar_text_button_selector);
            pressToSpeakButton.setVisibility(View.VISIBLE);
            if (msgStorageKey.msgType == 4) {
                extensionButton.setVisibility(View.GONE);
            } else {
                extensionButton.setVisibility(View.VISIBLE);
            }
            editText.setVisibility(View.GONE);
            KeyboardUtil.hideKeyboard(editText);
        }
    }

    /**
     * Only msgType 4 shows a cooldown hint. While a cooldown remains, the hint shows the remaining
     * value and this method runs again every 1000 ms; once none remains the hint is cleared and
     * the cycle stops.
     */
    private void refreshInputHint() {
        MsgStorageKey key = msgStorageKey;
        if (key.msgType != 4) {
            return;
        }

        MessageCooldownManager cooldownManager = MessageCooldownManager.getInstance();
        long remaining = cooldownManager.getRemainingCooldown(
                key.targetId,
                key.msgType
        );
        if (remaining > 0L) {
            editText.setHint(
                    getString(
                            R.string.lilithchat_sdk_chat_tips_time_interval,
                            remaining
                    )
            );
            BackgroundExecutor.runOnMainThreadDelayed(
                    1000L,
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshInputHint();
                        }
                    }
            );
            return;
        }

        editText.setHint("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<String> selectedPaths = null;
        do {
            // The picker returns its paths in the result_selected_images extra. A camera result
            // unlocks the orientation first, even when cancelled, then uses the saved output path
            // once and clears it.
            if (requestCode == SelectPhotoRequestCode) {
                if (resultCode != Activity.RESULT_OK)
                    return;
                selectedPaths = data.getStringArrayListExtra("result_selected_images");
            } else if (requestCode == TakePhotoRequestCode) {
                getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (resultCode != Activity.RESULT_OK)
                    return;
                if (takePhotoOutputPath != null) {
                    selectedPaths = new ArrayList<>();
                    selectedPaths.add(takePhotoOutputPath);
                    takePhotoOutputPath = null;
                }
            } else
                break;
        } while (false);

        do {
            if (selectedPaths == null || selectedPaths.size() <= 0)
                break;

            Logger.debug("selected images: %s", selectedPaths);

            // Each selected path becomes its own content type 3 message whose content is the local
            // path, sent and appended in order.
            for (String imagePath : selectedPaths) {
                ChatMessage msg = ChatMessage.makeSentChatMessage(msgStorageKey,
                        currentUser.userId, 3, imagePath, null);
                ChatMessageBroker.getInstance().send(msg, targetName, targetAvatarUrl);
                appendMessage(msg);
            }
        } while (false);

        // This also runs for request codes handled elsewhere: the open panel is closed and the
        // orientation unlocked.
        unsetInnerPage();
        getContext().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public boolean onBackPressed() {
        // An open panel takes the back press first; only with no panel open does the page itself
        // go back.
        if (getCurrentInnerPage() != null) {
            unsetInnerPage();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Voice playback stops when the page pauses, and the bottom state is recorded for
        // onResume.
        super.onPause();
        VoicePlayControl.getInstance().stop();
        wasAtBottomOnPause = isListAtBottom();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasAtBottomOnPause) {
            wasAtBottomOnPause = false;
            scrollToBottom();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the broker's current key, stops and releases voice playback, releases the
        // recorder if it was built, and removes the dispatcher listeners.
        super.onDestroy();
        // notify
        ChatMessageBroker.getInstance().setCurrentStorageKey(null);
        VoicePlayControl.getInstance().stop();
        VoicePlayControl.getInstance().release();

        if (voiceRecordHelper != null) {
            voiceRecordHelper.release();
        }
        unregisterMessageListeners();
    }

    @Override
    public void onShow() {
        super.onShow();
        // loadArguments runs on every show, so the toolbar, adapter and listeners are set up again
        // each time.
        loadArguments();
    }

    @Override
    public void onShown() {
        super.onShown();

        // notify
        ChatMessageBroker.getInstance().setCurrentStorageKey(msgStorageKey);

        VoicePlayControl.getInstance().attach(listView, chatAdapter);

        // 清空该会话消息未读数
        MessageDispatcher.getInstance().post(MessageType.ZERO_OUT_CONVERSATION_MESSAGE_UNREAD_COUNT, msgStorageKey);
        // Deletes every page between this one and the nearest MainPage below it. Example: stack
        // [Main, A, B, Chat] deletes B, then A. Going downward keeps the lower indices valid while
        // deleting.
        for (int i = getPageManager().getPageCount() - 2; i >= 0; --i) {
            if (!(getPageManager().getPage(i) instanceof MainPage)) {
                getPageManager().deletePage(i);
            } else {
                break;
            }
        }
        // 设置第0个Tab被选中
        MessageDispatcher.getInstance().post(MessageType.SWITCH_MAIN_PAGE_TAB, 0);
    }

    @Override
    public void onCovered() {
        super.onCovered();
        VoicePlayControl.getInstance().stop();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Leaving the page stores the draft through saveDraft.
        saveDraft();
    }

    @Override
    public void onCover() {
        super.onCover();
        KeyboardUtil.hideKeyboard(editText);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // Returns false only for a row without a message; otherwise the press is consumed even
        // when no menu is shown.
        final MessageItem messageItem = (MessageItem) parent.getItemAtPosition(position);
        final ChatMessage message = messageItem.getMessage();
        if (message == null) {
            return false;
        }
        // Content type 1 gets Copy at index 0 and, when SdkSettings.autoReconnect is set,
        // Translate or Hide at index 1. Report follows for other people's messages. Without that
        // setting Report is index 1, which is why position 1 branches on the setting.
        if (message.getMessageContentType() == 1) {
            JSONObject extJson = itemActions.toJson(message.getMessageIndex());
            JSONObject translationJson = null;
            if (extJson != null) {
                translationJson = extJson.optJSONObject("translation");
            }
            boolean isShowTranslation = translationJson != null && translationJson.optBoolean("showing");

            OptionMenuPage menu = new OptionMenuPage(getContext())
                    .addItem(getString(R.string.lilithchat_sdk_copy), false)
                    .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                        @Override
                        public void onOptionMenuItemClicked(int position) {
                            if (position == 0) {
                                // Copies the message content with HTML stripped, through
                                // ImageLoader.copyToClipboard.
                                ImageLoader.copyToClipboard(HtmlUtils.stripHtml(messageItem.getMessage().content));
                            } else if (position == 1) {
                                if (SdkSettings.getInstance().autoReconnect) {
                                    // action of "translate message"
                                    translateMessage(messageItem.getMessage());
                                } else {
                                    showReportDialog(messageItem.getMessage());
                                }
                            } else {
                                showReportDialog(messageItem.getMessage());
                            }
                        }
                    });

            if (SdkSettings.getInstance().autoReconnect) {
                menu.addItem(getString(isShowTranslation ?
                        R.string.lilithchat_sdk_hide_translate :
                        R.string.lilithchat_sdk_translate), false);
            }
            if (!message.getOwnerFlag()) {
                // do not report my own messages
                menu.addItem(getString(R.string.lilithchat_sdk_chat_menu_report), true);
            }
            menu.show((Object) null);
        } else if (message.getMessageContentType() == 3 ||
                message.getMessageContentType() == 2) {
            if (!message.getOwnerFlag()) {
                // do not report my own messages
                new OptionMenuPage(getContext())
                        .addItem(getString(R.string.lilithchat_sdk_chat_menu_report), true)
                        .setOnOptionMenuItemClickListener(new OptionMenuPage.OnOptionMenuItemClickListener() {
                            @Override
                            public void onOptionMenuItemClicked(int position) {
                                showReportDialog(messageItem.getMessage());
                            }
                        })
                        .show((Object) null);
            }
        }

        return true;
    }

    private void showReportDialog(final ChatMessage message) {
        // A message without a nickname cannot be reported, because the confirmation text names the
        // sender.
        if (message == null) return;
        if (message.getNickname() == null) return;

        // The dialog cannot be dismissed by back or by tapping outside; only OK sends the report.
        new AlertDialog.Builder(getContext()).setMessage(getString(R.string.lilithchat_sdk_chat_tips_confirm, message.getNickname()))
                .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportMessage(message);
                    }
                })
                .setNegativeButton(R.string.lilithchat_sdk_cancel, null)
                .setCancelable(false)
                .show();
    }

    private void showExtensionPanel() {
        emotionButton.setSelected(false);

        // A container never laid out has height 0. It is sized the same way as in
        // onConfigurationChanged before the panel is shown in it.
        if (getContainerView().getHeight() <= 0) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContainerHeight(KeyboardUtil.getKeyboardHeight(getContext()));
            } else {
                setContainerHeight(AppUtils2.dpToPx(getContext(), 180.0F));
            }
        }

        InnerPage currentPage = getCurrentInnerPage();
        // The page is created once and reused. Showing it also shows the list mask and scrolls the
        // list to the end.
        if (currentPage == null || currentPage != extensionPage) {
            if (extensionPage == null) {
                extensionPage = new ChatExtMenuPage(this);
            }
            setInnerPage(extensionPage);

            listViewMask.setVisibility(View.VISIBLE);
            listView.smoothScrollToPosition(listView.getCount());
        }

        // Opening the panel returns the input bar to text mode if voice mode was on.
        if (pressToSpeakButton.getVisibility() == View.VISIBLE) {
            voiceSwitchButton.setImageResource(R.drawable.lilithchat_sdk_inputbar_voice_button_selector);
            pressToSpeakButton.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
        }
        scrollToBottom();
        editText.requestFocus();
    }

    private void showEmotionPanel() {
        extensionButton.setSelected(false);

        if (getContainerView().getHeight() <= 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContainerHeight(KeyboardUtil.getKeyboardHeight(getContext()));
            } else {
                setContainerHeight(AppUtils2.dpToPx(getContext(), 180.0F));
            }
        }

        // Text mode is restored before the emotion page is shown, since emotions are inserted into
        // the text field.
        if (getCurrentInnerPage() != emotionPage) {
            showTextInputMode();
            setInnerPage(emotionPage);
        }
        scrollToBottom();
        editText.requestFocus();
    }

    public void openCamera() {
        // Without external storage a toast is shown. Below N the method stops there; from N on it
        // continues.
        if (!FileUtils.isExternalStorageMounted()) {
            ToastUtils.show(getString(R.string.lilithchat_sdk_sdcard_not_installed));
            // From N on the output goes through SDKFileProvider, which also serves the internal
            // fallback path; before N the camera cannot write to that path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return;
            }
        }

        // An existing path, such as one restored after rotation, is reused; otherwise a new
        // temporary image path is created.
        if (takePhotoOutputPath == null) {
            takePhotoOutputPath = FileUtils.createTempImagePath(getContext());
        }

        Uri imageUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = SDKFileProvider.getUriForFile(getContext(), takePhotoOutputPath);
        } else {
            imageUri = Uri.fromFile(new File(takePhotoOutputPath));
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        if (AppUtils2.canResolveIntent(getContext(), intent)) {
            // The screen orientation is locked to the current one during capture and unlocked
            // again in onActivityResult. When no app can handle the intent, a toast is shown
            // instead.
            getContext().setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getContext().startActivityForResult(intent, TakePhotoRequestCode);
        } else {
            ToastUtils.show(getString(R.string.lilithchat_sdk_not_supported_in_current_device));
        }
    }

    /**
     * Shows an alert that jumps to the given message when tapped.
     */
    public void showNotifyMeAlert(final ChatMessage message, String text) {
        if (message == null) {
            return;
        }
        // The scroll listener that hides the alert is installed after a 1000 ms delay, so the jump
        // that follows opening the page does not hide it at once.
        final View alertView = findViewById(R.id.lilithchat_sdk_layout_notify_me_alert_view);
        ((TextView) alertView.findViewById(R.id.lilithchat_sdk_tv_notify_me_alert_view)).setText(text);
        alertView.setVisibility(View.VISIBLE);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide the alert once the list scrolls away
                final int firstVisiblePosition = listView.getFirstVisiblePosition();
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (firstVisiblePosition != firstVisibleItem) {
                            alertView.setVisibility(View.GONE);
                            listView.setOnScrollListener(null);
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                });
            }
        }, 1000L);
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IChatMessageIndex messageIndex = message.getMessageIndex();
                // compareTo not returning 1 means the earliest loaded message is not newer than
                // the target, so the target is already loaded. The rows are then searched from the
                // end, and the row is selected past the header and highlighted.
                if (earliestLoadedMessage != null && earliestLoadedMessage.compareTo(message) != 1) {
                    if (chatItems != null) {
                        int i;
                        for (i = chatItems.size() - 1; i >= 0; i--) {
                            ChatMessage itemMessage = chatItems.get(i).getMessage();
                            if (itemMessage != null && messageIndex.equals(itemMessage.getMessageIndex())) {
                                break;
                            }
                        }
                        if (i > -1) {
                            listView.setSelection(i + listView.getHeaderViewsCount());
                            highlightItem(i);
                        }
                    }
                } else {
                    IChatMessageIndex pivotIndex;
                    if (earliestLoadedMessage == null) {
                        // With nothing loaded, the range runs from the target back to a zero
                        // index. Otherwise it runs from the target to the index just before the
                        // earliest loaded message, as typed by indexFromPositionAndValue with -1.
                        pivotIndex = ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromOffset(0L, 0, 0);
                    } else {
                        IChatMessageIndex earliestIndex = earliestLoadedMessage.getMessageIndex();
                        pivotIndex = ChatMessageStorageManagerCompat.getInstance().getIndexFactory()
                                .indexFromPositionAndValue(earliestIndex.getType(), earliestIndex.getIndexValue(), earliestIndex.getFlag(), -1);
                    }
                    // The target is older than what is loaded. A range from the target to the
                    // pivot is loaded through the refresh path, and pendingScrollToBottom makes
                    // onRefreshAnimationEnd show that page from its top row.
                    messageRange = ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeBetween(messageIndex, pivotIndex);
                    pendingScrollToBottom = true;
                    listView.startRefresh(null);
                }
                // Tapping also removes the scroll listener and hides the alert.
                listView.setOnScrollListener(null);
                alertView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the unread count when at least 12 messages are unread; tapping it jumps to the first unread message.
     */
    public void showUnreadMessagesAlert(int unreadCount, final ChatMessage firstUnread) {
        // Fewer than 12 unread messages, or no first-unread message, shows nothing.
        if (unreadCount >= 12 && firstUnread != null) {
            final TextView unreadView = (TextView) findViewById(R.id.lilithchat_sdk_tv_unread_msg_count);
            unreadView.setText(getString(R.string.lilithchat_sdk_n_unread_messages, unreadCount));
            unreadView.setVisibility(View.VISIBLE);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hide the alert once the list scrolls away
                    final int firstVisiblePosition = listView.getFirstVisiblePosition();
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            if (firstVisiblePosition != firstVisibleItem) {
                                unreadView.setVisibility(View.GONE);
                                listView.setOnScrollListener(null);
                            }
                        }

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }
                    });
                }
            }, 1000L);
            unreadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IChatMessageIndex messageIndex = firstUnread.getMessageIndex();
                    // Same jump logic as showNotifyMeAlert: select and highlight the loaded row,
                    // or load the range that starts at the first unread message.
                    if (earliestLoadedMessage != null && earliestLoadedMessage.compareTo(firstUnread) != 1) {
                        if (chatItems != null) {
                            int i;
                            for (i = chatItems.size() - 1; i >= 0; i--) {
                                ChatMessage itemMessage = chatItems.get(i).getMessage();
                                if (itemMessage != null && messageIndex.equals(itemMessage.getMessageIndex())) {
                                    break;
                                }
                            }
                            if (i > -1) {
                                // the list counts its pull-to-refresh header before the rows
                                listView.setSelection(i + listView.getHeaderViewsCount());
                                highlightItem(i);
                            }
                        }
                    } else {
                        IChatMessageIndex pivotIndex;
                        if (earliestLoadedMessage == null) {
                            pivotIndex = ChatMessageStorageManagerCompat.getInstance().getIndexFactory().indexFromOffset(0L, 0, 0);
                        } else {
                            IChatMessageIndex earliestIndex = earliestLoadedMessage.getMessageIndex();
                            pivotIndex = ChatMessageStorageManagerCompat.getInstance().getIndexFactory()
                                    .indexFromPositionAndValue(earliestIndex.getType(), earliestIndex.getIndexValue(), earliestIndex.getFlag(), -1);
                        }
                        // The range runs from the first unread message to the pivot below the
                        // loaded history. startRefresh goes through onRefresh and loadMoreMessages
                        // to query it.
                        messageRange = ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeBetween(messageIndex, pivotIndex);
                        pendingScrollToBottom = true;
                        listView.startRefresh(null);
                    }
                    listView.setOnScrollListener(null);
                    unreadView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Switches the input bar back to text mode.
     */
    protected void showTextInputMode() {
        // Does nothing if the field is already visible; otherwise it leaves voice mode without
        // opening the keyboard.
        if (editText.getVisibility() != View.VISIBLE) {
            voiceSwitchButton.setImageResource(R.drawable.lilithchat_sdk_inputbar_voice_button_selector);
            pressToSpeakButton.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            if (msgStorageKey.msgType == 4) {
                extensionButton.setVisibility(View.GONE);
            } else {
                extensionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onKeyboardHidden() {
        // The open panel is kept only while one of the panel buttons is selected. Without an inner
        // page the container is hidden, and its height is reset for the next time it opens.
        isKeyboardShown = false;
        if (!emotionButton.isSelected() && !extensionButton.isSelected()) {
            unsetInnerPage();
        }
        if (getCurrentInnerPage() == null) {
            hideContainer();
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContainerHeight(KeyboardUtil.getKeyboardHeight(getContext()));
        } else {
            setContainerHeight(AppUtils2.dpToPx(getContext(), 180.0F));
        }
    }

    @Override
    public void onKeyboardShown(int i) {
        // Both panel buttons are deselected. The container is shown at the reported keyboard
        // height, which panels opened later reuse, and the list scrolls down.
        isKeyboardShown = true;
        emotionButton.setSelected(false);
        extensionButton.setSelected(false);

        getContainerView().setVisibility(View.VISIBLE);
        setContainerHeight(i);
        scrollToBottom();
    }

    @Override
    public void setInnerPage(InnerPage i){
        super.setInnerPage(i);
        // Every panel opened through this override also makes the container visible.
        getContainerView().setVisibility(View.VISIBLE);
    }

    @Override
    public void unsetInnerPage(){
        // Closing a panel deselects both panel buttons and hides the container.
        super.unsetInnerPage();
        emotionButton.setSelected(false);
        extensionButton.setSelected(false);
        hideContainer();
    }

    private void hideContainer() {
        getContainerView().setVisibility(View.GONE);
    }

    private void setContainerHeight(int height) {
        // The cast assumes the container sits in a LinearLayout. A layout pass is requested only
        // when the height actually changes.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getContainerView().getLayoutParams();
        if (params.height != height) {
            params.height = height;
            getContainerView().requestLayout();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        // A smaller bottom means the wrapper shrank, for example when the keyboard or a panel
        // opens. The list jumps to its last row and the mask is shown.
        if (bottom < oldBottom) {
            listView.setSelection(listView.getCount());
            listViewMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (v.getId() == R.id.lilithchat_sdk_view_listview_transparent_mask) {
            // On the mask's ACTION_DOWN, panels are closed when the keyboard is not shown. The
            // mask and the keyboard are then hidden. Returning false lets the touch continue to
            // the list below.
            if (action == MotionEvent.ACTION_DOWN) {
                if (!isKeyboardShown) {
                    unsetInnerPage();
                    hideContainer();
                }
                listViewMask.setVisibility(View.GONE);
                KeyboardUtil.hideKeyboard(editText);
            }
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list's scroll state is not applied here. It waits in pendingListViewState until the
        // next history load completes and applies it once.
        pendingListViewState = savedInstanceState.getParcelable(LISTVIEW_STATE_KEY);
        messageRange = savedInstanceState.getParcelable(NEXT_PAGE_KEY);
        earliestLoadedMessage = savedInstanceState.getParcelable(LOADED_PAGE_START_KEY);
        pagePosition = savedInstanceState.getParcelable(LOADED_PAGE_POSITION_KEY);
        takePhotoOutputPath = savedInstanceState.getString(TAKE_PHOTO_OUTPUT_PATH_KEY);
        editText.onRestoreInstanceState(savedInstanceState.getParcelable(EDIT_TEXT_STATE_KEY));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // listview
        outState.putParcelable(LISTVIEW_STATE_KEY, listView.onSaveInstanceState());
        outState.putParcelable(NEXT_PAGE_KEY, messageRange);
        outState.putParcelable(LOADED_PAGE_START_KEY, earliestLoadedMessage);
        outState.putParcelable(LOADED_PAGE_POSITION_KEY, pagePosition);
        outState.putString(TAKE_PHOTO_OUTPUT_PATH_KEY, takePhotoOutputPath);
        outState.putParcelable(EDIT_TEXT_STATE_KEY, editText.onSaveInstanceState());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.debug("beforeTextChanged");
        // count - after == 1 matches removing one character, for example count 1 and after 0. It
        // also matches replacing two characters with one, but afterTextChanged acts only when
        // exactly one character was taken.
        if (count - after == 1) {
            pendingDeletedText = s.subSequence(start, count + start);
        } else {
            pendingDeletedText = null;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (pendingDeletedText != null && pendingDeletedText.length() == 1) {
            int x = editText.getSelectionEnd() - 1;
            if (pendingDeletedText.charAt(0) == '\u2005') {
                StringBuilder sb = new StringBuilder(editText.getText().toString());
                int lastAtIndex = sb.lastIndexOf("@", x);
                if (lastAtIndex != -1) {
                    sb.delete(lastAtIndex, x + 1);
                    editText.setText(sb.toString());
                    editText.setSelection(lastAtIndex);
                }
            }
        }
    }

    /**
     * Request codes that onActivityResult checks for the image picker and the camera.
     */
    private static final int SelectPhotoRequestCode = 0x01;
    private static final int TakePhotoRequestCode = 0x02;

    public static ChatPage newInstance(final PageActivity context,
                                       MsgStorageKey key,
                                       String targetName,
                                       String targetAvatarUrl,
                                       IChatMessageIndex jumpIndex) {
        ChatPage page = new ChatPage(context);

        Bundle bundle = page.getBundle();
        bundle.putParcelable("param_msg_storage_key", key);
        bundle.putString("param_target_name", targetName);
        bundle.putString("param_target_avatar_url", targetAvatarUrl);

        // The optional jump index is read by MessageLoadCallback.onMessage, so the first load
        // selects that message instead of the bottom row.
        if (jumpIndex != null) {
            bundle.putParcelable("param_jump_msg_index", jumpIndex);
        }

        return page;
    }

    /**
     * 翻译消息内容
     * @param message
     */
    private void translateMessage(final ChatMessage message) {
        // Ext JSON may hold a translation object with translation_state, text, translator and
        // showing. An existing object, in any state, only has showing flipped and saved. Otherwise
        // a state 1 object is stored, saved and drawn before the request.
        JSONObject extJson = itemActions.toJson(message.getMessageIndex());
        JSONObject translation;

        if (extJson != null) {
            translation = extJson.optJSONObject("translation");
        } else {
            translation = null;
        }

        // 0: initial, 1: translating, 2: translated
        int translateState = translation != null ? translation.optInt("translation_state") : 0;

        if (translation != null) {
            // translated before, click to toggle
            try {
                translation.put("showing", !translation.optBoolean("showing"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // extJson cannot be null here, because the translation object was read from it.
            saveTranslation(message.getMessageIndex(), extJson.toString(), message.timestamp);
            chatAdapter.notifyDataSetChanged();
            return;
        }

        if (extJson == null) {
            extJson = new JSONObject();
            // The new object is cached before it is filled, so rows redrawn during the request
            // already see it.
            translationCache.put(message.getMessageIndex(), extJson);
        }

        translation = new JSONObject();
        try {
            translation.put("translation_state", 1);
            extJson.put("translate_button_clicked", true);
            extJson.put("translation", translation);
            translationCache.put(message.getMessageIndex(), extJson);

            saveTranslation(message.getMessageIndex(), extJson.toString(), message.timestamp);
        } catch(Exception e) {
            e.printStackTrace();
        }
        chatAdapter.notifyDataSetChanged();

        // The value from getProtoVersion is sent as the target "to" field. When it is null the
        // request is not made and the message stays in state 1.
        String locale = SdkSettings.getInstance().getProtoVersion();
        if (locale == null) {
            Logger.error("locale is null, will not translate");
            return;
        }

        final JSONObject newExtJson = extJson;
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("content", message.content);
            requestJson.put("to", locale);
        } catch(Exception e) {
            e.printStackTrace();
        }

        PacketRequester.sendCommonRequest("/whmp/translate.getText", requestJson.toString(), new sh.lilith.lilithchat.api.ResponseCallback() {
            @Override
            public void onResponse(JSONObject result, int errorcode, String errormsg) {
                // A successful response replaces the translation with state 2, the translated text
                // and translator, and showing set to true, then redraws and saves. On failure only
                // a warning is logged, and the message stays in state 1.
                do {
                    if (result == null || errorcode != 0) {
                        Logger.warn("translate failed: %d, %s", errorcode, errormsg);
                        break;
                    }
                    try {
                        JSONObject translation = new JSONObject();
                        translation.put("text", result.optString("translated"));
                        translation.put("translator", result.optString("translator"));
                        translation.put("showing", true);
                        translation.put("translation_state", 2);

                        newExtJson.put("translation", translation);
                        translationCache.put(message.getMessageIndex(), newExtJson);

                        chatAdapter.notifyDataSetChanged();

                        saveTranslation(message.getMessageIndex(), newExtJson.toString(), message.timestamp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (false);
            }
        });
    }

    /**
     * 举报问题消息
     * @param message
     */
    private void reportMessage(ChatMessage message) {
        // A message without content, or a page without a storage key, cannot be reported.
        if (message == null
            || message.content == null
            || msgStorageKey == null) {
            return;
        }

        try {
            JSONObject contentJson = new JSONObject();
            contentJson.put("uid", UserSession.getInstance().getUser().userId);
            contentJson.put("target_uid", message.uid);
            // group_id is 0 for msgType 2 and the target id for every other msgType.
            contentJson.put(
                    "group_id",
                    msgStorageKey.msgType == 2 ?
                            0L :
                            msgStorageKey.targetId
            );
            contentJson.put("msg_type", msgStorageKey.msgType);
            contentJson.put("content_type", message.getMessageContentType());
            contentJson.put("content", message.content);

            PacketRequester.sendCommonRequest(
                    "/whmp/report.message",
                    contentJson.toString(),
                    new sh.lilith.lilithchat.api.ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject result, int errorcode, String errormsg) {
                            do {
                                // Error code 0 shows the received toast, 2 shows the limit toast,
                                // and any other code shows the network error toast.
                                if (errorcode == 0) {
                                    ToastUtils.show(
                                            getString(R.string.lilithchat_sdk_chat_tips_received_report)
                                    );
                                } else if (errorcode == 2) {
                                    ToastUtils.show(
                                            getString(R.string.lilithchat_sdk_chat_tips_limit)
                                    );
                                } else {
                                    ToastUtils.show(
                                            getString(R.string.lilithchat_sdk_network_error)
                                    );
                                }
                            } while (false);
                        }
                    }
            );
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Separator that sendTextMessage puts in place of each run of line breaks.
     */
    private static final String NewLine = "\n";

    /**
     * 用于本地存储中消息处理
     */
    class MessageLoadCallback implements IChatMessageStorageReadable.PageCallback {
        /**
         * One callback is created per local load. onMessage is called for each stored message and
         * builds display rows into chatItems; onComplete publishes the page and updates the paging
         * state.
         */
        IChatMessageIndex firstMessageIndex;
        long lastTimestamp;
        private List<ChatMessage> pendingMessages;
        /**
         * Index in chatItems of the row for the bundle's jump message, or -1 when that message is
         * not in this page.
         */
        private int jumpPosition;

        public MessageLoadCallback() {
            firstMessageIndex = null;
            pendingMessages = new ArrayList<>();
            jumpPosition = -1;

            // Every load starts a fresh chatItems list. onComplete then appends the items
            // already in the adapter after it, so older messages come first.
            chatItems = new ArrayList<MessageItem>();
            NetworkUtils.getNetworkType(getContext());
        }

        @Override
        public void onMessage(ChatMessage message) {
            Bundle bundle = getBundle();
            do {
                // Records where the jump message's row will land: chatItems.size() before its rows
                // are added, which may be its timestamp row.
                IChatMessageIndex index = bundle.getParcelable(
                        "param_jump_msg_index"
                );
                if (index == null) {
                    break;
                }
                if (!index.equals(message.getMessageIndex())) {
                    break;
                }
                jumpPosition = chatItems.size();
            } while (false);

            // 时间戳在 1min 内的合并
            if (lastTimestamp == 0
                    || (message.timestamp - lastTimestamp > 1000 * 60 + 1)) {
                chatItems.add(new TimestampItem(itemActions, message.timestamp));
            }
            lastTimestamp = message.timestamp;
            if (firstMessageIndex == null) {
                firstMessageIndex = message.getMessageIndex();
            }

            int contentType = message.getMessageContentType();
            // Content type 1 messages with a mention-all tip in their ext content get an extra
            // notice row before the message row.
            if (contentType == 1) {
                if (message.extContent != null) {
                    String mentionAllMembersTip = message.extContent.optString("chat_mention_all_members_tip");
                    if (mentionAllMembersTip != null && mentionAllMembersTip.length() > 0) {
                        chatItems.add(
                                new TimestampItem(
                                        itemActions,
                                        message.extContent.optString("chat_mention_all_members_tip"),
                                        message.timestamp
                                )
                        );
                    }
                }
            }

            // Content type 5 skips the sender lookup. In msgType 1, 4 and 5 the message is queued
            // for prefetchUserInfo. In msgType 2 and 3 the nickname and avatar are filled from the
            // HTTP cache with a synchronous request.
            switch (contentType) {
                case 5: break;
                default: {
                    switch(msgStorageKey.msgType) {
                        case 1:
                        case 4:
                        case 5:
                            pendingMessages.add(message);
                            break;
                        case 2: {
                            JSONObject basicInfo = HttpCacheManager.getCache().requestSync(ChatApi.USER_INFO_API, message.uid);
                            if (basicInfo != null) {
                                message.nickname = basicInfo.optString("nickname");
                                message.avatarUrl = basicInfo.optString("avatar_url");
                            }
                            break;
                        }
                        case 3: {
                            JSONObject paBasicInfo = HttpCacheManager.getCache().requestSync(
                                    ChatApi.PA_INFO_API,
                                    message.targetId, message.uid
                            );
                            if (paBasicInfo != null) {
                                message.nickname = paBasicInfo.optString("pa_name");
                                message.avatarUrl = paBasicInfo.optString("pa_avatar_url");
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            MessageItem item = ChatItemFactory.createItem(itemActions, message);
            // A null item from the factory adds no message row, though any timestamp or notice row
            // for it was already added.
            if (item != null) {
                chatItems.add(item);
            }

            String extContent = message.extJson;
            // Stored ext JSON is parsed into translationCache, so saved translations show again;
            // unparsable JSON is skipped.
            if (extContent != null) {
                JSONObject extJson = null;
                try {
                    extJson = new JSONObject(extContent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (extJson != null) {
                    translationCache.put(message.getMessageIndex(), extJson);
                }
            }

        }

        final ChatPage getOuter() {
            return ChatPage.this;
        }

        @Override
        public void onComplete(int errorcode,
                                   ChatMessage prevMessage, ChatMessage lastMessage,
                                   IChatMessageStorageReadable.ChatMessagePagePosition finalPosition) {
            // Paging state is updated and the loading flag cleared before the rows are shown, so a
            // new pull-to-refresh pages on from this result.
            earliestLoadedMessage = prevMessage;
            pagePosition = finalPosition;
            messageRange = buildMessageRange();
            isLoadingHistory = false;

            prefetchUserInfo(pendingMessages);

            if (chatItems.size() > 0) {
                final List<MessageItem> existing = chatAdapter.getItems();
                // Any value other than -1 marks a page waiting for onRefreshAnimationEnd; only
                // that comparison reads it.
                pendingScrollPosition = chatItems.size() + 1;

                if (existing.size() > 0) {
                    // Existing rows go after the new, older rows. On later loads the adapter keeps
                    // its old list until onRefreshAnimationEnd swaps in the combined one, so the
                    // rows do not jump mid-animation.
                    chatItems.addAll(existing);
                }

                BackgroundExecutor.runOnMainThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // refresh
                                listView.finishRefresh();

                                // On a first load the rows go straight into the adapter, and the
                                // list selects the jump row or else the last row.
                                if (existing.size() == 0) {
                                    chatAdapter.setItems(chatItems);
                                    if (jumpPosition != -1) {
                                        getOuter().listView.setSelection(jumpPosition);
                                    } else {
                                        listView.setSelection(listView.getCount());
                                    }
                                } else {
                                    chatAdapter.notifyDataSetChanged();
                                }

                                // The list state saved before a rotation is applied once, after
                                // the first load that puts rows in the list.
                                if (pendingListViewState != null) {
                                    listView.onRestoreInstanceState(pendingListViewState);
                                    pendingListViewState = null;
                                }
                            }
                        }
                );
            } else {
                BackgroundExecutor.runOnMainThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // An empty page shows the no-more state in the header.
                                listView.showNoMore();
                            }
                        }
                );
            }
        }

        /**
         * 获取群聊聊天信息
         * @param items 从本地取得的所有消息
         */
        private void prefetchUserInfo(List<ChatMessage> items) {

            List<GroupMemberInfo> members = new ArrayList<>();
            List<UserBasicInfo> users = new ArrayList<>();
            do {
                for (int i = 0; i < items.size(); ++i) {
                    ChatMessage message = items.get(i);
                    switch (message.msgType) {
                        case 1:
                        case 4:
                        case 5:
                            if (UserBasicInfoCache.containsUser(users, message.uid)) break;
                            UserBasicInfo user = new UserBasicInfo();
                            user.userId = message.uid;
                            users.add(user);
                        break;
                    }
                }
            } while (false);
            UserBasicInfoCache.getInstance().refreshMemberList(members, users, true);
        }
    }

    private IChatMessageRange buildMessageRange() {
        // With no anchor the pivot comes from indexFromOffset with -19; otherwise from
        // indexFromSequence on the earliest index with -20. Either way the range counts
        // FlipHistorySize messages from the pivot.
        IChatMessageIndex pivotIndex;
        if (earliestLoadedMessage == null) {
            ChatMessageStorageManagerCompat compat = ChatMessageStorageManagerCompat.getInstance();
            pivotIndex = compat.getIndexFactory().indexFromOffset(0L, 0, -19);
        } else {
            IChatMessageIndex index = earliestLoadedMessage.getMessageIndex();
            ChatMessageStorageManagerCompat compat2 = ChatMessageStorageManagerCompat.getInstance();
            pivotIndex = compat2.getIndexFactory().indexFromSequence(
                    index.getIndexValue(),
                    index.getFlag(),
                    -20);
        }
        return ChatMessageStorageManagerCompat.getInstance().getRangeFactory().rangeFromCount(pivotIndex, FlipHistorySize);
    }

    private void handleUri(Uri uri) {
        // Only the "wh" scheme is handled; any other scheme leaves the do-while and nothing opens.
        String scheme = uri.getScheme();
        if (Logger.enabled) {
            Logger.debug(">>>>>>> scheme: " + scheme + ", "
                            + uri.getHost() + ", "
                            + uri.getPath() + ", "
                            + uri.getQueryParameter("default")
            );
        }
        do {
            if (!"wh".equals(scheme)) {
                "http".equals(scheme);
                break;
            }

            boolean openSuccess = false;
            do {
                if (!"page".equals(uri.getHost()) || !"/share".equals(uri.getPath())) {
                    break;
                }

                String accountName = "对话界面";
                String shareUrl = uri.toString() + "?from=" + accountName;
                BridgeModuleRegistry.getRegistry().invoke(this, shareUrl);
                openSuccess = true;
            } while (false);

            if (!openSuccess) {
                BridgeModuleRegistry.getRegistry().invoke(this, uri.toString());
            }
            break;
        } while (false);
    }

    /**
     * Number of messages each history range asks storage for.
     */
    private static final int FlipHistorySize = 20;

    /**
     * Gives bridge modules the hosting PageActivity.
     */
    @Override
    public PageActivity getActivity() {
        return getContext();
    }

    /**
     * The uid is recorded even for an empty name, but mention text is inserted only for a
     * non-empty name. Example: "hi " with the cursor at 3 gets mention(name) inserted at 3, and
     * the cursor moves past it.
     */
    private void addAtMention(final long uid, String name) {
        if (atMentionNames == null) {
            atMentionNames = new LongSparseArray<>();
        }
        atMentionNames.put(uid, name);
        if (!TextUtils.isEmpty(name)) {

            int pos = editText.getSelectionEnd();
            String s = MentionHelper.mention(name);
            StringBuilder sb = new StringBuilder(editText.length() + s.length());
            sb.append(editText.getText().toString());
            sb.insert(pos, s);

            editText.setText(sb.toString());
            KeyboardUtil.showKeyboard(editText);
            editText.setSelection(pos + s.length());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Command spans are shifted before anything else reads offsets. Emotion spans are then
        // applied to the inserted range, and the inserted text is checked for a command keyword or
        // a lone '@'.
        updateCommandSpans(s, start, before, count);
        if (s == null || s.length() <= start) {
            return;
        }
        // An emoji tag put into the input (picked, pasted or a draft) shows as its image.
        EmotionManager.getInstance().applySpans((Spannable) s, start, start + count);

        CharSequence appending = s.subSequence(start, start + count);
        int maxLen = ChatSelectManager.getInstance().getMaxLength();
        do {
            if (TextUtils.isEmpty(appending)) {
                break;
            }

            String matchedKeyword = null;
            List<String> keywordList = ChatSelectManager.getInstance().getCommandNames();
            // Suffixes are tried from length 1 up to the maximum command length, and the first
            // match wins. Example: with commands "a" and "/a", typing "/a" matches "a".
            for (int i = 1; i <= maxLen && appending.length() >= i; ++i) {
                CharSequence keyword = appending.subSequence(appending.length() - i, appending.length());
                if (keyword == null) {
                    continue;
                }
                String keywordString = keyword.toString();
                if (keywordString == null) {
                    continue;
                }

                for (String key : keywordList) {
                    if (!keywordString.equals(key)) {
                        continue;
                    }

                    matchedKeyword = key;
                    break;
                }

                if (matchedKeyword != null) {
                    break;
                }
            }

            if (matchedKeyword != null) {
                // The picker is opened with start + count, the offset just after the inserted
                // text, as the end position where the chosen command's text goes.
                ChatSelectCommandPage commandPage = ChatSelectCommandPage.create(getContext(), matchedKeyword,
                        start + count);
                commandPage.setItemSelectListener(new ChatSelectCommandPage.ItemSelectListener() {
                    @Override
                    public void onSelect(ChatSelectManager.CommandEntry commandEntry,
                                         ChatSelectManager.CommandDefinition definition,
                                         int endPosition) {
                        if (definition == null || commandEntry == null) {
                            return;
                        }

                        // The insert text is the definition's text plus the entry's suffix.
                        // Nothing is inserted when the definition has no text, or when the end
                        // position is past the current text.
                        String insertText = null;
                        if (definition.insertText != null) {
                            insertText = definition.insertText;
                        }
                        if (insertText != null && commandEntry.suffix != null) {
                            insertText += commandEntry.suffix;
                        }

                        Editable editable = editText.getEditableText();
                        if (editable == null || insertText == null || endPosition > editable.length()) {
                            return;
                        }

                        // The replace fires the TextWatcher again. The new span is created only
                        // afterwards, so updateCommandSpans does not move it.
                        editable.replace(endPosition, endPosition, insertText);

                        ChatSelectManager.CommandSpan commandSpan = new ChatSelectManager.CommandSpan();
                        commandSpan.entry = commandEntry;
                        commandSpan.definition = definition;
                        // end is inclusive of the last inserted character. Example: keyword
                        // "/roll" ending at 5 with insert "dice " gives start 0 and end 9.
                        commandSpan.start = endPosition - commandEntry.keyword.length();
                        commandSpan.end = endPosition + insertText.length() - 1;

                        // Spans are kept sorted by start: the new span goes after every span whose
                        // start is not greater than its own.
                        int insertIndex = 0;
                        for (ChatSelectManager.CommandSpan span : commandSpans) {
                            if (span == null || span.start > commandSpan.start) {
                                break;
                            }
                            insertIndex += 1;
                        }
                        commandSpans.add(insertIndex, commandSpan);
                    }
                });
                commandPage.show();
            } else if (appending.length() == 1 && appending.charAt(0) == '@') {
                int msgType = msgStorageKey.msgType;
                if (msgType != 1 && msgType != 5) {
                    break;
                }
                AtGroupMemberPage atGroupMemberPage = AtGroupMemberPage.create(
                        getContext(), msgStorageKey.targetId, msgStorageKey.msgType);
                atGroupMemberPage.setItemSelectListener(new AtGroupMemberPage.ItemSelectListener() {
                    @Override
                    public void onSelectAtAll() {
                        int pos = editText.getSelectionEnd();
                        String mentionAll = MentionHelper.mentionAll();
                        StringBuilder sb = new StringBuilder(editText.length() + mentionAll.length());
                        sb.append(editText.getText().toString());
                        sb.replace(pos - 1, pos, mentionAll);

                        editText.setText(sb.toString());
                        KeyboardUtil.showKeyboard(editText);
                        editText.setSelection(pos - 1 + mentionAll.length());
                    }

                    @Override
                    public void onSelectGroupMember(GroupMemberEntry entry, int position) {
                        if (entry == null) {
                            return;
                        }

                        String name = entry.name;
                        if (atMentionNames == null) {
                            atMentionNames = new LongSparseArray<>();
                        }
                        atMentionNames.put(entry.uid, name);

                        if (!TextUtils.isEmpty(name)) {

                            int pos = editText.getSelectionEnd();
                            String mention = MentionHelper.mention(name);
                            StringBuilder sb = new StringBuilder(editText.length() + mention.length());
                            sb.append(editText.getText().toString());
                            sb.replace(pos - 1, pos, mention);

                            editText.setText(sb.toString());
                            KeyboardUtil.showKeyboard(editText);
                            editText.setSelection(pos - 1 + mention.length());
                        }
                    }
                });
                atGroupMemberPage.show();
            }
        } while (false);
    }

    /**
     * 更新命令片段。即重新匹配输入文字，更新命令的起始位置
     *
     */
    private void updateCommandSpans(CharSequence s, int start, int before, int count) {
        if (commandSpans.isEmpty()) {
            return;
        }

        // eraseIncrement is the net length change of the edit, for example +3 for inserting three
        // characters or -1 for deleting one.
        int eraseIncrement = count - before;
        int deletedSpanStart = -1;
        int deletedSpanEnd = -1;
        CharSequence deletedSpanReplacement = null;
        for (Iterator<ChatSelectManager.CommandSpan> iterator = commandSpans.iterator(); iterator.hasNext(); ) {
            ChatSelectManager.CommandSpan commandSpan = iterator.next();
            if (commandSpan == null || commandSpan.entry == null || commandSpan.definition == null) {
                continue;
            }

            // Spans ending before the edit are not affected.
            if (commandSpan.end < start) {
                continue;
            }

            // An edit at a span's last character, normally its suffix, removes the span. The text
            // from its start through the character before the suffix is marked for deletion.
            // Example: span 0..9 with a one-character suffix gives deletion 0..9 after that
            // character goes.
            if (commandSpan.end == start) {
                deletedSpanStart = commandSpan.start;
                int padding = commandSpan.entry.suffix == null ?
                        0 : commandSpan.entry.suffix.length();
                deletedSpanEnd = commandSpan.end - padding + 1;
                deletedSpanReplacement = "";
                iterator.remove();
                continue;
            }

            // A span that starts inside the edited region is dropped. A span wholly after it moves
            // by the net change.
            if (commandSpan.start < start + before) {
                iterator.remove();
            } else {
                commandSpan.start = commandSpan.start + eraseIncrement;
                commandSpan.end = commandSpan.end + eraseIncrement;
            }
        }
        if (!(deletedSpanStart > 0 || deletedSpanEnd > 0 || deletedSpanReplacement != null)) {
            return;
        }

        // The replace runs inside onTextChanged and fires the watcher again; the removed span is
        // already gone from the list.
        editText.getText().replace(deletedSpanStart, deletedSpanEnd, deletedSpanReplacement);
    }

    /**
     * 保存翻译内容
     * @param index
     */
    private void saveTranslation(final IChatMessageIndex index, final String extJson, final long timestamp) {
        // Stored on a background thread under a fresh key for this conversation, with the
        // message's timestamp, so the translation state survives a reload.
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                ChatMessageStorageManagerCompat.getInstance().saveMessageExtra(
                        MsgStorageKey.create(msgStorageKey.msgType, msgStorageKey.targetId),
                        index,
                        extJson,
                        timestamp
                );
            }
        });
    }

}

/*
 * Fetches the current user's sent and received friend requests from the server and turns the JSON
 * into request objects for a caller's callback. A single lazily built instance is reached through
 * getInstance. loadFriendRequests asks ChatApi for the lists and parses both arrays inside the
 * response callback. While parsing received requests, each entry flagged as offline sets an unread
 * count and raises a native notification; after the loop, the parse re-notifies the server and
 * posts RECEIVED_NEW_FRIEND_REQUEST through MessageDispatcher once. refreshFriendRequests sends
 * the server notification first and then loads.
 */
package sh.lilith.lilithchat.friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.net.cache.ResponseCallback;
import sh.lilith.lilithchat.common.db.UnreadCountDao;
import sh.lilith.lilithchat.api.ChatApi;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.pojo.ReceiveFriendRequest;
import sh.lilith.lilithchat.pojo.SendFriendRequest;
import sh.lilith.lilithchat.pojo.UnreadCount;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.StringResources;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Friend request data manager.
 * 
 */
public class FriendRequestManager {
    
    /**
     * Enum holder: the JVM builds INSTANCE, and with it the manager, once, on the first
     * getInstance call.
     */
    private enum InstanceHolder {
        INSTANCE;
        private final FriendRequestManager instance;
        private InstanceHolder() {
            instance = new FriendRequestManager();
        }
        private FriendRequestManager get() {
            return instance;
        }
    }
    
    /**
     * Reads the user id from the active UserSession on every call, so a request made after a user
     * switch uses the new id.
     */
    private long currentUserId() {
        return UserSession.getInstance().getUser().userId;
    }
    
    public static interface FriendRequestCallback {
        
        /**
         * The load of friend request list is finished.
         * 
         * @param receiveList The receive friend request list.
         * @param sendList The send friend request list.
         */
        void onFriendRequestsLoaded(List<ReceiveFriendRequest> receiveList, 
                List<SendFriendRequest> sendList);
        
    }
    
    private FriendRequestManager() {
        
    }
    
    public static FriendRequestManager getInstance() {
        return InstanceHolder.INSTANCE.get();
    }
    
    /**
     * Notify server to send friend request list.
     */
    public void requestFriendList() {
        ChatApi.sendRequest("/whmp/friend.requestList", currentUserId());
    }
    
    /**
     * Load the send and receive friend request list. 
     */
    public void loadFriendRequests(final FriendRequestCallback callback) {
        // On a non-zero errCode the callback still runs, with two empty lists rather than null; a
        // null callback only skips delivery.
        ChatApi.getFriendRequestList(currentUserId(), false, false, new ResponseCallback<JSONObject>() {

            @Override
            public void onResult(JSONObject data, boolean success, int httpStatus, 
                    int errCode, String errMsg) {
                
                List<ReceiveFriendRequest> receiveList = new ArrayList<ReceiveFriendRequest>();
                List<SendFriendRequest> sendList = new ArrayList<SendFriendRequest>();
                
                if (errCode == 0) {
                    receiveList = parseReceiveRequests(data);
                    sendList = parseSendRequests(data);
                }
                
                if (callback != null) {
                    callback.onFriendRequestsLoaded(receiveList, sendList);
                }
            }
        });
    }
    
    /**
     * Notify server to send the friend request list and then reload the lists. 
     */
    public void refreshFriendRequests(final FriendRequestCallback callback) {
        // requestFriendList takes no callback, so only the load result reaches the caller; the
        // notification call is issued before the load call.
        requestFriendList();
        loadFriendRequests(callback);
    }
    
    /**
     * Returns an empty list when data is null, lacks receive_request, or holds an empty array.
     * Missing numeric fields in an entry read as 0 and missing strings as the empty string,
     * through the opt accessors.
     */
    private List<ReceiveFriendRequest> parseReceiveRequests(JSONObject data) {
        
        List<ReceiveFriendRequest> receiveList = new ArrayList<ReceiveFriendRequest>();
        
        if (data == null || !data.has("receive_request")) {
            return receiveList;
        }
        
        JSONArray array = data.optJSONArray("receive_request");
        if (array == null || array.length() == 0) {
            return receiveList;
        }
        
        // Set by any offline entry, so the server re-notify and the RECEIVED_NEW_FRIEND_REQUEST
        // post happen once after the loop: three offline entries still give a single post.
        boolean isDispatch = false;
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            ReceiveFriendRequest request = new ReceiveFriendRequest();
            request.setTargetId(json.optLong("target_id"));
            request.setRequestId(json.optLong("request_id"));
            request.setTimestamp(json.optLong("timestamp"));
            request.setAvatarUrl(json.optString("avatar_url"));
            request.setNickname(json.optString("nickname"));
            request.setStatus(json.optInt("status"));
            if (json.optBoolean("is_offline_request")) {
                isDispatch = true;
                // Each offline request marks one unread new-friend-request under its target id and
                // raises a native notification using the entry's nickname, avatar and timestamp.
                UnreadCountDao.setUnreadCount(UnreadCount.UnreadType.NEW_FRIEND_REQUEST, request.getTargetId(), 1);
                NativeNotifier.notifyChatMessageByUid(request.getTargetId(), request.getNickname(), 
                        request.getAvatarUrl(), request.getTimestamp(), 
                        StringResources.getString("add_friend_request"));
            }
            receiveList.add(request);
        }
        
        if (isDispatch) {
            requestFriendList();
            MessageDispatcher.getInstance().post(Message2.MessageType.RECEIVED_NEW_FRIEND_REQUEST, null);
        }
        
        // Reverses the server order: entries arriving as [A, B, C] are returned as [C, B, A].
        Collections.reverse(receiveList);
        
        return receiveList;
        
    }
    
    /**
     * Same guards and reversal as the receive side, but send entries carry no status and never set
     * unread counts, notify or dispatch.
     */
    private List<SendFriendRequest> parseSendRequests(JSONObject data) {
        
        List<SendFriendRequest> sendList = new ArrayList<SendFriendRequest>();
        
        if (data == null || !data.has("send_request")) {
            return sendList;
        }
        
        JSONArray array = data.optJSONArray("send_request");
        if (array == null || array.length() == 0) {
            return sendList;
        }
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            SendFriendRequest request = new SendFriendRequest();
            request.setTargetId(json.optLong("target_id"));
            request.setTimestamp(json.optLong("timestamp"));
            request.setRequestId(json.optLong("request_id"));
            request.setAvatarUrl(json.optString("avatar_url"));
            request.setNickname(json.optString("nickname"));
            sendList.add(request);
        }
        
        Collections.reverse(sendList);
        
        return sendList;
        
    }
    
}

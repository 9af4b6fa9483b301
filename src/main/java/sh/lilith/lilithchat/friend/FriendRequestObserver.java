/*
 * Receives loaded friend request lists through FriendRequestManager's callback and ignores both of
 * them.
 */
package sh.lilith.lilithchat.friend;

import java.util.List;

import sh.lilith.lilithchat.pojo.ReceiveFriendRequest;
import sh.lilith.lilithchat.pojo.SendFriendRequest;

/**
 * 監聽 所有好友請求變動
 * 
 * @see FriendRequestManager
 * @see FriendRequestListener
 * 
 */
/* package */class FriendRequestObserver implements FriendRequestManager.FriendRequestCallback {

    @Override
    public void onFriendRequestsLoaded(List<ReceiveFriendRequest> receiveList,
            List<SendFriendRequest> sendList) {
    }

}

package sh.lilith.lilithchat.friend;

/**
 * 好友請求監聽器
 * 
 * @see FriendRequestObserver
 * 
 */
public interface FriendRequestListener {
}

package sh.lilith.lilithchat.pojo;

/** A friend request the user sent. */
public class SendFriendRequest extends FriendRequest {
}

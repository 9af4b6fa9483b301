package sh.lilith.lilithchat.pojo;

/** A friend request the user received, with its handling status. */
public class ReceiveFriendRequest extends FriendRequest {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}

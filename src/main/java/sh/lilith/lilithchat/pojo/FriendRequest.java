/*
 * A plain mutable bean: every field starts at 0 or null and holds whatever its setter last stored,
 * with no checks.
 */
package sh.lilith.lilithchat.pojo;

/** Fields shared by the friend requests the user sent and received. */
public abstract class FriendRequest {
    private long targetId;
    private long requestId;
    private long timestamp;
    private String avatarUrl;
    private String nickname;

    /**
     * The getters only read back the stored values; subclasses add state that depends on the
     * direction of the request.
     */
    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}

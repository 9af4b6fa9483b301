package sh.lilith.lilithchat.pojo;

import java.io.Serializable;

/** The signed-in chat user (UserSession.getUser()). */
public class UserInfo2 implements Serializable {
    public long userId;
    public String nickname;
    public String avatarUrl;
    public String avatarFrameUrl;
    public String kingdomAvatarUrl;
    public String localAvatarPath;
    public String subTitleList;
    public int vipLevel;
    public long lastFetchTime;
    public int appConfig;
    public transient BubbleConfig bubbleConfig;
    public transient GuildInfo guild;

    /** A user id is set (it is 0 before login and after the session is cleared). */
    public boolean isValid() {
        return userId > 0;
    }
}

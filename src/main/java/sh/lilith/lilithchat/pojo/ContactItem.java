package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** A user in a contact list such as the blacklist. */
public class ContactItem {
    public long uid;
    public String nickname;
    public String avatarUrl;

    /** Reads {uid, nickname, avatar_url}; null for a null object. */
    public static ContactItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ContactItem item = new ContactItem();
        item.uid = json.optLong("uid");
        item.nickname = json.optString("nickname");
        item.avatarUrl = json.optString("avatar_url");
        return item;
    }
}

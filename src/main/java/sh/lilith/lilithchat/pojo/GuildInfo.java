package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** The guild a user belongs to, as the server sends it. */
public class GuildInfo {
    public long id;
    public String name;

    public GuildInfo(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
    }
}

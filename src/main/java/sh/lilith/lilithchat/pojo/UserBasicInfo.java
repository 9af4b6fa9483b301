package sh.lilith.lilithchat.pojo;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the chat shows of a user (name, avatar, title, badge, sub-titles, bubble skin, guild). One
 * row per user: UserBasicInfoDao replaces the row with the same user_id.
 */
@Table(name = "user_basic_info2")
public class UserBasicInfo extends Model {

    /** One sub-title shown beside the sender's name, keyed by its position key. */
    public static class SubTitle {
        public String key;
        public String content;
        public String bgUrl;
    }

    @Column(name = "user_id", uniqueGroups = "UNX_user_basic_info2")
    public long userId;

    @Column(name = "nickname")
    public String nickname;

    @Column(name = "avatar_url")
    public String avatarUrl;

    @Column(name = "title")
    public String title;

    @Column(name = "badge_url")
    public String badgeUrl;

    /** JSON array of {key, content, bg_url}. */
    @Column(name = "sub_title_list")
    public String subTitleList;

    @Column(name = "avatar_frame_url")
    public String avatarFrameUrl;

    @Column(name = "bubble_configs_json")
    public String bubbleConfigsJSON;

    @Column(name = "vip_level")
    public int vipLevel;

    @Column(name = "guild_json")
    public String guildJSON;

    @Column(name = "timestamp")
    public long timestamp;

    public GuildInfo guildInfo;
    public BubbleConfig bubbleConfig;
    private Map<String, SubTitle> subTitles = new ConcurrentHashMap<>();

    public Map<String, SubTitle> getSubTitles() {
        return subTitles;
    }

    public void setSubTitleMap(Map<String, SubTitle> subTitles) {
        this.subTitles = subTitles;
    }

    /** Rebuilds the sub-title map from subTitleList. */
    public void parseSubTitleList() {
        Map<String, SubTitle> map = new ConcurrentHashMap<>();
        try {
            JSONArray array = TextUtils.isEmpty(subTitleList) ? null : new JSONArray(subTitleList);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null || !obj.has("key")) continue;
                SubTitle subTitle = new SubTitle();
                subTitle.key = obj.optString("key");
                subTitle.content = obj.optString("content");
                subTitle.bgUrl = obj.optString("bg_url");
                map.put(subTitle.key, subTitle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        subTitles = map;
    }

    /** Fills the parsed fields (sub-titles, bubble skin, guild) from the JSON columns. */
    public void normalize() {
        parseSubTitleList();
        try {
            bubbleConfig = TextUtils.isEmpty(bubbleConfigsJSON) ? null : BubbleConfig.fromJson(new JSONObject(bubbleConfigsJSON));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            guildInfo = TextUtils.isEmpty(guildJSON) ? null : new GuildInfo(new JSONObject(guildJSON));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

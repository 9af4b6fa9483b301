package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** The chat bubble skin of a user: the image of each side (left = received, right = sent) and state. */
public class BubbleConfig {
    public String leftNormal;
    public String leftPressed;
    public String rightNormal;
    public String rightPressed;

    /** The image URL of one bubble state, or null when the state has none. */
    public static String parse(JSONObject state) {
        if (state == null) {
            return null;
        }
        String url = state.optString("url");
        return url.isEmpty() ? null : url;
    }

    public static BubbleConfig fromJson(JSONObject configs) {
        if (configs == null) {
            return null;
        }
        BubbleConfig config = new BubbleConfig();
        config.leftNormal = parse(configs.optJSONObject("left_normal"));
        config.leftPressed = parse(configs.optJSONObject("left_pressed"));
        config.rightNormal = parse(configs.optJSONObject("right_normal"));
        config.rightPressed = parse(configs.optJSONObject("right_pressed"));
        return config;
    }
}

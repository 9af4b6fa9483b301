/*
 * Maps emoji image file names to the Unicode code points they show and turns those code points
 * into Java strings. A single table is built once, on the first getInstance call, through the
 * Holder class, and is then only read. getEmojiByFileName looks a file name up and converts its
 * code point; hasEmojiFile runs that conversion over every entry to test whether a given string is
 * one of the table's emoji.
 */
package sh.lilith.lilithchat.common.emoji;

import java.util.HashMap;
import java.util.Map;

public class EmojiTable {

    /**
     * The JVM initializes Holder on the first call here, so the table is built once and lazily,
     * without explicit locking.
     */
    public static final EmojiTable getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 检查字符串是否为已知的表情字符
     */
    public boolean hasEmojiFile(String emojiName) {
        // This is a linear scan: each key is converted to its emoji string and compared with the
        // argument. The argument must therefore be the emoji text, such as the two-char string for
        // 0x1f600, not a file name like 1f600.png. A null argument matches nothing and returns
        // false.
        for (String fileName : emojiCodes.keySet()) {
            if (getEmojiByFileName(fileName).equals(emojiName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each key's stem is its value in lower-case hex, so 1f600.png maps to 0x1f600; values feed
     * codePointToString. Key order in the HashMap is unspecified, and the scan in hasEmojiFile
     * does not depend on it.
     */
    private Map<String, Integer> emojiCodes;

    /**
     * Entries mix supplementary code points such as 0x1f600 with Basic Multilingual Plane ones
     * such as 0x263a and 0x270a; codePointToString handles both.
     */
    private EmojiTable() {
        emojiCodes = new HashMap<>();
        emojiCodes.put("1f600.png", 0x1f600);
        emojiCodes.put("1f62c.png", 0x1f62c);
        emojiCodes.put("1f601.png", 0x1f601);
        emojiCodes.put("1f602.png", 0x1f602);
        emojiCodes.put("1f603.png", 0x1f603);
        emojiCodes.put("1f604.png", 0x1f604);
        emojiCodes.put("1f605.png", 0x1f605);
        emojiCodes.put("1f606.png", 0x1f606);
        emojiCodes.put("1f607.png", 0x1f607);
        emojiCodes.put("1f609.png", 0x1f609);
        emojiCodes.put("1f60a.png", 0x1f60a);
        emojiCodes.put("1f642.png", 0x1f642);
        emojiCodes.put("1f643.png", 0x1f643);
        emojiCodes.put("263a.png", 0x263a);
        emojiCodes.put("1f60b.png", 0x1f60b);
        emojiCodes.put("1f60c.png", 0x1f60c);
        emojiCodes.put("1f60d.png", 0x1f60d);
        emojiCodes.put("1f618.png", 0x1f618);
        emojiCodes.put("1f617.png", 0x1f617);
        emojiCodes.put("1f619.png", 0x1f619);
        emojiCodes.put("1f61a.png", 0x1f61a);
        emojiCodes.put("1f61c.png", 0x1f61c);
        emojiCodes.put("1f61d.png", 0x1f61d);
        emojiCodes.put("1f61b.png", 0x1f61b);
        emojiCodes.put("1f911.png", 0x1f911);
        emojiCodes.put("1f913.png", 0x1f913);
        emojiCodes.put("1f60e.png", 0x1f60e);
        emojiCodes.put("1f917.png", 0x1f917);
        emojiCodes.put("1f60f.png", 0x1f60f);
        emojiCodes.put("1f636.png", 0x1f636);
        emojiCodes.put("1f610.png", 0x1f610);
        emojiCodes.put("1f611.png", 0x1f611);
        emojiCodes.put("1f612.png", 0x1f612);
        emojiCodes.put("1f644.png", 0x1f644);
        emojiCodes.put("1f914.png", 0x1f914);
        emojiCodes.put("1f633.png", 0x1f633);
        emojiCodes.put("1f61e.png", 0x1f61e);
        emojiCodes.put("1f61f.png", 0x1f61f);
        emojiCodes.put("1f620.png", 0x1f620);
        emojiCodes.put("1f621.png", 0x1f621);
        emojiCodes.put("1f614.png", 0x1f614);
        emojiCodes.put("1f615.png", 0x1f615);
        emojiCodes.put("1f641.png", 0x1f641);
        emojiCodes.put("2639.png", 0x2639);
        emojiCodes.put("1f623.png", 0x1f623);
        emojiCodes.put("1f616.png", 0x1f616);
        emojiCodes.put("1f62b.png", 0x1f62b);
        emojiCodes.put("1f629.png", 0x1f629);
        emojiCodes.put("1f624.png", 0x1f624);
        emojiCodes.put("1f62e.png", 0x1f62e);
        emojiCodes.put("1f631.png", 0x1f631);
        emojiCodes.put("1f628.png", 0x1f628);
        emojiCodes.put("1f630.png", 0x1f630);
        emojiCodes.put("1f62f.png", 0x1f62f);
        emojiCodes.put("1f626.png", 0x1f626);
        emojiCodes.put("1f627.png", 0x1f627);
        emojiCodes.put("1f622.png", 0x1f622);
        emojiCodes.put("1f625.png", 0x1f625);
        emojiCodes.put("1f62a.png", 0x1f62a);
        emojiCodes.put("1f613.png", 0x1f613);
        emojiCodes.put("1f62d.png", 0x1f62d);
        emojiCodes.put("1f635.png", 0x1f635);
        emojiCodes.put("1f632.png", 0x1f632);
        emojiCodes.put("1f910.png", 0x1f910);
        emojiCodes.put("1f637.png", 0x1f637);
        emojiCodes.put("1f912.png", 0x1f912);
        emojiCodes.put("1f915.png", 0x1f915);
        emojiCodes.put("1f634.png", 0x1f634);
        emojiCodes.put("1f4a4.png", 0x1f4a4);
        emojiCodes.put("1f4a9.png", 0x1f4a9);
        emojiCodes.put("1f608.png", 0x1f608);
        emojiCodes.put("1f47f.png", 0x1f47f);
        emojiCodes.put("1f479.png", 0x1f479);
        emojiCodes.put("1f47a.png", 0x1f47a);
        emojiCodes.put("1f480.png", 0x1f480);
        emojiCodes.put("1f47b.png", 0x1f47b);
        emojiCodes.put("1f47d.png", 0x1f47d);
        emojiCodes.put("1f916.png", 0x1f916);
        emojiCodes.put("1f63a.png", 0x1f63a);
        emojiCodes.put("1f638.png", 0x1f638);
        emojiCodes.put("1f639.png", 0x1f639);
        emojiCodes.put("1f63b.png", 0x1f63b);
        emojiCodes.put("1f63c.png", 0x1f63c);
        emojiCodes.put("1f63d.png", 0x1f63d);
        emojiCodes.put("1f640.png", 0x1f640);
        emojiCodes.put("1f63f.png", 0x1f63f);
        emojiCodes.put("1f63e.png", 0x1f63e);
        emojiCodes.put("1f64c.png", 0x1f64c);
        emojiCodes.put("1f44f.png", 0x1f44f);
        emojiCodes.put("1f44b.png", 0x1f44b);
        emojiCodes.put("1f44d.png", 0x1f44d);
        emojiCodes.put("1f44e.png", 0x1f44e);
        emojiCodes.put("1f44a.png", 0x1f44a);
        emojiCodes.put("270a.png", 0x270a);
        emojiCodes.put("270c.png", 0x270c);
        emojiCodes.put("1f44c.png", 0x1f44c);
        emojiCodes.put("270b.png", 0x270b);
        emojiCodes.put("1f450.png", 0x1f450);
        emojiCodes.put("1f4aa.png", 0x1f4aa);
        emojiCodes.put("1f64f.png", 0x1f64f);
        emojiCodes.put("261d.png", 0x261d);
        emojiCodes.put("1f446.png", 0x1f446);
        emojiCodes.put("1f447.png", 0x1f447);
        emojiCodes.put("1f448.png", 0x1f448);
        emojiCodes.put("1f449.png", 0x1f449);
        emojiCodes.put("1f595.png", 0x1f595);
        emojiCodes.put("1f590.png", 0x1f590);
        emojiCodes.put("1f918.png", 0x1f918);
        emojiCodes.put("1f596.png", 0x1f596);
        emojiCodes.put("270d.png", 0x270d);
        emojiCodes.put("1f485.png", 0x1f485);
        emojiCodes.put("1f444.png", 0x1f444);
        emojiCodes.put("1f445.png", 0x1f445);
        emojiCodes.put("1f442.png", 0x1f442);
        emojiCodes.put("1f443.png", 0x1f443);
        emojiCodes.put("1f441.png", 0x1f441);
        emojiCodes.put("1f440.png", 0x1f440);
        emojiCodes.put("1f919.png", 0x1f919);
        emojiCodes.put("1f91a.png", 0x1f91a);
        emojiCodes.put("1f91b.png", 0x1f91b);
        emojiCodes.put("1f91c.png", 0x1f91c);
        emojiCodes.put("1f91d.png", 0x1f91d);
        emojiCodes.put("1f91e.png", 0x1f91e);
    }

    /**
     * Only names present in the table may be passed: for any other name get returns null, and
     * unboxing it for codePointToString throws NullPointerException. For 263a.png the result is a
     * one-char string; for 1f600.png it is a surrogate pair of two chars.
     */
    public String getEmojiByFileName(String file) {
        return codePointToString(emojiCodes.get(file));
    }

    /**
     * Character.toChars gives one char for code points up to 0xFFFF and a high/low surrogate pair
     * above that, so each part appended here is one or two chars long.
     */
    private String codePointToString(int codePoint) {
        // 9757 is 0x261d, the 261d.png entry; only that emoji gets the code point 0xFE0F appended,
        // giving a two-char string, while all others are returned bare.
        if (codePoint == 9757) {
            return new String(Character.toChars(codePoint)) + new String(Character.toChars(0x0fe0f));
        }
        return new String(Character.toChars(codePoint));
    }

    /**
     * Holder's static field is created when Holder is first touched, which happens only from
     * getInstance.
     */
    private static class Holder {
        private static final EmojiTable INSTANCE = new EmojiTable();
    }
}

/*
 * Parses dotted numeric version strings and orders them, so the bundle update check can tell
 * whether an offered bundle is newer than the running one. parse turns empty or non-numeric text
 * into IllegalArgumentException, which callers catch, and compareTo pads the shorter version with
 * zeros.
 */
package sh.lilith.lilithchat.react.loader;

/** A dotted version such as "1.10.2", compared part by part as numbers. */
final class BundleVersion implements Comparable<BundleVersion> {
    private final int[] parts;

    private BundleVersion(int[] parts) {
        this.parts = parts;
    }

    static BundleVersion parse(String text) {
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException("empty version");
        }
        // Splitting on a literal dot drops trailing empty pieces, so "1.2." parses as [1, 2], but
        // "1..2" has an empty middle piece and fails in parseInt.
        String[] items = text.trim().split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                parts[i] = Integer.parseInt(items[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad version: " + text);
            }
        }
        return new BundleVersion(parts);
    }

    @Override
    public int compareTo(BundleVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers, so "1.10"
        // is greater than "1.9" because 10 > 9 at index 1.
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}

/*
 * Converts a URL parameter's text into a String, a boxed or primitive int, long, double or
 * boolean, and throws IllegalArgumentException for any other target type, such as float.class.
 */
package sh.lilith.lilithchat.support.jsbridge.converter;

/** Turns a URL parameter's text into the type a bridge method takes. */
public class ParamConverter {

    /** null text gives null, or 0/false for primitives. */
    public Object convert(String raw, Class<?> type) {
        // Strings pass through unchanged, so null stays null and the text is not trimmed.
        if (type == String.class) {
            return raw;
        }
        boolean empty = raw == null || raw.length() == 0;
        if (type == int.class || type == Integer.class) {
            return empty ? (type == int.class ? 0 : null) : Integer.valueOf(raw.trim());
        }
        if (type == long.class || type == Long.class) {
            return empty ? (type == long.class ? 0L : null) : Long.valueOf(raw.trim());
        }
        if (type == double.class || type == Double.class) {
            return empty ? (type == double.class ? 0d : null) : Double.valueOf(raw.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only "true" in any case, or "1", gives true, so "yes" or "0" gives false.
            return empty ? (type == boolean.class ? false : null)
                    : Boolean.valueOf("true".equalsIgnoreCase(raw.trim()) || "1".equals(raw.trim()));
        }
        throw new IllegalArgumentException("No conversion to " + type.getName());
    }
}

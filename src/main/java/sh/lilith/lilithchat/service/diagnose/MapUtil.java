/*
 * Creates empty, modifiable HashMaps with inferred key and value types.
 */
package sh.lilith.lilithchat.service.diagnose;

import java.util.HashMap;
import java.util.Map;

public final class MapUtil {

    private MapUtil() {
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }
}

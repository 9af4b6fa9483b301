package sh.lilith.lilithchat.react;

import com.facebook.react.bridge.WritableMap;

/** An object that hands itself to JS as a map. */
public interface ReactMappable {
    WritableMap toWritableMap();
}

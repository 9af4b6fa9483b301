/*
 * Builds IChatMessageIndex values from a position, a raw value, a sequence, an offset or a React
 * Native ReadableMap, each with flags and an offset; the storage manager uses indexFromPosition
 * with flag 1.
 */
package sh.lilith.lilithchat.im.storage;

import com.facebook.react.bridge.ReadableMap;

public interface ChatMessageIndexFactory {

    IChatMessageIndex indexFromPosition(int modulo, int flags, int offset);

    IChatMessageIndex indexFromPositionAndValue(int modulo, long index, int flags, int offset);
    
    IChatMessageIndex indexFromValue(long index, int flags, int offset);

    IChatMessageIndex indexFromSequence(long sequence, int flags, int offset);
    
    IChatMessageIndex indexFromOffset(long offset, int flags, int delta);
    
    IChatMessageIndex indexFromMap(ReadableMap iter);

}

/*
 * Creates IChatMessageRange values from a start index and a count (optionally with a boolean
 * flag), from two end indices, or from a React Native ReadableMap.
 */
package sh.lilith.lilithchat.im.storage;

import com.facebook.react.bridge.ReadableMap;

public interface ChatMessageRangeFactory {

    IChatMessageRange rangeFromCount(IChatMessageIndex start, int count);
    
    IChatMessageRange rangeFromCountWithFlag(IChatMessageIndex start, int count, boolean beforeStart);
    
    IChatMessageRange rangeBetween(IChatMessageIndex start, IChatMessageIndex end);
    
    IChatMessageRange rangeFromMap(ReadableMap raw);

}

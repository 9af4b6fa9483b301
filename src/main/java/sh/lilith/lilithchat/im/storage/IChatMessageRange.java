/*
 * Declares a message range as a start index with either an end index or a count, plus flag bits.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcelable;

import com.facebook.react.bridge.WritableMap;

public interface IChatMessageRange extends Parcelable {
    int FLAG_COUNT_IS_SPECIFIED = 1;
    /**
     * Equals 2, so the two flags can be combined.
     */
    int FLAG_PRESERVE_HEAD_WHEN_OVER_LIMIT = FLAG_COUNT_IS_SPECIFIED << 1;
    int getCount();

    IChatMessageIndex getEnd();

    int getFlag();

    IChatMessageIndex getStart();

    WritableMap toWritableMap();
}

/*
 * Declares the index type the storage layer orders and passes across Parcels and React maps, and
 * the bit layout that packs a type tag with a 49-bit index.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcelable;

import com.facebook.react.bridge.WritableMap;

public interface IChatMessageIndex extends Orderable<IChatMessageIndex>, Parcelable {

    int MESSAGE_INDEX_SHIFT = 49;
    /**
     * Forty-nine one bits, matching MESSAGE_INDEX_SHIFT.
     */
    long MESSAGE_INDEX_MASK = 0x1FFFFFFFFFFFFL;
    int FLAG_IS_SPECIFIED = 1;
    int FLAG_IS_HEAD = 2;
    int COMBINED_FLAG_TAIL = 0;
    int COMBINED_FLAG_SPECIFIED = FLAG_IS_SPECIFIED;
    int COMBINED_FLAG_HEAD = FLAG_IS_HEAD;

    int getFlag();

    long getIndexValue();

    int getOffset();

    int getType();

    long getIndex();

    void setType(int type);

    WritableMap toWritableMap();

}

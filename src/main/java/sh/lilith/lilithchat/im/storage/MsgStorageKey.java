/*
 * Identifies one message store by message type and target id; equality and hashing use both
 * fields, and the key can cross Parcels and Java serialization.
 */
package sh.lilith.lilithchat.im.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MsgStorageKey implements Serializable, Parcelable {
    /**
     * Raw Creator type; each call returns a MsgStorageKey.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MsgStorageKey createFromParcel(Parcel in) {
            return new MsgStorageKey(in);
        }

        @Override
        public MsgStorageKey[] newArray(int size) {
            return new MsgStorageKey[size];
        }
    };

    public int msgType;
    public long targetId;

    private MsgStorageKey(int type, long targetId) {
        this.msgType = type;
        this.targetId = targetId;
    }

    public static MsgStorageKey create(int type, long targetId) {
        return new MsgStorageKey(type, targetId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MsgStorageKey) {
            MsgStorageKey another = (MsgStorageKey) obj;
            return msgType == another.msgType && targetId == another.targetId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // msgType widens to long before the XOR and the result is truncated to 32 bits.
        return (int) (msgType ^ targetId);
    }

    @Override
    public String toString() {
        // Digits are joined with no separator: type 1 with target 23 and type 12 with target 3
        // both give "123".
        return String.valueOf(this.msgType) + this.targetId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor below.
        parcel.writeInt(msgType);
        parcel.writeLong(targetId);
    }

    public MsgStorageKey(Parcel parcel) {
        this.msgType = parcel.readInt();
        this.targetId = parcel.readLong();
    }
}

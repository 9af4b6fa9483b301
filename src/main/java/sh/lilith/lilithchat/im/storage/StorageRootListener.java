/*
 * Told the context and user id to store under; the manager closes open files and points storage at
 * that user's directory.
 */
package sh.lilith.lilithchat.im.storage;

import android.content.Context;

public interface StorageRootListener {
    public void setStorageRoot(Context context, long userId);
}

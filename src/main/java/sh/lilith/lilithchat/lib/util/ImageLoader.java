package sh.lilith.lilithchat.lib.util;

import android.content.Context;

import java.io.File;

/**
 * Per-user folders of the chat's files (stored message history among them).
 */
public class ImageLoader {

    /** The signed-in user's folder under the app's files; made when missing. */
    public static File getUserDir(Context context, long uid) {
        File dir = new File(context.getFilesDir(), "lilithchat/" + uid);
        dir.mkdirs();
        return dir;
    }
}

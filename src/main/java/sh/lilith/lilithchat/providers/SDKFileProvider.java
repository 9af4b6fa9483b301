package sh.lilith.lilithchat.providers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares the chat's own files (a photo the camera app is to write) as content:// Uris under the
 * authority "&lt;package&gt;.lilithchat.fileprovider".
 */
public class SDKFileProvider extends FileProvider {

    public static Uri getUriForFile(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".lilithchat.fileprovider", new File(path));
    }
}

package sh.lilith.lilithchat.lib.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.image.cache.BitmapCache;
import sh.lilith.lilithchat.jni.LilithChatInternal;

/**
 * Per-user folders of the chat's files (stored message history among them), and pictures from
 * URLs shown in ImageViews (the placeholder until the picture arrives, and when there is none).
 */
public class ImageLoader {

    /** The signed-in user's folder under the app's files; made when missing. */
    public static File getUserDir(Context context, long uid) {
        File dir = new File(context.getFilesDir(), "lilithchat/" + uid);
        dir.mkdirs();
        return dir;
    }

    /** Shows the picture at url in the view; placeholderRes (when above 0) until it arrives. */
    public static void display(ImageView view, String url, int placeholderRes) {
        RequestOptions options = new RequestOptions();
        if (placeholderRes > 0) {
            options = options.placeholder(placeholderRes).error(placeholderRes);
        }
        if (TextUtils.isEmpty(url)) {
            Glide.with(view).clear(view);
            if (placeholderRes > 0) view.setImageResource(placeholderRes);
            return;
        }
        RequestBuilder<?> request = Glide.with(view).load(url).apply(options);
        request.into(view);
    }

    /** For a list row's view: the row's earlier request is replaced. */
    public static void displayRecycled(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes);
    }

    public static void displayWithDefault(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes);
    }

    public static void loadImage(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes);
    }

    /** remote: url is a web address; otherwise it is a path on this device. */
    public static void loadImage(ImageView view, String url, int placeholderRes, boolean remote) {
        if (remote || TextUtils.isEmpty(url)) {
            display(view, url, placeholderRes);
            return;
        }
        RequestOptions options = new RequestOptions();
        if (placeholderRes > 0) {
            options = options.placeholder(placeholderRes).error(placeholderRes);
        }
        Glide.with(view).load(new File(url)).apply(options).into(view);
    }

    /**
     * For pictures that cost data (GIFs off Wi-Fi): shown only when already cached, the
     * placeholder otherwise until the user opens the picture.
     */
    public static void loadImageConfirm(ImageView view, String url, int placeholderRes, boolean remote) {
        if (!remote || TextUtils.isEmpty(url)) {
            loadImage(view, url, placeholderRes, remote);
            return;
        }
        RequestOptions options = new RequestOptions().onlyRetrieveFromCache(true);
        if (placeholderRes > 0) {
            options = options.placeholder(placeholderRes).error(placeholderRes);
        }
        Glide.with(view).load(url).apply(options).into(view);
    }

    /** Drops the picture at url from the caches of the chat's bitmaps. */
    public static void removeCache(String url) {
        BitmapCache cache = BitmapHelper.getMemoryCache();
        if (cache != null && url != null) {
            cache.remove(url);
        }
    }

    public static void loadIcon(ImageView view, String url, int placeholderRes) {
        display(view, url, placeholderRes);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) LilithChatInternal.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}

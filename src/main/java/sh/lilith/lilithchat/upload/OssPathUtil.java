/*
 * Builds randomized object keys for uploads and hands files to the upload manager. Each key has
 * the form prefix + category/userId/date/random[size][extension], where the prefix comes from the
 * storage config. The category segment (default, avatar or custom) must match one of the upload
 * manager's prefixes for a session to be found.
 */
package sh.lilith.lilithchat.upload;

import java.io.File;
import java.util.Random;

import org.json.JSONException;

import sh.lilith.lilithchat.config.AppConfig;
import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.DateUtils;
import sh.lilith.lilithchat.lib.util.HashUtil;

public class OssPathUtil {

    private static final Random RANDOM = new Random();

    /**
     * 构造 key
     */
    public static String buildImagePath(long userId, ImageSize size, boolean isGif) {
        // Hashes a random number below 10000000 joined with the current millis, then keeps the
        // hash from index 16 onward as the unique part of the key.
        String random = HashUtil.hash((RANDOM.nextInt(10000000) + "") + System.currentTimeMillis());
        String key = random.substring(16, random.length());
        String prex = AppConfig.getInstance().getStorageConfig().getPathPrefix();

        // A null size is allowed here and just omits the size suffix; e.g. prefix "p/", user 7, no
        // size and a gif give p/default/7/<date>/<key>.gif.
        return prex + "default" + "/" + userId + "/" + DateUtils.currentDate() + "/" + key +
               (size != null ?  size.toString() : "") + (isGif ? ".gif" : ".jpg");
    }

    /**
     * 构建自定义资源地址
     */
    public static String buildCustomPath(long userId, ImageSize size) {
        String random = HashUtil.hash((RANDOM.nextInt(10000000) + "") + System.currentTimeMillis());
        String key = random.substring(16, random.length());
        String prex = AppConfig.getInstance().getStorageConfig().getPathPrefix();

        // Size must be non-null here, since toString is called on it directly.
        return prex + "custom" + "/" + userId + "/" + DateUtils.currentDate() + "/" + key +
                size.toString() + ".jpg";
    }

    /**
     * 构建默认资源地址
     */
    public static String buildDefaultPath(long userId) {
        String random = HashUtil.hash((RANDOM.nextInt(10000000) + "") + System.currentTimeMillis());
        String key = random.substring(16, random.length());
        String prex = AppConfig.getInstance().getStorageConfig().getPathPrefix();

        // No size suffix and no file extension are appended.
        return prex + "default" + "/" + userId + "/" + DateUtils.currentDate() + "/" + key;
    }

    /**
     * 构建头像资源地址
     */
    public static String buildAvatarPath(long userId, ImageSize size) {
        String random = HashUtil.hash((RANDOM.nextInt(10000000) + "") + System.currentTimeMillis());
        String key = random.substring(16, random.length());
        String prex = AppConfig.getInstance().getStorageConfig().getPathPrefix();

        // Unlike buildImagePath, size must not be null here.
        return prex + "avatar" + "/" + userId + "/" + DateUtils.currentDate() + "/" + key +
               size.toString() + ".jpg";
    }

    /**
     * The key is passed on unchanged; the upload manager picks the session from its leading
     * category segment.
     */
    public static void uploadFile(String objectKey, File file, UploadCallback callback) {
        try {
            // A JSONException raised while creating the session is printed and not rethrown.
            OssUploadManager.getInstance().upload(file.toString(), objectKey, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

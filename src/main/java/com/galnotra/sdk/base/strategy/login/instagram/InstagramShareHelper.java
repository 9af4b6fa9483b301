/*
 * Builds an explicit intent aimed at the Instagram package and starts it from the given activity.
 * Each share method first turns its paths into file URIs with fileUri and returns false on a null
 * activity or on a path that is empty or not an existing regular file. It then hands the intent to
 * start, which returns false when nothing on the device resolves it.
 */
package com.galnotra.sdk.base.strategy.login.instagram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LLog;

import java.io.File;

/**
 * Shares the game's pictures through the Instagram app: a post with its text, or a story of a
 * background with a sticker. Each share is false when the file or the app is missing.
 */
public class InstagramShareHelper {
    public static final String TAG = "InstagramShareHelper";
    public static final String PACKAGE = "com.instagram.android";
    private static final InstagramShareHelper instance = new InstagramShareHelper();

    public static InstagramShareHelper getInstance() {
        return instance;
    }

    /**
     * shareAction is only logged; it does not change the intent that is sent.
     */
    public boolean shareWithInstagram(Activity activity, int shareAction, String text, String imagePath) {
        Uri image = fileUri(imagePath);
        if (activity == null || image == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(PACKAGE);
        intent.putExtra(Intent.EXTRA_STREAM, image);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        LLog.d(TAG, "shareWithInstagram: action = " + shareAction);
        return start(activity, intent);
    }

    public boolean shareStories(Activity activity, String backgroundImagePath, String stickerImagePath) {
        Uri background = fileUri(backgroundImagePath);
        Uri sticker = fileUri(stickerImagePath);
        if (activity == null || background == null || sticker == null) {
            return false;
        }
        // The background goes as the intent's data with an image type, and the sticker goes as the
        // interactive_asset_uri extra.
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY").setPackage(PACKAGE);
        intent.setDataAndType(background, "image/*");
        intent.putExtra("interactive_asset_uri", sticker);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(activity, intent);
    }

    private static Uri fileUri(String path) {
        // isFile is false for directories and for missing paths, so both turn into null.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        return Uri.fromFile(new File(path));
    }

    private static boolean start(Activity activity, Intent intent) {
        // A null from resolveActivity means nothing handles the intent, so startActivity, which
        // would throw for an unhandled intent, is skipped.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            LLog.w(TAG, "Instagram is not installed");
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}

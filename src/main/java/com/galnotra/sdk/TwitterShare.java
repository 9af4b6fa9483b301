/*
 * Each share method first checks whether the app's package is installed. If it is, the method
 * queries the activities that accept ACTION_SEND for the given MIME type, takes the first whose
 * package name contains TWITTER_PACKAGE, and opens it through a chooser. File shares attach a
 * content Uri from a FileProvider whose authority is the host package name plus
 * ".twitter_file_provider". The two paths differ when the app is missing: text opens the web
 * intent URL in a viewer, while files show a toast and return false.
 */
package com.galnotra.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.widget.CommonToast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares text, an image or a video through the installed Twitter app. Text falls back to the
 * tweet web intent URL when the app is absent.
 */
public class TwitterShare {

    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static final String MIME_TEXT = "text/plain";

    public static final String MIME_IMAGE = "image/*";

    public static final String MIME_VIDEO = "video/*";

    public static TwitterShare instance;

    public static final String TWEET_URL_FORMAT = "https://twitter.com/intent/tweet?text=%s";

    public static TwitterShare getInstance() {
        if (instance == null) {
            instance = new TwitterShare();
        }

        return instance;
    }

    /**
     * Returns true once an activity has been started. It returns false when the app is installed
     * but no matching ACTION_SEND activity is found, or when encoding fails.
     */
    public boolean shareText(Context context, String text) {
        if (AppUtils.isPackageInstalled(context, TWITTER_PACKAGE)) {
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            final PackageManager packageManager = context.getPackageManager();

            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType(MIME_TEXT);
            // Flag 0 asks for every activity that matches the plain-text send intent.
            final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, 0);

            for (int i = 0; i < resInfos.size(); i++) {
                final ResolveInfo resInfo = resInfos.get(i);
                final String packageName = resInfo.activityInfo.packageName;
                // The contains test also matches longer package names that include the constant.
                // The break keeps at most one intent in the list.
                if (packageName.contains(TWITTER_PACKAGE)) {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(MIME_TEXT);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);
                    //just found the app
                    break;
                }
            }

            if (!targetedShareIntents.isEmpty()) {
                // After remove(0) the list is empty, so the chooser wraps the single explicit
                // intent and receives an empty array of initial intents.
                final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // The text is URL-encoded as UTF-8 before it goes into the query, so "hi there"
                // becomes text=hi+there.
                String url = String.format(TWEET_URL_FORMAT, URLEncoder.encode(text, "UTF-8"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean shareImage(Context context, String text, String path) {
        return shareFile(context, text, path, MIME_IMAGE);
    }

    public boolean shareVideo(Context context, String text, String path) {
        return shareFile(context, text, path, MIME_VIDEO);
    }

    /**
     * The image and video paths share this method and differ only in the MIME type used both for
     * the query and for the outgoing intent.
     */
    private boolean shareFile(Context context, String text, String path, String mimeType) {
        if (AppUtils.isPackageInstalled(context, TWITTER_PACKAGE)) {
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            final PackageManager packageManager = context.getPackageManager();

            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, 0);

            for (int i = 0; i < resInfos.size(); i++) {
                final ResolveInfo resInfo = resInfos.get(i);
                final String packageName = resInfo.activityInfo.packageName;
                if (packageName.contains(TWITTER_PACKAGE)) {
                    final Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    try {
                        // If getUriForFile throws, for instance because the provider authority is
                        // not declared or the path lies outside its configured roots, the error is
                        // printed and the intent is sent with the text alone.
                        final Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".twitter_file_provider", new File(path));
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);
                    //just found the app
                    break;
                }
            }

            if (!targetedShareIntents.isEmpty()) {
                final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // Any failure while showing the toast is swallowed, and the method returns false
                // either way.
                CommonToast.makeCommonText(context, R.string.lilith_sdk_twitter_not_install, Toast.LENGTH_SHORT).showAtCenter();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}

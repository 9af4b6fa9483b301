/*
 * Static helpers for the chat UI layer: dp/px conversion from display density, image-size parsing
 * and scaling, permission names and prompt text chosen by SDK level, snackbar display, file MD5,
 * extensions from content types, cursor column reads and parameter signing. The snackbar helpers
 * share one static field, currentSnackbar. makeSnackbar dismisses whatever that field holds before
 * storing the new snackbar, so at most one snackbar made here is tracked at a time. The storage
 * permission and its prompt texts all switch at Android 13, so the permission asked for and the
 * wording shown stay in step. Apart from that field, the methods keep no state and can be called
 * in any order.
 */
package sh.lilith.lilithchat.lib.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.b.image.BitmapHelper;
import sh.lilith.lilithchat.imagecache.ImageCacheHelper;
import sh.lilith.lilithchat.image.cache.ImageSize;
import sh.lilith.lilithchat.react.views.RCTImageCache;
import sh.lilith.lilithchat.sdk.StringResources;

/**
 * 与应用界面相关的通用工具类
 */
public class AppUtils2 {

	/**
	 * Adds 0.5 before truncating, so positive results round to the nearest pixel: 10 dp at density
	 * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26 px.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = getDensity(context);
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Inverse of dpToPx with the same rounding: 26 px at density 2.625 gives 9.90 + 0.5 = 10.40,
	 * which becomes 10 dp.
	 */
	public static int pxToDp(Context context, float px) {
		float scale = getDensity(context);
		return (int) (px / scale + 0.5f);
	}

	/**
	 * True only for a non-empty string made up entirely of ASCII spaces, full-width spaces, LF and
	 * CR; null and "" give false, and tabs count as content.
	 */
	public static boolean isBlank(String value) {
		if (value == null) {
			return false;
		}

		if (value.length() == 0) {
			return false;
		}

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != ' ' && c != '　' && c != '\n' && c != '\r') {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断该App是否有进程（进程名包含包名）处于前台。
	 */
	public static boolean isMainProcess(Context context) {
		if (context == null)
			return false;
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo info : list) {
			// The package name is matched as a substring, so processes whose names add a suffix to
			// the package also count; visible or service importance levels do not qualify.
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& !TextUtils.isEmpty(info.processName) && info.processName.contains(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从原有的尺寸上放大或缩小至当前传入的方形区域的尺寸最大边等于maxEdge像素 <br/>
	 * <em>注意：</em>不会改变原有的尺寸比例
	 */
	public static ImageSize scaleImageSize(ImageSize ip, int maxEdge) {
		// Mutates and returns the same object. A zero width, height or maxEdge returns it
		// untouched, which also avoids dividing by a zero edge.
		if (maxEdge == 0 || ip.width == 0 || ip.height == 0) {
			return ip;
		}

		float maxEdgeFloat = ip.width > ip.height ? ip.width : ip.height;

		// Example: 800x600 with maxEdge 400 gives scale 0.5 and 400x300; 300x200 with maxEdge 600
		// gives scale 2 and 600x400. The products are truncated, not rounded.
		float scale = ((float) maxEdge) / maxEdgeFloat;
		ip.width = (int) (ip.width * scale);
		ip.height = (int) (ip.height * scale);

		return ip;
	}

	public static String getStoragePermission() {
		String permission = "";
		// From API 33 (TIRAMISU), image access is requested through READ_MEDIA_IMAGES; on older
		// versions the storage permission is used.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+
			permission = android.Manifest.permission.READ_MEDIA_IMAGES;
		} else {
			permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}

		return permission;
	}


	/** Width in px of the context's display (as a float, so widths divide exactly). */
	public static float getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getDensity(Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		return scale;
	}

	/**
	 * Local paths carry the size as "dimens=WxH"; remote names carry it as "_WxH." just before an
	 * extension.
	 */
	private static final Pattern dimensPattern = Pattern.compile("dimens=([0-9]{1,})x([0-9]{1,})");
	private static final Pattern sizeInFilenamePattern = Pattern.compile("_([0-9]{1,})x([0-9]{1,})\\.");

	/**
	 * 获取原始图片中的宽和高
	 */
	public static ImageSize parseImageSize(String originalImgPath) {
		Matcher matcher;
		// Example: "/sdcard/x?dimens=640x480" uses the first pattern, and "img_640x480.jpg" uses
		// the second; both give 640x480, and no match gives 0x0.
		if (originalImgPath.startsWith("/")) // is local path
			matcher = dimensPattern.matcher(originalImgPath);
		else
			matcher = sizeInFilenamePattern.matcher(originalImgPath);
		if (matcher.find()) {
			// A digit run too long for an int makes parseInt throw NumberFormatException, which is
			// not caught here.
			return new ImageSize(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher
					.group(2)));
		}
		return new ImageSize(0, 0);
	}

	public static String getVersionName(Context context) {
		try {
			// Any failure, including the package not being found, yields null instead of an
			// exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Guide text goes with a snackbar that has a settings action, and request text goes with one
	 * without it (see showStoragePermissionSnackbar). The keys switch at API 33, the same point
	 * where getStoragePermission switches.
	 */
	public static String getPermissionGuideText() {
		String permissionGuideText = "";
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+
			permissionGuideText = StringResources.getString("extension_menu_media_permission_guide");
		} else {
			permissionGuideText = StringResources.getString("extension_menu_storage_permission_guide");
		}

		return permissionGuideText;
	}

	public static String getPermissionExplainText() {
		String explainRequestText = "";
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+
			explainRequestText = StringResources.getString("extension_menu_media_permission_explain");
		} else {
			explainRequestText = StringResources.getString("extension_menu_album_permission_explain");
		}

		return explainRequestText;
	}

	public static String getPermissionRequestText() {
		String explainRequestText = "";
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+
			explainRequestText = StringResources.getString("extension_menu_media_permission_request");
		} else {
			explainRequestText = StringResources.getString("extension_menu_storage_permission_request");
		}

		return explainRequestText;
	}

	/**
	 * The snackbar last made by makeSnackbar, or null once dismissCurrentSnackbar has run.
	 */
	private static Snackbar currentSnackbar;

	static {
		new DecimalFormat("0.0");
		Pattern.compile("<.[^>]+>");
		Pattern.compile(
				"^((http(s)?|ftp):\\/\\/[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9]+(.)+)+"
				);
	}

	public static boolean isAvailable(final Context context) {
		return true;
	}



	/**
	 * With showAction, the guide string is shown along with a settings action wired to listener;
	 * without it, the request string is shown with no action.
	 */
	public static void showMicPermissionSnackbar(Activity activity, boolean showAction, View.OnClickListener listener) {
		String text = StringResources.getString(showAction ? "extension_menu_micphone_permission_guide" : "extension_menu_micphone_permission_request");
		showPermissionSnackbar(activity, showAction, text, listener);
	}

	public static void showCameraPermissionSnackbar(Activity activity, boolean showAction, View.OnClickListener listener) {
		String text = StringResources.getString(showAction ? "extension_menu_camera_permission_guide" : "extension_menu_camera_permission_request");
		showPermissionSnackbar(activity, showAction, text, listener);
	}

	public static void showStoragePermissionSnackbar(Activity activity, boolean showAction, View.OnClickListener listener) {
		String text = showAction ? getPermissionGuideText() : getPermissionRequestText();
		showPermissionSnackbar(activity, showAction, text, listener);
	}

	public static void showPermissionSnackbar(Activity activity, boolean showAction, String text, View.OnClickListener listener) {
		Snackbar snackbar = makeSnackbar(activity, text);
		if (showAction) {
			snackbar.setAction(StringResources.getString("settings"), listener)
					.setActionTextColor(activity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
		}

		// Overrides the LENGTH_INDEFINITE set in makeSnackbar, so permission prompts hide after
		// 3500 ms.
		snackbar.setDuration(3500);
		snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.lilithchat_sdk_color_65));
		snackbar.show();
	}

	public static Snackbar makeSnackbar(Activity activity, String text) {
		// dismiss queued snackbar
		dismissCurrentSnackbar();

		// Anchored on the activity's content view; it stays until dismissed unless the caller sets
		// a duration. Max lines are raised to 5 so that long permission text is not cut off.
		Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE);
		View snackBarView = snackbar.getView();
		TextView message = (TextView) snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
		message.setMaxLines(5);

		snackbar.getView().setOnClickListener(new View.OnClickListener() { // tap to dismiss
			@Override
			public void onClick(View view) {
				dismissCurrentSnackbar();
			}
		});

		// force a re-layout once the snackbar is shown
		snackbar.setCallback(new Snackbar.Callback() {
			@Override
			public void onShown(Snackbar snackbar) {
				View view = snackbar.getView();
				view.requestLayout();
				view.invalidate();
			}
		});

		// Recorded so that the next makeSnackbar call, or a tap on this snackbar, can dismiss it.
		currentSnackbar = snackbar;
		return snackbar;
	}

	public static void dismissCurrentSnackbar() {
		// The field is cleared even when nothing is showing, so no stale reference is kept.
		if (currentSnackbar != null && currentSnackbar.isShownOrQueued()) {
			currentSnackbar.dismiss();
		}
		currentSnackbar = null;
	}

	/**
	 * A FileNotFoundException from opening the file reaches the caller. Any later failure in
	 * mapping or digesting is printed and gives null. Once the stream is opened, it is closed in
	 * every case.
	 */
	public static String computeFileMd5(File file) throws FileNotFoundException {
		String value = null;
		FileInputStream in = new FileInputStream(file);
		try {
			MappedByteBuffer byteBuffer = in.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			BigInteger bi = new BigInteger(1, md5.digest());
			// The signum 1 keeps the number non-negative, and %032x left-pads with zeros, so a
			// digest that starts with a zero byte still yields 32 hex characters.
			value = String.format("%032x", bi);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * 根据 Uri 的 MIME 类型获取文件后缀名
	 */
	public static String getFileExtension(Context context, Uri uri) {
		String extension = "";
		// Returns "" when either argument is null; otherwise it can return null when the MIME type
		// has no known extension.
		if (context == null || uri == null) {
			return extension;
		}
		try {
			ContentResolver resolver = context.getContentResolver();
			MimeTypeMap typeMap = MimeTypeMap.getSingleton();
			extension = typeMap.getExtensionFromMimeType(resolver
					.getType(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extension;
	}

	public static void clearImageCaches(Context context) {
		// All the clears share one try, so an exception from an earlier cache skips the ones after
		// it.
		try {
			ImageCacheHelper.clearImageMemory(context);
			BitmapHelper.clearMemoryCache();
			RCTImageCache.getInstance().clearCaches();
			// Fresco's pipeline is read only after Fresco has been initialized.
			if (Fresco.hasBeenInitialized()) {
				Fresco.getImagePipeline().clearMemoryCaches();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * A missing column gives the default value (0 here, "" for strings) instead of reading index
	 * -1; a present column is read from the cursor's current row.
	 */
	public static int getIntColumn(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex >= 0) {
			return cursor.getInt(colIndex);
		}
		return 0;
	}

	public static long getLongColumn(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex >= 0) {
			return cursor.getLong(colIndex);
		}
		return 0;
	}

	public static String getStringColumn(Cursor cursor, String columnName) {
		int colIndex = cursor.getColumnIndex(columnName);
		if (colIndex >= 0) {
			return cursor.getString(colIndex);
		}
		return "";
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		List<ResolveInfo> resolveInfo = context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		// True when at least one activity can handle the intent.
		return resolveInfo.size() > 0;
	}

	/**
	 * Sorts the "&"-separated pairs as whole strings, so the signature does not depend on
	 * parameter order: "b=2&a=1" becomes "a=1&b=2". A fixed suffix is appended before
	 * HashUtil.hash, so empty params hash the suffix alone.
	 */
	public static String signParams(String params) {
		String str = "";
		if (params.length() > 0) {
			String[] elements = params.split("&");
			ArrayList<String> alist = new ArrayList<String>(Arrays.asList(elements));
			Collections.sort(alist);
			StringBuilder builder = new StringBuilder();
			for (String s : alist) {
				builder.append(s);
				builder.append('&');
			}

			// Remove last '&'
			builder.delete(builder.length() - 1, builder.length());

			str = builder.toString();
		}

		str += "YOUR_SIGN_SALT";

		return HashUtil.hash(str);
	}
}

/*
 * Exposes to JavaScript, under the module name returned by getName, a set of native helpers. These
 * cover image cache clearing and sizing, app cache and per-user config storage, gift unread
 * counts, and text helpers such as HTML stripping, pinyin and sensitive-word masking. Others
 * control views and orientation through the shared ReactViewManager or forward click notifications
 * to NativeNotifier. Each method is an independent bridge entry point, and the module keeps no
 * state beyond the preferences file name. JS numbers arrive as doubles, so ids are cast to long,
 * dropping any fraction, and sizes go back as doubles.
 */
package sh.lilith.lilithchat.react.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.facebook.cache.disk.FileCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;

import sh.lilith.lilithchat.core.log.Logger;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.common.db.GiftDbHelper;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.lib.util.DateUtils;
import sh.lilith.lilithchat.lib.util.HtmlUtils;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.lib.util.PinyinUtils;
import sh.lilith.lilithchat.diagnose.AppCacheStore;
import sh.lilith.lilithchat.diagnose.DiagnoseManager;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.im.message.Message2;
import sh.lilith.lilithchat.im.message.MessageDispatcher;
import sh.lilith.lilithchat.b.filter.SensitiveWordFilter;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.RNConverter;
import sh.lilith.lilithchat.react.util.RNMapFactory;
import sh.lilith.lilithchat.sdk.NativeNotifier;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.sdk.UserDataSync;
import sh.lilith.lilithchat.session.UserSession;

/**
 * 通用工具类
 */
public class RNUtils extends ReactContextBaseJavaModule {

    /**
     * Name of the SharedPreferences file that loadUserAccountInfo reads the account binding flags
     * from.
     */
    private static final String USER_BIND_INFO = "com.galnotra.lilithsdk.user_bind_info";

    public RNUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LLCUtils";
    }

    /**
     * Memory clearing is posted to the main thread and disk clearing to a background thread, as
     * Glide requires. The promise resolves true after the Glide disk cache and the Fresco caches
     * are cleared, with no ordering against the memory clear.
     */
    @ReactMethod
    public void clearImageCache(final Promise promise) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Glide.get(RNUtils.this.getReactApplicationContext()).clearMemory();
            }
        });

        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                Glide.get(RNUtils.this.getReactApplicationContext()).clearDiskCache();
                Fresco.getImagePipeline().clearCaches();
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void closeUI() {
        MessageDispatcher.getInstance().post(Message2.MessageType.RN_CALL_CLOSE_UI);
    }

    /**
     * HTML markup is stripped before copying, so the clipboard receives plain text.
     */
    @ReactMethod
    public void copyToClipboard(String value) {
        value = HtmlUtils.stripHtml(value);
        ImageLoader.copyToClipboard(value);
    }


    /**
     * Resolves whatever AppCacheStore holds for the key, read with the SDK-wide context rather
     * than the React one.
     */
    @ReactMethod
    public void getAppCache(String key, Promise promise) {
        promise.resolve(AppCacheStore.read(LilithChatInternal.getContext(), key));
    }

    /**
     * Resolves null when there is no context, session or user; otherwise reads the AppCacheStore
     * entry keyed by the current user's id.
     */
    @ReactMethod
    public void getAppConfig(Promise promise) {
        Context context = LilithChatInternal.getContext();
        UserSession session = UserSession.getInstance();
        if (context == null || session == null || session.getUser() == null) {
            promise.resolve(null);
            return;
        }
        promise.resolve(AppCacheStore.read(context, UserSession.getInstance().getUser().userId));
    }


    /**
     * Runs on a background thread because it touches disk. The main Fresco disk cache is trimmed
     * to its minimum before its size is read, and 0 is reported if Fresco was never initialized.
     * The byte count is resolved as a double because the bridge has no long type.
     */
    @ReactMethod
    public void getCachedImageSize(final Promise promise) {
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                long size = 0L;
                if (Fresco.hasBeenInitialized()) {
                    FileCache fileCache = Fresco.getImagePipelineFactory().getMainFileCache();
                    fileCache.trimToMinimum();
                    size = fileCache.getSize();
                }
                promise.resolve((double) size);
            }
        });

    }


    /**
     * The JS timestamp is truncated to a long before DateUtils formats it as relative time.
     */
    @ReactMethod
    public void getTimeAgo(double time, Promise promise) {
        promise.resolve(DateUtils.formatRelativeTime((long) time));
    }


    /**
     * Resolves 0 when gifts are disabled in SdkSettings or no user is signed in; otherwise
     * resolves the count stored for the current user id.
     */
    @ReactMethod
    public void getUnreadGiftCount(Promise promise) {
        UserSession session = UserSession.getInstance();
        if (SdkSettings.getInstance().giftEnabled && session != null && session.getUser() != null) {
            promise.resolve(GiftDbHelper.getUnreadGiftCount(session.getUser().userId));
        } else {
            promise.resolve(0);
        }
    }

    /**
     * Resolves 0 when gifts are disabled or no user is set. The channel id arrives as a JS number,
     * and the long cast is exact only up to 2^53.
     */
    @ReactMethod
    public void getUnreadGiftCountInChannel(double channelId, int channelType, Promise promise) {
        UserSession session = UserSession.getInstance();
        if (SdkSettings.getInstance().giftEnabled && session != null && session.getUser() != null) {
            promise.resolve(GiftDbHelper.getUnreadGiftCountInChannel(session.getUser().userId,
                    (long) channelId, channelType));
        } else {
            promise.resolve(0);
        }
    }

    @ReactMethod
    public void hideSystemUI() {
        ReactViewManager.getInstance().hideSystemUI();
    }

    @ReactMethod
    public void invokeDefaultBackEvent() {
        ReactViewManager.getInstance().invokeDefaultBackEvent();
    }

    /**
     * True only when a root view exists and is VISIBLE; INVISIBLE and GONE both give false.
     */
    @ReactMethod
    public void isRootViewVisible(Promise promise) {
        View view = ReactViewManager.getInstance().getReactRootView();
        promise.resolve(view != null && view.getVisibility() == View.VISIBLE);
    }


    /**
     * Ignored unless the IM connection is logged in; the fetch id is truncated to a long.
     */
    @ReactMethod
    public void loadChatMessage(double fetchId) {
        if (LilithChatInternal.isIMLoggedIn()) {
            UserDataSync.fetchChatMessages((long) fetchId);
        }
    }

    /**
     * Resolves null if the stored JSON history cannot be converted into a bridge array.
     */
    @ReactMethod
    public void loadImConnectionHistory(Promise promise) {
        final JSONArray array = ReactViewManager.getInstance().getImConnectionHistory();
        try {
            promise.resolve(RNConverter.toWritableArray(array));
        } catch (JSONException e) {
            promise.resolve(null);
        }
    }

    /**
     * Missing keys fall back to defaults. An account with nothing stored therefore reads as a
     * guest that is not identified, has no bound mobile and is not domestic.
     */
    @ReactMethod
    public void loadUserAccountInfo(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(USER_BIND_INFO, Context.MODE_PRIVATE);
        boolean isGuest = prefs.getBoolean("isGuest", true);
        boolean isIdentified = prefs.getBoolean("isIdentified", false);
        boolean isBindMobile = prefs.getBoolean("isBindMobile", false);
        boolean isDomestic = prefs.getBoolean("isDomestic", false);

        WritableMap result = RNMapFactory.createMap();
        if (result == null) {
            return;
        }
        result.putBoolean("isGuest", isGuest);
        result.putBoolean("isIdentified", isIdentified);
        result.putBoolean("isBindMobile", isBindMobile);
        result.putBoolean("isDomestic", isDomestic);
        promise.resolve(result);
    }

    /**
     * Target and channel ids in these notify methods come from JS as doubles and are truncated to
     * long before being handed to NativeNotifier.
     */
    @ReactMethod
    public void notifyAllianceClicked(double targetId) {
        NativeNotifier.notifyTarget((long) targetId);
    }


    @ReactMethod
    public void notifyForPlaySoundEffect(String url) {
        NativeNotifier.notifySoundEffect(url);
    }

    @ReactMethod
    public void notifyGiftCollectClicked() {
        NativeNotifier.notifyEvent4();
    }

    @ReactMethod
    public void notifyGiftCollectClickedInChannel(double channelId, int channelType) {
        NativeNotifier.notifyEvent4InChat((long) channelId, channelType);
    }

    @ReactMethod
    public void notifySendGiftClicked() {
        NativeNotifier.notifyEvent16();
    }

    @ReactMethod
    public void notifySendGiftClickedInChannel(double channelId, int channelType) {
        NativeNotifier.notifyChatTarget((long) channelId, channelType);
    }

    @ReactMethod
    public void notifyUserAvatarClicked(double targetId) {
        NativeNotifier.notifyUserUid((long) targetId);
    }


    @ReactMethod
    public void pinyin(String string, Promise promise) {
        promise.resolve(PinyinUtils.toPinyin(string));
    }

    /**
     * Resolves the input with sensitive words masked by the shared filter instance.
     */
    @ReactMethod
    public void replaceShieldeWords(String words, Promise promise) {
        promise.resolve(SensitiveWordFilter.getInstance()
                .maskSensitiveWords(words));
    }

    @ReactMethod
    public void restoreOrientation() {
        ReactViewManager.getInstance().restoreOrientation();
    }

    /**
     * The base64 image data is not decoded here; it is posted to MessageDispatcher as the payload
     * of the write-storage message.
     */
    @ReactMethod
    public void saveImage(String base64ImageData) {
        MessageDispatcher.getInstance().post(Message2.MessageType.RN_WRITE_STORAGE, base64ImageData);
    }

    /**
     * Writes through AppCacheStore and resolves null once write returns.
     */
    @ReactMethod
    public void setAppCache(String key, String data, Promise promise) {
        AppCacheStore.write(LilithChatInternal.getContext(), key, data);
        promise.resolve(null);
    }

    /**
     * Persists the config as a string under the current user's id and mirrors it onto the
     * in-memory user. With no context or user nothing is stored, but the promise still resolves
     * null.
     */
    @ReactMethod
    public void setAppConfig(int config, Promise promise) {
        Context context = LilithChatInternal.getContext();
        UserSession session = UserSession.getInstance();
        if (context != null && session != null && session.getUser() != null) {
            AppCacheStore.writeConfig(context, session.getUser().userId, String.valueOf(config));
            session.getUser().appConfig = config;
        }
        promise.resolve(null);
    }

    /**
     * Arguments are dp values from JS. When the activity's screen width differs from the
     * application context's, coordinates are first scaled by their ratio: with widths 1080 and 540
     * the scale is 2, and x = 10 becomes dpToPx(20). The right and bottom edges come from x +
     * width and y + height.
     */
    @ReactMethod
    public void setTouchableArea(float x, float y, float width, float height) {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null) {
            return;
        }

        float scale = 1.0f;
        AppCompatActivity activity = ReactViewManager.getInstance().getActivity();
        if (activity != null && AppUtils2.getScreenWidth(context) != AppUtils2.getScreenWidth(activity)) {
            scale = AppUtils2.getScreenWidth(activity) / AppUtils2.getScreenWidth(context);
        }

        RectF rect = new RectF(
                AppUtils2.dpToPx(context, x * scale),
                AppUtils2.dpToPx(context, y * scale),
                AppUtils2.dpToPx(context, (x + width) * scale),
                AppUtils2.dpToPx(context, (y + height) * scale));
        ReactViewManager.getInstance().setTouchableArea(rect);
    }

    /**
     * Sends a broadcast with action "<package name>.lilith.outside" and extra type 1000, to be
     * handled by any receiver in the host app registered for that action.
     */
    @ReactMethod
    public void startBind() {
        ReactApplicationContext context = getReactApplicationContext();
        if (context == null) {
            return;
        }

        String action = context.getPackageName() + ".lilith.outside";
        Intent intent = new Intent(action);
        intent.putExtra("type", 1000);
        context.sendBroadcast(intent);
    }

    /**
     * Both diagnose calls do nothing when DiagnoseManager has no instance.
     */
    @ReactMethod
    public void startDiagnose() {
        if (DiagnoseManager.getInstance() != null) {
            DiagnoseManager.getInstance().startDiagnose();
        }
    }

    @ReactMethod
    public void stopDiagnose() {
        if (DiagnoseManager.getInstance() != null) {
            DiagnoseManager.getInstance().reset();
        }
    }

    /**
     * Sets a static Logger flag, so the change reaches every Logger user in the process, not just
     * this module.
     */
    @ReactMethod
    public void switchDebugMode(boolean debug) {
        Logger.debugMode = debug;
    }

    @ReactMethod
    public void switchToPortrait() {
        ReactViewManager.getInstance().switchToPortrait();
    }

    /**
     * Posted to the main thread because toasts must be shown from it, while bridge methods run on
     * the bridge's own thread.
     */
    @ReactMethod
    public void toast(final String msg) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(msg);
            }
        });
    }
}

package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;

import org.json.JSONArray;

import sh.lilith.component.base.Components;
import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.base.thread.BackgroundExecutor;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.lib.util.DeviceInfo;
import sh.lilith.lilithchat.react.LilithChatReactPackage;
import sh.lilith.lilithchat.react.loader.BundleLoader;
import sh.lilith.lilithchat.session.UserSession;

/**
 * Host of the chat's React Native root view in the chat Activity: it keeps the Activity, its
 * components and the root view, and builds the React instance with the chat's package once a
 * bundle is loaded.
 */
public class ReactViewManager implements BundleLoader.LoadCallback {
    private static final ReactViewManager INSTANCE = new ReactViewManager();

    private AppCompatActivity activity;
    private Components components;
    private ReactRootView reactRootView;
    private ReactInstanceManager reactInstanceManager;
    private BundleLoader bundleLoader;
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private RectF touchableArea;

    /** Safe-area insets of the root view, as sent to JS. */
    public static class EdgeInsets {
        public int top;
        public int left;
        public int bottom;
        public int right;
    }

    public static ReactViewManager getInstance() {
        return INSTANCE;
    }

    public synchronized void attach(AppCompatActivity activity) {
        this.activity = activity;
        this.components = new Components(activity);
        this.reactRootView = new ReactRootView(activity);
        // The bundle loader hands its builder back to onLoaded on the main thread; the instance
        // built then serves later hosts too.
        if (bundleLoader == null) {
            bundleLoader = BundleLoader.create();
        }
        bundleLoader.attach(activity.getApplicationContext());
        if (reactInstanceManager == null) {
            bundleLoader.loadBundle(bundleRequest(activity), this);
        }
    }

    /** Who asks for the bundle, sent with the update check. */
    private static BundleLoader.BundleRequest bundleRequest(Activity activity) {
        BundleLoader.BundleRequest request = new BundleLoader.BundleRequest();
        request.env = AccessManager.getInstance().getEnvId();
        request.uid = UserSession.getInstance().getUser() != null ? String.valueOf(UserSession.getInstance().getUser().userId) : null;
        request.androidId = DeviceInfo.getAndroidId(activity);
        request.googleAid = LilithChatInternal.getGoogleAid();
        request.brand = Build.BRAND;
        request.model = Build.MODEL;
        request.osVersion = DeviceInfo.getOsVersion();
        return request;
    }

    public synchronized void detach(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
            this.components = null;
            this.reactRootView = null;
            if (bundleLoader != null) {
                bundleLoader.pause();
            }
        }
    }

    @Override
    public synchronized void onLoaded(ReactInstanceManagerBuilder builder, BundleLoader.LoadedBundle bundle, boolean fresh) {
        if (activity == null || reactInstanceManager != null) {
            return;
        }
        reactInstanceManager = builder.setApplication(activity.getApplication())
                .addPackage(new LilithChatReactPackage())
                .build();
        reactInstanceManager.createReactContextInBackground();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Activity getOwnerActivity() {
        return activity;
    }

    public Components getComponents() {
        return components;
    }

    public View getReactRootView() {
        return reactRootView;
    }

    public boolean isRootViewVisible() {
        View view = reactRootView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Full screen: status and navigation bars hidden until swiped in. */
    public void hideSystemUI() {
        final Activity host = activity;
        if (host == null) return;
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                host.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        });
    }

    /** The back JS left to the host: the host Activity's own back (its page stack). */
    public void invokeDefaultBackEvent() {
        final Activity host = activity;
        if (host == null) return;
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                host.onBackPressed();
            }
        });
    }

    /** The chat core's connection check log, oldest first. */
    public JSONArray getImConnectionHistory() {
        return new JSONArray(NetworkCheckManager.getInstance().getCheckLogs());
    }

    /** Portrait until restoreOrientation puts back the orientation the host had asked for. */
    public synchronized void switchToPortrait() {
        if (activity != null) {
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public synchronized void restoreOrientation() {
        if (activity != null) {
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /** The part of the root view (px) that JS draws on and takes touches in. */
    public synchronized void setTouchableArea(RectF area) {
        touchableArea = area;
    }
}

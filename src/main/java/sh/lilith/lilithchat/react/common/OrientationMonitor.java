/*
 * Tracks screen orientation and safe-area insets for the React view, and tells JavaScript when
 * they change. The singleton is built during class initialization and tries to read the
 * orientation and notch components straight away. If anything is missing at that point, it sets
 * needsInit, and each later getInstance call retries under a lock until both components have been
 * read. Two values are kept apart: orientationName is a coarse "portrait"/"landscape" string,
 * while actualOrientation holds an ActivityInfo screen-orientation constant; they are updated by
 * separate methods.
 */
package sh.lilith.lilithchat.react.common;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.component.base.Components;
import sh.lilith.component.notch.NotchApi;
import sh.lilith.component.notch.NotchComponent;
import sh.lilith.component.orientation.OrientationApi;
import sh.lilith.component.orientation.OrientationComponent;
import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.RNMapFactory;

public class OrientationMonitor extends RNBaseEventEmitter {
    /**
     * Declared before INSTANCE on purpose. Static initializers run in textual order, so this false
     * is assigned first and the constructor can then set it to true; in the reverse order, this
     * line would overwrite the constructor's true.
     */
    private static boolean needsInit = false;
    private static final OrientationMonitor INSTANCE = new OrientationMonitor();
    private static final Object lock = new Object();

    public String orientationName;

    public int actualOrientation;

    private Rect safeAreaInsets;

    /**
     * Defaults to landscape with empty insets, so callers get usable values even when component
     * lookup fails.
     */
    private OrientationMonitor() {
        orientationName = "landscape";
        actualOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        safeAreaInsets = new Rect();

        AppCompatActivity activity = ReactViewManager.getInstance().getActivity();
        Components components = ReactViewManager.getInstance().getComponents();

        // If activity or components are missing here, needsInit is set so getInstance retries later.
        if (activity == null) {
            needsInit = true;
            return;
        }

        if (components == null) {
            needsInit = true;
            return;
        }

        OrientationComponent orientationComponent = components.getComponent(OrientationApi.API);
        NotchComponent notchComponent = components.getComponent(NotchApi.API);

        // Components not available yet; retried in getInstance()
        if (orientationComponent == null || notchComponent == null) {
            needsInit = true;
            return;
        }

        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; any other value is treated as landscape.
        orientationName = orientationComponent.getActualOrientation() == 1 ? "portrait" : "landscape";
        actualOrientation = orientationComponent.getActualOrientation();

        // A null result keeps the empty Rect from the defaults above.
        Rect notchInsets = notchComponent.getSafeAreaInsets();
        if (notchInsets == null) {
            return;
        }
        safeAreaInsets = notchInsets;
    }

    /**
     * Orientation and insets are each copied as soon as their component is available, but the
     * retry stops only once both have been found in the same pass. A missing component therefore
     * keeps the retry running on later calls. When components is null, the defaults are returned
     * and the flag is left as it is.
     */
    public static OrientationMonitor getInstance() {
        if (needsInit) {
            synchronized (lock) {
                if (needsInit) {
                    Components components = ReactViewManager.getInstance().getComponents();
                    if (components == null) {
                        return INSTANCE;
                    }

                    OrientationComponent orientationComponent = components.getComponent(OrientationApi.API);
                    if (orientationComponent != null) {
                        INSTANCE.orientationName = orientationComponent.getActualOrientation() == 1 ? "portrait" : "landscape";
                        INSTANCE.actualOrientation = orientationComponent.getActualOrientation();
                    }

                    NotchComponent notchComponent = components.getComponent(NotchApi.API);
                    if (notchComponent != null) {
                        Rect rect = notchComponent.getSafeAreaInsets();
                        if (rect != null) {
                            INSTANCE.safeAreaInsets = rect;
                        }
                    }

                    if (orientationComponent != null && notchComponent != null) {
                        needsInit = false;
                    }
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Finer than the orientationName field. For example, SCREEN_ORIENTATION_REVERSE_LANDSCAPE
     * gives "landscape_right", and any value not listed, such as a sensor constant, gives
     * "portrait_down".
     */
    public String getOrientationName() {
        if (actualOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return "landscape_left";
        } else if (actualOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            return "landscape_right";
        } else if (actualOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return "portrait_up";
        } else {
            return "portrait_down";
        }
    }

    /**
     * Order is top, left, bottom, right, with each value passed through AppUtils2.pxToDp against
     * the current activity. Returns null only when the bridge array cannot be created.
     */
    public WritableArray getSafeAreaInsetsArray() {
        WritableArray writableArray = RNMapFactory.createArray();

        if (writableArray == null) {
            return null;
        }

        AppCompatActivity activity = ReactViewManager.getInstance().getActivity();

        writableArray.pushInt(AppUtils2.pxToDp(activity, safeAreaInsets.top));
        writableArray.pushInt(AppUtils2.pxToDp(activity, safeAreaInsets.left));
        writableArray.pushInt(AppUtils2.pxToDp(activity, safeAreaInsets.bottom));
        writableArray.pushInt(AppUtils2.pxToDp(activity, safeAreaInsets.right));

        return writableArray;
    }

    /**
     * The insets are stored before the readiness check, so getSafeAreaInsetsArray returns the new
     * values even if no event could be sent. An equal Rect (same four edges) is ignored, and the
     * orientation name is sent alongside the insets.
     */
    public void onSafeAreaChanged(Rect newInsets) {
        if (newInsets == null) {
            return;
        }

        if (newInsets.equals(safeAreaInsets)) {
            return;
        }

        safeAreaInsets = newInsets;

        if (!isContextReady()) {
            return;
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCViewSafeAreaInsetsDidChanged", getSafeAreaInsetsArray());

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCOrientationChanged", orientationName);
    }

    /**
     * Emits on the calling thread.
     */
    public void setLandscape() {
        orientationName = "landscape";
        if (!isContextReady()) {
            return;
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCOrientationChanged", orientationName);
    }

    /**
     * Posts to the main looper instead of emitting at once. The task reads orientationName when it
     * runs, so if setLandscape is called before the task runs, this call emits "landscape".
     */
    public void setPortrait() {
        orientationName = "portrait";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isContextReady()) {
                    return;
                }

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCOrientationChanged", orientationName);
            }
        });
    }

    /**
     * Updates only actualOrientation. orientationName is left unchanged, so LLCOrientationChanged
     * is not sent from here.
     */
    public void onActualOrientationChanged(int orientation) {
        if (actualOrientation == orientation) {
            return;
        }

        actualOrientation = orientation;

        if (!isContextReady()) {
            return;
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCActualOrientationChanged", getOrientationName());
    }
}

/*
 * Sends view-level events to JavaScript: reload, back press, container size change and edge-inset
 * change. It also builds the container-size map from the React root view and its activity's
 * display metrics. A lazily created singleton owns the inherited reactContext. Each emit method
 * returns true whenever the context was ready, even if emitting then threw an exception, and false
 * only when the event could not be attempted.
 */
package sh.lilith.lilithchat.react.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.lib.util.AppUtils2;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.RNMapFactory;

public class ViewEventEmitter extends RNBaseEventEmitter {
    private static volatile ViewEventEmitter INSTANCE;

    private ViewEventEmitter() {}

    /**
     * Width and height are the root view's measured pixel sizes, passed through AppUtils2.pxToDp.
     * Before the view has been measured, both are 0. Returns null when the root view or owner
     * activity is missing, or when the map cannot be created.
     */
    public static WritableMap getContainerSizeMap() {
        View rootView = ReactViewManager.getInstance().getReactRootView();
        Context context = ReactViewManager.getInstance().getOwnerActivity();

        if (rootView == null || context == null) {
            return null;
        }

        WritableMap map = RNMapFactory.createMap();
        if (map == null) {
            return null;
        }

        Resources resources = context.getResources();

        map.putInt("width", AppUtils2.pxToDp(context, rootView.getMeasuredWidth()));
        map.putInt("height", AppUtils2.pxToDp(context, rootView.getMeasuredHeight()));
        map.putDouble("scale", resources.getDisplayMetrics().density);
        map.putDouble("fontScale", resources.getConfiguration().fontScale);
        map.putInt("densityDpi", resources.getDisplayMetrics().densityDpi);

        return map;
    }

    /**
     * Double-checked creation. INSTANCE is volatile, so a thread that sees it non-null also sees a
     * fully constructed object.
     */
    public static ViewEventEmitter getInstance() {
        if (INSTANCE == null) {
            synchronized (ViewEventEmitter.class) {
                if (INSTANCE == null)
                    INSTANCE = new ViewEventEmitter();
            }
        }

        return INSTANCE;
    }

    /**
     * Any exception from the bridge is printed and swallowed, and true is still returned.
     */
    public boolean emitViewReloaded(WritableMap params) {
        if (isContextReady()) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCViewReloaded", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    public boolean emitBackPressed() {
        if (isContextReady()) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCBackPressed", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * getContainerSizeMap may return null, in which case the event is sent with a null payload.
     */
    public boolean emitContainerSizeChanged() {
        if (isContextReady()) {
            try {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LLCContainerSizeChanged", getContainerSizeMap());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * The inset values are forwarded unconverted. If insets is null, the resulting
     * NullPointerException is caught below, so the method still returns true; false comes only
     * from an unready context or a failed map creation.
     */
    public boolean emitEdgeInsetsChanged(ReactViewManager.EdgeInsets insets) {
        if (!isContextReady()) {
            return false;
        }

        try {
            WritableMap edgeMap = RNMapFactory.createMap();
            if (edgeMap == null) {
                return false;
            }
            edgeMap.putInt("top", insets.top);
            edgeMap.putInt("left", insets.left);
            edgeMap.putInt("bottom", insets.bottom);
            edgeMap.putInt("right", insets.right);

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("LLCUIEdgeChanged", edgeMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}

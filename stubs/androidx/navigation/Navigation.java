// Stand-in for androidx.navigation: finds the NavController attached to a view or to one of its parents.
package androidx.navigation;

import android.app.Activity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class Navigation {
    private static final Map<View, NavController> CONTROLLERS = new WeakHashMap<>();

    private Navigation() {
    }

    /** Attaches a controller to a navigation host's view. */
    public static synchronized void setViewNavController(View view, NavController controller) {
        CONTROLLERS.put(view, controller);
    }

    public static synchronized NavController findNavController(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("Activity " + activity + " has no view with id " + viewId);
        }
        for (Object node = view; node instanceof View; ) {
            NavController controller = CONTROLLERS.get(node);
            if (controller != null) {
                return controller;
            }
            node = ((View) node).getParent();
        }
        throw new IllegalStateException("View " + view + " does not have a NavController set");
    }
}

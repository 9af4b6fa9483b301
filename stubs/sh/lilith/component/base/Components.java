// Stand-in for the sh.lilith.component library: the components of one Activity, each made on first request and kept.
package sh.lilith.component.base;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import sh.lilith.component.notch.NotchComponent;
import sh.lilith.component.orientation.OrientationComponent;

public class Components {
    private final Activity activity;
    private final Map<Class<?>, Object> made = new HashMap<>();

    public Components(Activity activity) {
        this.activity = activity;
    }

    /** The component the api names (OrientationApi.API, NotchApi.API); null for any other. */
    public synchronized <T> T getComponent(Class<T> api) {
        Object component = made.get(api);
        if (component == null) {
            if (api == OrientationComponent.class) {
                component = new OrientationComponent(activity);
            } else if (api == NotchComponent.class) {
                component = new NotchComponent(activity);
            } else {
                return null;
            }
            made.put(api, component);
        }
        return api.cast(component);
    }
}

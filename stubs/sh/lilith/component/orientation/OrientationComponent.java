// Stand-in for the sh.lilith.component library: the Activity's actual orientation, read from its configuration and its display's rotation.
package sh.lilith.component.orientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

public class OrientationComponent {
    private final Activity activity;

    public OrientationComponent(Activity activity) {
        this.activity = activity;
    }

    /** An ActivityInfo.SCREEN_ORIENTATION_ value: (reverse) landscape or (reverse) portrait. */
    public int getActualOrientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean turned = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}

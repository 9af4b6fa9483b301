// Stand-in for the sh.lilith.component library: the safe-area insets (px) that the display cutout of the Activity's window leaves; empty when there is no cutout.
package sh.lilith.component.notch;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class NotchComponent {
    private final Activity activity;

    public NotchComponent(Activity activity) {
        this.activity = activity;
    }

    public Rect getSafeAreaInsets() {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return new Rect();
        }
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }
}

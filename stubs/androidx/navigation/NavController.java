// Stand-in for androidx.navigation: the controller a navigation host attaches to its view (Navigation.setViewNavController) so that Navigation.findNavController finds it.
package androidx.navigation;

import android.content.Context;

public class NavController {
    public NavController(Context context) {
    }
}

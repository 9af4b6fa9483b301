// Stand-in for React Native's root view: a plain FrameLayout; with no JS runtime on the JVM nothing is rendered into it.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }
}

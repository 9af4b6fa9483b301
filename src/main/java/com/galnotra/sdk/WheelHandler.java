/*
 * Handler that runs WheelView work on its own thread according to the message code: a redraw, a
 * fling scroll or an item-selected notice.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Message;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

public final class WheelHandler extends Handler {
    public static final int MSG_INVALIDATE = 1000;
    public static final int MSG_FLING = 2000;
    public static final int MSG_SCROLL = 3000;

    public final WheelView wheelView;

    public WheelHandler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Message codes other than the three constants are ignored.
        switch (msg.what) {
            case MSG_INVALIDATE:
                wheelView.invalidate();
                break;
            case MSG_FLING:
                wheelView.smoothScroll(WheelView.Action.FLING);
                break;
            case MSG_SCROLL:
                wheelView.onItemSelected();
                break;
        }
    }
}

package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * An observer of SDKRuntime's notifications. The type chosen at registration picks the thread
 * onUpdate runs on: 0 the notifying thread, 1 the main thread; a handler set with setHandler wins.
 */
public abstract class ThreadedUpdater {

    public static final int TYPE_CURRENT_THREAD = 0, TYPE_MAIN_THREAD = 1;

    public int type;
    public Handler handler;

    public abstract void onUpdate(int cmd, Object[] args);

    public void setType(int type) {
        this.type = type;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Called by ObserverList; data is {cmd, args}.
     */
    public void update(ObserverList list, Object data) {
        Object[] message = (Object[]) data;
        final int cmd = (Integer) message[0];
        final Object[] args = (Object[]) message[1];
        Handler target = handler;
        if (target == null && type == TYPE_MAIN_THREAD && Looper.myLooper() != Looper.getMainLooper()) {
            target = new Handler(Looper.getMainLooper());
        }
        if (target == null) {
            onUpdate(cmd, args);
        } else {
            target.post(() -> onUpdate(cmd, args));
        }
    }
}

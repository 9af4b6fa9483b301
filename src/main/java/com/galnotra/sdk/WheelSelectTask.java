/*
 * Runnable that reports the wheel's current item index to its onItemSelectedListener as it stands
 * when run, not when the task was created.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

public final class WheelSelectTask implements Runnable {

    public final WheelView wheelView;

    public WheelSelectTask(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final void run() {
        WheelView wheelView = this.wheelView;
        // notify the wheel's selection listener of the current item
        wheelView.onItemSelectedListener.onItemSelected(wheelView.getCurrentItem());
    }
}

package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.Constants;

/**
 * Hears the game's main Activity become active (resumed) and inactive (paused): cmd 101
 * (CMD_MAIN_ACTIVITY_LIFECYCLE), whose first argument is the event with the codes of the SDK
 * screens' cmd 100 (2 resume, 3 pause).
 */
public abstract class SdkStateObserver extends ThreadedUpdater {

    public abstract void onActive();

    public abstract void onInactive();

    @Override
    public void onUpdate(int cmd, Object[] args) {
        if (cmd != Constants.ObserverConstants.CMD_MAIN_ACTIVITY_LIFECYCLE || args == null || args.length == 0
                || !(args[0] instanceof Integer)) {
            return;
        }
        int event = (Integer) args[0];
        if (event == 2) {
            onActive();
        } else if (event == 3) {
            onInactive();
        }
    }
}

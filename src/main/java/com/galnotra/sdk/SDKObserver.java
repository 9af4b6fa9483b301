package com.galnotra.sdk;

/**
 * The game's observer of SDK results, registered with LilithSDK.addSDKObserver. Every notification
 * reaches onUpdate; the protocol screen's answer reaches userDoInProtocolView.
 */
public class SDKObserver extends ThreadedUpdater {

    public SDKObserver() {
        setType(TYPE_MAIN_THREAD);
    }

    @Override
    public void onUpdate(int cmd, Object[] data) {
    }

    public void userDoInProtocolView(boolean confirm) {
    }
}

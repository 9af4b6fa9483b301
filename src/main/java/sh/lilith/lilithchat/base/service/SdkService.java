package sh.lilith.lilithchat.base.service;

import android.content.Context;

/**
 * A service the chat SDK hands messages to (NoopSdkHandler is the one that does nothing): set up
 * with a context, switched on or off, sent named byte messages while ready, stopped and released.
 */
public interface SdkService {
    void init(Context context);

    boolean isReady();

    void send(String msg, byte[] data);

    void setDebug(boolean debug);

    void setEnabled(boolean enabled);

    void release();

    void stop();

    boolean isRunning();
}

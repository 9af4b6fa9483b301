/*
 * SdkService whose methods all do nothing, with isReady and isRunning always false, so callers see
 * a service that is never ready or running. One shared instance is created lazily by the holder
 * class on the first getInstance call.
 */
package sh.lilith.lilithchat.noop;

import android.content.Context;

import sh.lilith.lilithchat.base.service.SdkService;

/**
 * {@link SdkService} 的空实现，所有方法均不执行任何操作。
 *
 * 使用单例方式持有。
 */
public class NoopSdkHandler implements SdkService {
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private NoopSdkHandler() {}
    private static class Holder {
        public static final NoopSdkHandler INSTANCE = new NoopSdkHandler();
    }

    /**
     * 获取单例对象
     * @return 单例对象
     */
    public static NoopSdkHandler getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void send(String msg, byte[] data) {
    }

    @Override
    public void setDebug(boolean debug) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void release() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}

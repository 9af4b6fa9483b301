package sh.lilith.lilithchat.net.cache;

/**
 * 请求响应回调
 */
public interface ResponseCallback<T> {

    /**
     * 返回异步的缓存和网络数据
     *
     * @param data      数据内容
     * @param fromCache 是否从数据缓存返回
     *                  true表示数据来自缓存，否则来自网络。
     * @param expiresAt 数据缓存过期时间, Unix 时间戳
     * @param code      错误码
     * @param message   错误消息
     */
    void onResult(T data, boolean fromCache, int expiresAt, int code, String message);
}

/*
 * Asynchronous loading contract: implementations deliver the loaded value through the supplied
 * callback.
 */
package sh.lilith.lilithchat.functional;

public interface Loader<T> {
    public void load(ValueCallback2<T> callback);
}

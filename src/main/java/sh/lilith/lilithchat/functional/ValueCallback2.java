/*
 * One-argument callback contract that receives a value of type T.
 */
package sh.lilith.lilithchat.functional;

public interface ValueCallback2<T> {
    public void accept(final T value);
}

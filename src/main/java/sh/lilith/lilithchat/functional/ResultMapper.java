/*
 * Transforms a value into another value of the same type.
 */
package sh.lilith.lilithchat.functional;

public interface ResultMapper<T> {
    T apply(final T original);
}

/*
 * Generic comparison contract ordering an object against another of type T.
 */
package sh.lilith.lilithchat.im.storage;

public interface Orderable<T> {
    public int compareTo(T other);
}

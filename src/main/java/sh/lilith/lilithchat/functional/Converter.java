/*
 * Single-method contract that maps one untyped value to another.
 */
package sh.lilith.lilithchat.functional;

public interface Converter {
    public Object convert(Object input);
}

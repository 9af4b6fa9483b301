/*
 * Callback contract that receives an element together with its integer index.
 */
package sh.lilith.lilithchat.functional;

interface IndexedConsumer {
    public void accept(final int i, final Object o);
}

/*
 * Mutable holder for three public values whose equals compares them element by element.
 */
package sh.lilith.lilithchat.im.storage;

public class Triple<L, M, R> {

    public L  first;
    public M second;
    public R third;

    public Triple(L first, M second, R third) {
        super();
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if ( o instanceof Triple == false ) {
            return false;
        }

        // The cast is unchecked because type arguments are erased; a Triple of other types still
        // reaches the element comparisons.
        Triple<L, M, R> that = (Triple<L, M, R>) o;
        return this.first.equals(that.first)
                && this.second.equals(that.second)
                && this.third.equals(that.third);
    }
}

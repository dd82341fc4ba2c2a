// Stand-in for an outside utility library (not served): an immutable pair of values.
package base.helper.tuple;

/**
 * Either value may be null.
 */
public class ValuePair<F, S> {
    public final F first;
    public final S second;

    public ValuePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}

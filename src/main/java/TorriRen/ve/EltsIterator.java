package TorriRen.ve;

/**
 * Iterator over the values of a factor, in layout order (last variable varying fastest).
 */
public interface EltsIterator {
    boolean hasNext();

    double next();

    /** @return the position of the value that next() returns */
    long currPos();

    /** Moves to the given position, so that next() returns the value there. */
    void backTo(long pos);
}

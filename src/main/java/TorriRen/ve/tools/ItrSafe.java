package TorriRen.ve.tools;

import java.util.Iterator;

/**
 * Iterator that cannot remove elements from the collection it walks.
 */
public abstract class ItrSafe<T> implements Iterator<T> {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Removal is not supported.");
    }
}

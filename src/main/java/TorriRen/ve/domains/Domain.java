package TorriRen.ve.domains;

import java.util.Iterator;

/**
 * Finite ordered set of values a variable can take.
 */
public interface Domain {
    int getSize();

    Object getValue(int index);

    /** @return length of the longest value written as text */
    int getMaxElementLength();

    Iterator<?> iterator();
}

/*
 * Holds a domain's values in an array and serves its size, indexed values, iteration and a text
 * form. The text length of the longest value is computed once, at construction.
 */
package TorriRen.ve.domains;

import java.util.Arrays;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

/**
 * Domain whose values are held in an array.
 */
@Immutable
public class DomainStored<T> implements Domain {
    private final T[] values;
    private final Class<T> type;
    private final int maxElementLength;

    public DomainStored(T[] values, Class<T> type, boolean copyValues) {
        // With copyValues false the caller's array is shared, so later changes to it show through
        // getValue and iterator while maxElementLength keeps its first value.
        this.values = copyValues ? values.clone() : values;
        this.type = type;
        int max = 0;
        // Example: values "a" and "bcd" give a maxElementLength of 3.
        for (T value : values) max = Math.max(max, value.toString().length());
        this.maxElementLength = max;
    }

    @Override
    public int getSize() {
        return values.length;
    }

    @Override
    public T getValue(int index) {
        return values[index];
    }

    @Override
    public int getMaxElementLength() {
        return maxElementLength;
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public String toString() {
        // Example: a String domain of "a" and "bcd" prints "String {a, bcd}".
        StringBuilder result = new StringBuilder(type.getSimpleName()).append(" {");
        for (int i = 0; i < values.length; i++) {
            result.append(i == 0 ? "" : ", ").append(values[i]);
        }
        return result.append("}").toString();
    }
}

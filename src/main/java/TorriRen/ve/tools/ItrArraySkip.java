package TorriRen.ve.tools;

import java.util.NoSuchElementException;

/**
 * Iterates over an array, leaving out the element at index skip (none when skip is outside the array).
 */
public class ItrArraySkip<T> extends ItrSafe<T> {
    private final T[] array;
    private final int skip;
    private int cursor;

    public ItrArraySkip(T[] array, int skip) {
        this.array = array;
        this.skip = skip;
        this.cursor = (skip == 0) ? 1 : 0;
    }

    @Override
    public boolean hasNext() {
        return cursor < array.length;
    }

    @Override
    public T next() {
        if (cursor >= array.length) throw new NoSuchElementException();
        T result = array[cursor++];
        if (cursor == skip) cursor++;
        return result;
    }
}

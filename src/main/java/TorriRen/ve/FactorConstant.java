/*
 * Represents a factor over a variable array whose every entry equals one stored constant, so
 * nothing is kept per entry; getValue and the iterator only check positions against getSize and
 * return the constant.
 */
package TorriRen.ve;

import java.util.NoSuchElementException;

import net.jcip.annotations.Immutable;

/**
 * Factor whose every value is the same constant.
 */
@Immutable
public class FactorConstant extends Factor {
    private final double constant;
    
    public double getConstant() {
        return constant;
    }
    
    @Override
    public final double getValue(long index) {
        // Valid indices run from 0 to getSize() - 1.
        if (index < 0 || index >= getSize())
            throw new IllegalArgumentException("Given index is outside of"
                                    +" the proper range.");
        return constant;
    }

    public FactorConstant(Variable[] variables, boolean copyVariables, double constant) {
        super(variables, copyVariables);
        this.constant = constant;
    }

    
    @Override
    public EltsIterator iterator () {
        return new EltsIterator() {
            // Number of entries already returned, which is also the index of the next one.
            private long curpos = 0;
            
            @Override
            public boolean hasNext() {
                return curpos < getSize();
            }

            @Override
            public double next() {
                if (curpos < getSize()) {
                    curpos++;
                    return constant;
                } else throw new NoSuchElementException();
            }

            @Override
            public long currPos() {
                return curpos;
            }

            @Override
            public void backTo(long pos) {
                // Only positions of existing entries are accepted; after backTo(p) the next call
                // to next returns entry p.
                if (pos < 0 || pos >= getSize()) throw new IllegalArgumentException();
                curpos = pos;
            }
        };
    }
}

/*
 * Computes on demand the entries of a two-variable factor built from a VariableMaxMin, with
 * variables[0] as the child and variables[1] as its single parent, storing only the leakC weights.
 * Position p maps to row p / size of variables[1] and column p % that size. The diagonal holds
 * leakC[column], the cell whose row is one past the column holds its negation, and all others are
 * 0.
 */
package TorriRen.ve;

import TorriRen.ve.tools.ItrArraySkip;
import TorriRen.ve.tools.ItrSafe;

import java.util.NoSuchElementException;

public final class FactorDeltaMax extends Factor 
        implements FactorInterpretable, FactorDirected {
    /**
     * Indexed by the position of variables[1]'s value; the array passed in is stored itself, not
     * copied.
     */
    private double[] leakC;
    
    public Variable getChild() {
        return variables[0];
    }
    
    public int getChildIndex() {
        return 0;
    }
    
    public ItrSafe<Variable> getParents() {
        return new ItrArraySkip<Variable>(variables, 0);
    }
    
    FactorDeltaMax(VariableMaxMin var, double[] leakC) {
        super(var.getVariablesArray(), false);
        this.leakC = leakC;
    }
    
    @Override
    public EltsIterator iterator () {
        return new EltsIterator() {
            private long curpos = 0;
            
            @Override
            public boolean hasNext() {
                return curpos < getSize();
            }

            @Override
            public double next() {
                if (curpos < getSize()) {
                    // Example with two domains of 3: position 3 gives row 1, column 0, so next
                    // returns -leakC[0]; position 4 gives leakC[1]; position 5 gives 0.
                    int var0pos = (int)(curpos / variables[1].getDomain().getSize());
                    int var1pos = (int)(curpos % variables[1].getDomain().getSize());
                    curpos++;
                    if (var0pos == var1pos) return leakC[var1pos];
                    else if (var0pos-1 == var1pos) return -leakC[var1pos];
                    else return 0;
                } else throw new NoSuchElementException();
            }

            @Override
            public long currPos() {
                return curpos;
            }

            @Override
            public void backTo(long pos) {
                // Only existing positions are accepted; next then resumes at pos.
                if (pos < 0 || pos >= getSize()) throw new IllegalArgumentException();
                curpos = pos;
            }
        };
    }
    
    @Override
    public String getInterpretation(boolean withId) {
        // Yields "D(X, Y)" with an optional "[id]" prefix, child first.
        return new StringBuilder(withId ? "[" + getId() + "]" : "")
            .append(getInterpretationFunctor()).append("(")
            .append(variables[0].getName(withId)).append(", ").append(variables[1].getName(withId)).append(")")
            .toString();
    }

    @Override
    public String getInterpretationFunctor() {
        return "D";
    }
}

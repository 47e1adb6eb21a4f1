package TorriRen.ve;

import java.util.Formatter;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Function from the combinations of its variables' values to numbers. Values are laid out with the
 * last variable varying fastest.
 */
public abstract class Factor {
    private static final AtomicLong counter = new AtomicLong();

    private final long id = counter.incrementAndGet();
    protected Variable[] variables;
    protected boolean hasBeenReordered;
    /** the factor this one was reordered from, kept when saved for tracing */
    protected Factor reorderedFactor;
    /** for each value of this factor, its position in reorderedFactor, kept when saved for tracing */
    protected int[] newToOldIndex;

    public Factor(Variable[] variables, boolean copyVariables) {
        this.variables = copyVariables ? variables.clone() : variables;
    }

    public long getId() {
        return id;
    }

    public String getName(boolean withId) {
        StringBuilder name = new StringBuilder(withId ? "[" + id + "]" : "").append("f(");
        for (int i = 0; i < variables.length; i++) {
            name.append(i == 0 ? "" : ", ").append(variables[i].getName(withId));
        }
        return name.append(")").toString();
    }

    public int getVariablesNum() {
        return variables.length;
    }

    public Variable getVariable(int index) {
        return variables[index];
    }

    /** @return the number of values, the product of the domain sizes (1 with no variable) */
    public long getSize() {
        return size(variables);
    }

    /** @return the product of the domain sizes of the given variables */
    static int size(Variable[] variables) {
        int size = 1;
        for (Variable variable : variables) size *= variable.getDomain().getSize();
        return size;
    }

    public abstract EltsIterator iterator();

    public double getValue(long index) {
        EltsIterator iterator = iterator();
        iterator.backTo(index);
        return iterator.next();
    }

    /**
     * @return an iterator that reads each value with getValue, for a factor that overrides it
     */
    protected EltsIterator valuesIterator() {
        return new EltsIterator() {
            private final long size = getSize();
            private long curpos = 0;

            @Override
            public boolean hasNext() {
                return curpos < size;
            }

            @Override
            public double next() {
                if (curpos >= size) throw new NoSuchElementException();
                return getValue(curpos++);
            }

            @Override
            public long currPos() {
                return curpos;
            }

            @Override
            public void backTo(long pos) {
                if (pos < 0 || pos >= size) throw new IllegalArgumentException();
                curpos = pos;
            }
        };
    }

    /**
     * @throws UnsupportedOperationException if this factor was not reordered with tracing
     */
    public Factor getReorderedFactor() {
        if (reorderedFactor == null)
            throw new UnsupportedOperationException("Factor was not saved for tracing!");
        return reorderedFactor;
    }

    /**
     * Reorders the variables into their sorted order.
     */
    public Factor reorder(boolean saveForTracing) {
        return reorder(Variable.sort(variables), false, saveForTracing);
    }

    /**
     * @return a stored factor with the same values over the variables in newOrder
     */
    public Factor reorder(Variable[] newOrder, boolean copyOrder, boolean saveForTracing) {
        int[] newToOld = saveForTracing ? new int[(int) getSize()] : null;
        Factor result = new FactorStored(newOrder, copyOrder, reorderValues(this, newOrder, newToOld), false);
        if (saveForTracing) {
            result.reorderedFactor = this;
            result.newToOldIndex = newToOld;
        }
        result.hasBeenReordered = true;
        return result;
    }

    /**
     * @param newToOldIndex when not null, receives for each new position the old one
     * @return the values of f laid out over newOrder, which holds the same variables
     */
    static double[] reorderValues(Factor f, Variable[] newOrder, int[] newToOldIndex) {
        int[] positions = positions(f.variables, newOrder);
        double[] values = f.values();
        double[] result = new double[positions.length];
        for (int i = 0; i < positions.length; i++) result[i] = values[positions[i]];
        if (newToOldIndex != null) System.arraycopy(positions, 0, newToOldIndex, 0, positions.length);
        return result;
    }

    /** @return all values in layout order */
    double[] values() {
        double[] result = new double[(int) getSize()];
        EltsIterator iterator = iterator();
        for (int i = 0; i < result.length; i++) result[i] = iterator.next();
        return result;
    }

    /**
     * For each combination of the values of over, last varying fastest, the position in a table over
     * the variables of, where a variable of of that is missing in over stays at its first value.
     */
    static int[] positions(Variable[] of, Variable[] over) {
        int[] stride = new int[over.length];
        int step = 1;
        for (int j = of.length - 1; j >= 0; j--) {
            for (int i = 0; i < over.length; i++) {
                if (over[i].equals(of[j])) stride[i] = step;
            }
            step *= of[j].getDomain().getSize();
        }
        int size = size(over);
        int[] result = new int[size];
        int[] index = new int[over.length];
        int position = 0;
        for (int k = 0; k < size; k++) {
            result[k] = position;
            for (int i = over.length - 1; i >= 0; i--) {
                if (++index[i] < over[i].getDomain().getSize()) {
                    position += stride[i];
                    break;
                }
                position -= stride[i] * (index[i] - 1);
                index[i] = 0;
            }
        }
        return result;
    }

    /**
     * @return the factor as a table, one row per combination of values
     */
    public String toString(String indent, boolean withId) {
        Formatter out = new Formatter();
        String[] columnFormat = new String[variables.length];
        out.format("%s", indent);
        for (int i = 0; i < variables.length; i++) {
            String name = variables[i].getName(withId);
            columnFormat[i] = "%-" + (1 + Math.max(name.length(), variables[i].getDomain().getMaxElementLength())) + "s";
            out.format(columnFormat[i], name);
        }
        out.format("| %s", this instanceof FactorInterpretable
                ? ((FactorInterpretable) this).getInterpretation(withId) : getName(withId));
        int[] index = new int[variables.length];
        for (EltsIterator iterator = iterator(); iterator.hasNext();) {
            out.format("\n%s", indent);
            for (int i = 0; i < variables.length; i++) {
                out.format(columnFormat[i], variables[i].getDomain().getValue(index[i]));
            }
            out.format("| %s", iterator.next());
            for (int i = variables.length - 1; i >= 0 && ++index[i] == variables[i].getDomain().getSize(); i--) {
                index[i] = 0;
            }
        }
        return out.toString();
    }
}

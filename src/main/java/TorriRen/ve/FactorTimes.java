/*
 * Multiplies two factors entry by entry into a stored factor over the sorted union of their
 * variables. positions maps each result entry to the matching entry of each operand, and
 * product(Iterator) folds a sequence of factors into one, left to right.
 */
package TorriRen.ve;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Product of two factors, over the union of their variables in sorted order.
 */
public final class FactorTimes extends FactorStored {
    public FactorTimes(Factor a, Factor b) {
        // The union is computed here once and passed on, because the values must reach super
        // before the constructor body can run.
        this(a, b, union(a.variables, b.variables));
    }

    private FactorTimes(Factor a, Factor b, Variable[] variables) {
        super(variables, false, product(a, b, variables), false);
    }

    private static Variable[] union(Variable[] a, Variable[] b) {
        // The TreeSet drops the variables that a and b share and orders the rest; with an ordering
        // A<B<C, {B,A} and {C,B} give A,B,C.
        TreeSet<Variable> union = new TreeSet<Variable>(Arrays.asList(a));
        union.addAll(Arrays.asList(b));
        return union.toArray(new Variable[union.size()]);
    }

    private static double[] product(Factor a, Factor b, Variable[] variables) {
        int[] positionsA = positions(a.variables, variables), positionsB = positions(b.variables, variables);
        // Both position arrays hold one entry per result value, and the result length is taken
        // from positionsA.
        double[] valuesA = a.values(), valuesB = b.values(), result = new double[positionsA.length];
        for (int i = 0; i < result.length; i++) result[i] = valuesA[positionsA[i]] * valuesB[positionsB[i]];
        return result;
    }

    /**
     * @return the product of the given factors, or null when there is none
     */
    static Factor product(Iterator<Factor> factors) {
        // With a single factor, that factor itself comes back without any product; with none the
        // result is null, which callers check.
        Factor product = factors.hasNext() ? factors.next() : null;
        while (factors.hasNext()) product = new FactorTimes(product, factors.next());
        return product;
    }
}

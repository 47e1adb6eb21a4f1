package TorriRen.ve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sums variables out of a factor.
 */
public final class FactorSumOut {
    private FactorSumOut() {
    }

    /**
     * @param saveForTracing unused: the sum keeps no reference to f
     * @return a factor over the other variables of f, in their order in f
     */
    public static Factor create(Factor f, Variable[] sumOut, boolean saveForTracing) {
        List<Variable> rest = new ArrayList<Variable>(Arrays.asList(f.variables));
        rest.removeAll(Arrays.asList(sumOut));
        Variable[] variables = rest.toArray(new Variable[rest.size()]);
        int[] target = Factor.positions(variables, f.variables);
        double[] values = f.values(), result = new double[Factor.size(variables)];
        for (int i = 0; i < values.length; i++) result[target[i]] += values[i];
        return new FactorStored(variables, false, result, false);
    }
}

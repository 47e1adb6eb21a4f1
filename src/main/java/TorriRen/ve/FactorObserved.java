package TorriRen.ve;

import java.util.LinkedList;

/**
 * A factor at observed values of some of its variables, over its other variables.
 */
public final class FactorObserved extends FactorStored {
    private final Factor originalFactor;

    private FactorObserved(Variable[] variables, double[] values, Factor originalFactor) {
        super(variables, false, values, false);
        this.originalFactor = originalFactor;
    }

    /**
     * @return the factor that was projected
     */
    public Factor getOriginalFactor() {
        return originalFactor;
    }

    /**
     * @param values index of the observed value of each variable in vars
     * @param saveForTracing unused: the original factor is always kept
     * @throws IllegalArgumentException if f holds none of the variables
     */
    public static Factor projectObservation(Factor f, Variable[] vars, int[] values, boolean saveForTracing) {
        LinkedList<Variable> rest = new LinkedList<Variable>();
        int offset = 0, step = 1;
        for (int j = f.variables.length - 1; j >= 0; j--) {
            int observed = FactorCPT.findVariable(f.variables[j], vars);
            if (observed < 0) rest.addFirst(f.variables[j]);
            else offset += values[observed] * step;
            step *= f.variables[j].getDomain().getSize();
        }
        if (rest.size() == f.variables.length)
            throw new IllegalArgumentException("Factor holds none of the observed variables.");
        Variable[] variables = rest.toArray(new Variable[rest.size()]);
        int[] positions = positions(f.variables, variables);
        double[] original = f.values(), result = new double[positions.length];
        for (int i = 0; i < result.length; i++) result[i] = original[positions[i] + offset];
        return new FactorObserved(variables, result, f);
    }
}

package TorriRen.ve;

import java.util.Arrays;

/**
 * Maximum of a factor over a decision variable, with the decision function that attains it.
 */
public final class FactorMax extends FactorStored {
    private final FactorDecision decisionFunction;

    private FactorMax(Variable[] variables, double[] values, FactorDecision decisionFunction) {
        super(variables, false, values, false);
        this.decisionFunction = decisionFunction;
    }

    /**
     * @return the decision function over the variables of the maximized factor: for each combination of
     * the others, the first action of the best value
     */
    public FactorDecision getDecisionFunction() {
        return decisionFunction;
    }

    /**
     * @param saveForTracing whether the decision function keeps f as its original factor
     */
    public static FactorMax create(Factor f, VariableDecision d, boolean saveForTracing) {
        int childIndex = FactorCPT.findVariable(d, f.variables);
        Variable[] rest = FactorDeterministic.without(f.variables, childIndex);
        int[] target = positions(rest, f.variables);
        double[] values = f.values(), max = new double[size(rest)];
        int[] actions = new int[max.length];
        Arrays.fill(max, Double.NEGATIVE_INFINITY);
        int curSize = d.getDomain().getSize(), postSize = size(Arrays.copyOfRange(f.variables, childIndex + 1, f.variables.length));
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max[target[i]]) {
                max[target[i]] = values[i];
                actions[target[i]] = (i / postSize) % curSize;
            }
        }
        int preSize = max.length / postSize;
        return new FactorMax(rest, max, saveForTracing
                ? new FactorDecision(f.variables, childIndex, preSize, curSize, postSize, actions, f)
                : new FactorDecision(f.variables, childIndex, preSize, curSize, postSize, actions));
    }
}

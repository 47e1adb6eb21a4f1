package TorriRen.ve;

import TorriRen.ve.InferenceStepByStep.Flags;

/**
 * Computes an optimal policy in one go, running a PolicyStepByStep through every step it needs:
 * pruning when possible, projecting each observation, eliminating in the min-fill order,
 * multiplying and normalizing when necessary.
 */
public class PolicyCompute extends Policy {
    private final PolicyStepByStep steps;

    /**
     * @param values index of the observed value of each observed variable
     * @throws IllegalArgumentException if the observations are not valid
     * @throws ArithmeticException if the probability of the observations is 0
     */
    public PolicyCompute(DecisionNetwork decisionNetwork, Variable[] observed, int[] values, Configuration configuration) {
        steps = new PolicyStepByStep(decisionNetwork, observed, values, configuration);
        if (steps.state.flags.contains(Flags.PRUNING_POSSIBLE)) steps.pruneIrrelevantVariables(true);
        while (!steps.state.toBeObservedVars.isEmpty()) steps.projectObservation(steps.state.toBeObservedVars.getFirst());
        steps.initializeHeuristics();
        while (steps.state.factorStoreST.hasNext()) steps.eliminate(steps.state.min_fill_Store.nextVariable());
        if (steps.state.flags.contains(Flags.MULTIPLICATION_NECESSARY)) steps.multiply();
        if (steps.state.flags.contains(Flags.NORMALIZATION_NECESSARY)) steps.normalize();
    }

    @Override
    public Result getResult() {
        return steps.getResult();
    }
}
